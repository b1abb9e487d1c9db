/*
 * Listener object that WelcomeActivity attaches to its interstitialAd. Both overridden callbacks
 * do the same two things. They pass a freshly built AdRequest to interstitialAd.a. Then they set
 * mShowRateDialog, so the activity's next onResume may offer the rate dialog or scroll to the
 * featured card.
 */
package com.norlano.lw.xmastree;

import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.AdRequest;

public class InterstitialListener extends a_2 {

    final WelcomeActivity activity;

    public InterstitialListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a() {
        try {
            AdRequest adRequest = activity.getNewAdRequest();
            activity.interstitialAd.a(adRequest);
        } catch (Exception e) {
        }
        // Set outside the try, so the flag is raised even when building or passing the request
        // throws.
        activity.mShowRateDialog = true;
    }

    @Override
    public void b() {
        try {
            AdRequest adRequest = activity.getNewAdRequest();
            activity.interstitialAd.a(adRequest);
        } catch (Exception e) {
        }
        activity.mShowRateDialog = true;
    }
}
