/*
 * Ties an ad helper to one screen. Every instance gets the same static table of ad codes, which
 * pairs the welcome screen with an interstitial and the settings screen with a rewarded ad.
 */
package com.norlano.lw.xmastree.ads;

import com.norlano.ads.AdsHelper;
import com.norlano.ui.ads.AdCode;
import com.norlano.ui.ads.AdsActionsInterface;
import com.norlano.ui.ads.AdsHelperInterface;

public class AdsManager extends AdsHelper {

    /**
     * The constructor passes this one shared array to the superclass, so any change here affects
     * every manager.
     */
    public static final AdCode[] adCodes2 = new AdCode[] {

            // Interstitial on Welcome screen
            new AdCode(AdsHelperInterface.AdScreen.WELCOME,
                    "YOUR_PUBLISHER_ID",
                    "YOUR_INTERSTITIAL_AD_UNIT_ID",
                    AdsHelperInterface.AdType.INTERSTITIAL),

            // Rewarded on Settings screen
            new AdCode(AdsHelperInterface.AdScreen.SETTINGS,
                    "YOUR_PUBLISHER_ID",
                    "YOUR_REWARDED_AD_UNIT_ID",
                    AdsHelperInterface.AdType.REWARDED)

    };

    public AdsManager(AdsActionsInterface actionsInterface, AdsHelperInterface.AdScreen adScreen) {
        // The constant 1 and false are passed to the superclass unchanged.
        super(actionsInterface, 1, adScreen, adCodes2, false);
    }

}
