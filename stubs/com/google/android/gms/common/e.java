// Stand-in for the services' availability check (the services are not served here).
package com.google.android.gms.common;

import android.content.Context;

public final class e {

    /** 0 means the services are available. */
    public static int a(Context context) {
        return 0;
    }
}
