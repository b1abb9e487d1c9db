// Stand-in for the ads service's ad listener (no ads SDK is served here).
package com.google.android.gms.ads;

public abstract class a_2 {

    public void a() {
    }

    public void b() {
    }
}
