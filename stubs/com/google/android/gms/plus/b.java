// Stand-in for the +1 sign-in service's click listener (the service is not served here).
package com.google.android.gms.plus;

import android.content.Intent;

public interface b {

    void a(Intent intent);
}
