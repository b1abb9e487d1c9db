// Stand-in for the ads service's interstitial ad (no ads SDK is served here): nothing ever loads,
// so it is never loaded and never shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class k {

    public k(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
    }

    /** Sets the ad listener. */
    public void a(a_2 listener) {
    }

    /** Loads an ad. */
    public void a(AdRequest request) {
    }

    /** Is an ad loaded. */
    public boolean a() {
        return false;
    }

    /** Shows the loaded ad. */
    public void b() {
    }
}
