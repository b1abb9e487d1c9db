/*
 * Drives banner, interstitial, rewarded and native ads for one ad screen, plus a promo banner that
 * is shown when the ad banner may not be. setAdCodesForCurrentScreen picks the codes for the
 * screen, and initAds sets up the SDK and the banner views. requestAds then starts loading each ad
 * type that has a code. resumeBanner, pauseBanner and the banner callbacks switch visibility
 * between the ad banner and the promo container, gated by an AdFrequencyCapper. Interstitial
 * pacing, the personalization flag and the preferred reward provider live in static fields, so
 * every instance shares them.
 */
package com.norlano.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import adcapping.AdFrequencyCapper;
import adcapping.AdFrequencyListener;

import com.norlano.ui.ads.AdCode;
import com.norlano.ui.ads.AdsActionsInterface;
import com.norlano.ui.ads.AdsHelperBase;
import com.norlano.ui.ads.AdsHelperInterface;
import com.norlano.ui.ads.pollfish.PollfishCallback;
import com.norlano.ui.ads.pollfish.PollfishManagerBase;
import com.norlano.ui.customview.LinearLayoutForInterceptTouch;
import com.norlano.ui.gdpr.GDPRBaseManager;
import com.norlano.ui.promo.PromoAppsHelper;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import d2.e_2;
import d2.f_2;
import d2.g_2;
import d2.i_2;
import d2.r_2;
import d2.t_2;
import d2.x_2;

import gdprcurrent.CurrentGDPRManager;
import gdprlegacy.LegacyGDPRManager;

import java.util.ArrayList;
import java.util.List;

import promobanner.PromoBanner;

import v2.b_2;

/**
 * Registers itself with the process lifecycle in initAds, so onAppStop fires when the whole app
 * goes to background, not only one activity.
 */
public class AdsHelper extends AdsHelperBase implements LifecycleObserver {
    /**
     * Shared by all instances: checkInterstitialState resets it to interstitialCycleBase when an
     * interstitial is allowed and decrements it on each check while none is loaded, and
     * prepareInterstital increments it.
     */
    static int interstitialCounter = 0;
    /**
     * Time in ms of the last allowed interstitial; checkInterstitialState requires more than
     * 120000 ms (two minutes) since it, and a failed show zeroes it so the next check is not held
     * back.
     */
    static long lastInterstitialTime = 0;
    /**
     * Static guard so SDK initialization and test-device setup run once per process, however many
     * helpers call initAds.
     */
    static boolean initialized = false;
    /**
     * Static, so a consent change made through one instance applies to requests built by all of
     * them.
     */
    static boolean nonPersonalized = false;
    /**
     * Replaced in setSharedPrefereces; initAds attaches RewardReadyListener to whichever capper
     * exists at that moment, so preferences should be set first.
     */
    AdFrequencyCapper frequencyCapper;
    boolean testMode = false;
    boolean adaptiveBanner = false;
    public int interstitialShowsCycle = 4;
    public int interstitialCycleBase = 1;
    private i_2 bannerView;
    private o2.a_2 interstitialAd;
    private b_2 rewardedAd;
    private NativeAd nativeAd;
    Context context;
    AdCode bannerCode;
    AdCode interstitialCode;
    AdCode rewardedCode;
    AdCode pollfishCode;
    AdCode nativeCode;
    AdCode[] adCodes;
    AdsActionsInterface actions;
    GDPRBaseManager gdprManager;
    PromoBanner promoHelper;
    SharedPreferences preferences;
    LinearLayout bannerLayout;
    LinearLayout adContainer;
    LinearLayout promoContainer;
    PollfishManagerBase pollfishManager;
    String appName;
    private BannerState bannerState = BannerState.NOT_CREATED;
    private int retryCount = 0;
    /**
     * Time of the last interstitial close or failed show, or of the first load failure in a
     * streak; checkInterstitialState starts a new load once more than 90 s have passed since it.
     */
    long lastAdTime = 0;
    /**
     * Consecutive interstitial load failures; reset to 0 on a successful load or when
     * checkInterstitialState starts a retry.
     */
    private int failedInterstitialLoads = 0;
    /**
     * Set by buildAdRequest to the nonPersonalized value in force under the legacy consent
     * manager; resumeBanner requests all ads again when the two differ.
     */
    boolean rewardedPersonalized = false;
    /**
     * Starts true, so the first resumeBanner counts as a change from paused and resumes the capper
     * and the banner.
     */
    boolean bannerPaused = true;
    /**
     * Set by the first k() banner callback; until then resumeBanner keeps the promo container
     * visible.
     */
    boolean bannerShown = false;
    AdProvider adProvider = AdProvider.DISABLED;
    int screenOrdinal = -1;
    int gdprManagerVersion = 0;
    /**
     * SHOWED while an interstitial is on screen; onAppStop turns it into CLICKED if the app stops
     * meanwhile, and the b() callback of the shown ad reports that to the capper.
     */
    InterstitialState interstitialState = InterstitialState.WAITING;
    /**
     * Set by a banner load failure and cleared in resumeBanner, which then calls requestAds.
     */
    boolean needsBannerReload = false;
    /**
     * Stops ensureInterstitialLoaded from starting a second load while one is in flight; both load
     * callbacks clear it.
     */
    boolean interstitialLoading = false;
    String rewardTag = "TAGReward";
    boolean rewardLoading = false;
    boolean nativeLoading = false;
    String nativeTag = "TAGNative";
    /**
     * Static preferred provider for the next showReward; it changes after each earned reward, so
     * the two providers take turns.
     */
    static RewardProvider lastRewardProvider;

    /**
     * Set by checkRewardedCodes when any code is of type REWARDED or REWARDED_POLLFISH.
     */
    boolean containsRewards = false;


    public AdsHelper() {
    }

    /**
     * The capper starts without preferences until setSharedPrefereces supplies them; a null
     * appName is filled from resources in initAds.
     */
    public AdsHelper(AdsActionsInterface i, String app_name, boolean isTest) {
        testMode = isTest;
        actions = i;
        appName = app_name;
        gdprManager = null;
        frequencyCapper = new AdFrequencyCapper(null);
    }


    /**
     * Delegates with a null app name; the screen ordinal fixed here decides which codes
     * setAdCodesForCurrentScreen picks later.
     */
    public AdsHelper(AdsActionsInterface i, int version, AdsHelperInterface.AdScreen adscreen, AdCode[] codes, boolean test) {
        this(i,null,test);
        screenOrdinal = adscreen.ordinal();
        adCodes = codes;
        setGDPRManagerVersion(version);
        checkRewardedCodes(codes);
    }



    /**
     * Called from onDestroy; nulling the field means the load callback has no old ad to destroy
     * when a new one arrives.
     */
    void destroyNativeAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    /**
     * A null array leaves containsRewards false; the loop stops at the first rewarded code, since
     * one match is enough.
     */
    public void checkRewardedCodes(AdCode[] codes) {
        if (codes == null ) return;

        for (int i=0; i<codes.length;i++) {
            if (codes[i].mAdType==AdsHelperInterface.AdType.REWARDED || codes[i].mAdType==AdsHelperInterface.AdType.REWARDED_POLLFISH) {
               containsRewards = true;
               return;
            }
        }

    }

    @Override
    public boolean containsRewardAds() {
        return containsRewards;
    }



    /**
     * Binds the native ad to the inflated layout, showing each optional asset only when the ad
     * supplies it. A missing body, call to action, rating or advertiser becomes INVISIBLE, so its
     * view keeps its space, while a missing icon becomes GONE. setNativeAd comes last, after every
     * asset view is registered and filled.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Set the secondary views to be visible or hidden, depending on the availability of the data.

        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Converts the screen width from pixels to dp and asks g_2.c for a size at that width; for
     * example, 1080 px at density 2.75 gives 392.7, truncated to 392. Returns null when the result
     * equals g_2.q or anything throws, and initAds then falls back to g_2.o.
     */
    private g_2 getAdaptiveSize(Context context) {

        try {
            DisplayMetrics outMetrics = new DisplayMetrics();

            WindowManager wm = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
            wm.getDefaultDisplay().getMetrics(outMetrics);

            float density = outMetrics.density;

            float adWidthPixels = outMetrics.widthPixels;

            float adWidth = (adWidthPixels / density);

            g_2 adSize = g_2.c(context, (int) adWidth);

            if (adSize == g_2.q) return null;

            return adSize;
        } catch (Exception e) {
            //
        }
        return null;
    }


    @Override
    public void setAdCodesForCurrentScreen(int type) {
        for (int i = 0; i < adCodes.length; i++) {
            if (adCodes[i] != null && adCodes[i].isAdScreen(screenOrdinal)  && adCodes[i].isScreenType(type)) {
                if (adCodes[i].mAdType == AdsHelperInterface.AdType.BANNER) {
                    bannerCode = adCodes[i];
                    adaptiveBanner = false;
                } else if (adCodes[i].mAdType == AdsHelperInterface.AdType.BANNER_ADAPTIVE) {
                    bannerCode = adCodes[i];
                    adaptiveBanner = true;
                } else if (adCodes[i].mAdType == AdsHelperInterface.AdType.INTERSTITIAL)
                    interstitialCode = adCodes[i];
                else if (adCodes[i].mAdType == AdsHelperInterface.AdType.REWARDED)
                    rewardedCode = adCodes[i];
                else if (adCodes[i].mAdType == AdsHelperInterface.AdType.REWARDED_POLLFISH)
                    pollfishCode = adCodes[i];
                else if (adCodes[i].mAdType == AdsHelperInterface.AdType.NATIVE)
                    nativeCode = adCodes[i];
            }

        }
    }

    @Override
    public void setAdCodesForCurrentScreen() {
        setAdCodesForCurrentScreen(-1);
    }

    @Override
    public void setGDPRManagerVersion(int version) {
        gdprManagerVersion = version;
    }

    @Override
    public GDPRBaseManager getGDPRManager(Context c, GDPRBaseManager.GDPRActionsInterface i) {
        if (gdprManager == null) {
            gdprManager = gdprManagerVersion == 0 ? new LegacyGDPRManager(c, i) : new CurrentGDPRManager(c, i);
        }
        return gdprManager;
    }

    @Override
    public void setInterstitialShowsCountCycle(int max) {
        interstitialShowsCycle = max;
    }

    @Override
    public void setPersonalized(boolean personalized) {
        // Stored inverted; buildAdRequest adds the npa extra only when this is true and the GDPR
        // manager reports version 0.
        nonPersonalized = !personalized;
    }

    @Override
    public void setSharedPrefereces(SharedPreferences prefs) {
        preferences = prefs;
        frequencyCapper = new AdFrequencyCapper(preferences);
    }

    @Override
    public void initAds(Context c, LinearLayout v1, LinearLayout v2, LinearLayout v3, PromoAppsHelper promoHelper) {
        super.initAds(c, v1, v2, v3, promoHelper);
        context = c;
        try {
            // Observing the process lifecycle lets onAppStop see the app go to background while an
            // interstitial is open.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        } catch (Exception e) {
            //
        }
        if (appName == null)
            appName = c.getResources().getString(R.string.app_name);
        if (!initialized) {

            // Initialize the Google Mobile Ads SDK.
            d2.o_2.a(c.getApplicationContext(), new j2.c_2() {
                @Override
                public void a(j2.b_2 initializationStatus) {

                }
            });
            // Test device ids are registered only in test mode, once per process, together with
            // SDK setup.
            if (testMode) {
                List<String> testDeviceIds = new ArrayList<>();
                testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
                testDeviceIds.add("ABCDE0123");
                testDeviceIds.add("ABCDEF012345");
                testDeviceIds.add("2CFE6A5616DDBA0AB0661BE0A5C1DE46");
                testDeviceIds.add("A65A724AC2C9D11C05ACE9B4B95C77E1");
                testDeviceIds.add("673634675E5A46F8615C89F9A83DBFAA");
                testDeviceIds.add("315A2E8D384E23A6FD033DB350A72ACF");
                testDeviceIds.add("CB51B22F96B2DEC750CE451A057B0C0D");
                t_2 configuration =
                        new t_2.a_2().b(testDeviceIds).a();
                d2.o_2.b(configuration);
            }
            initialized = true;

        }
        if (v1 != null) {
            if (bannerCode != null) {

                try {
                    bannerView = new i_2(c);
                    bannerView.setAdUnitId(getAdUnitId(bannerCode,0));

                    bannerView.setAdListener(new BannerAdListener());
                    v1.addView(bannerView);
                    bannerLayout = v1;
                    Log.d("AdsHelper", "mAdViewLayout adding ClickDetectedCallback");
                    ((LinearLayoutForInterceptTouch)bannerLayout).setClickDetectedCallback(new LinearLayoutForInterceptTouch.ClickDetectedCallback() {
                        @Override
                        public void onClicked() {
                            Log.d("AdsHelper", "mAdViewLayout onClicked");
                            frequencyCapper.onBannerClicked();
                        }



                    });
                    adContainer = v2;
                    RelativeLayout promoLayout = (RelativeLayout) v2.findViewById(R.id.promoLayout);
                    this.promoHelper = new PromoBanner(promoLayout, promoHelper);
                    promoContainer = v3;
                    promoContainer.setVisibility(View.VISIBLE);
                    // Lets the capper switch back to the ad banner when banners become allowed
                    // again.
                    frequencyCapper.setListener(new RewardReadyListener());
                    // An adaptive banner falls back to g_2.o when getAdaptiveSize returns null; a
                    // non-adaptive banner always uses g_2.o.
                    if (adaptiveBanner) {
                        g_2 adSize = getAdaptiveSize(c);
                        if (adSize == null)
                            bannerView.setAdSize(g_2.o);
                        else
                            bannerView.setAdSize(adSize);
                    } else
                        bannerView.setAdSize(g_2.o);
                } catch (Exception e) {
                    //
                }
            } else {
                v1.setVisibility(View.GONE);
                v2.setVisibility(View.GONE);
                v3.setVisibility(View.GONE);
            }
        }

    }

    /**
     * this method loading the native ad
     */
    void loadNativeAd() {

        if (nativeCode == null) return;
        nativeLoading = true;
        Log.d(nativeTag, "initNativeAd:" + getAdUnitId(nativeCode, 0));
        e_2.a_2 builder = new e_2.a_2(context,
                getAdUnitId(nativeCode, 0));

        NativeAd.OnNativeAdLoadedListener listener = new NativeAd.OnNativeAdLoadedListener() {
            // OnLoadedListener implementation.
            @Override
            public void onNativeAdLoaded(NativeAd ad) {
                Log.d(nativeTag, "onNativeAdLoaded");
                // An ad that arrives after the activity is destroyed, finishing or being recreated
                // is destroyed at once instead of being attached to views that are going away.
                if (((Activity) context).isDestroyed() || ((Activity) context).isFinishing() || ((Activity) context).isChangingConfigurations()) {
                    ad.destroy();
                    return;
                }
                // The previous ad is destroyed before it is replaced, so at most one native ad is
                // held.
                if (nativeAd!=null) nativeAd.destroy();
                nativeAd = ad;




                FrameLayout frameLayout = ((Activity) context).findViewById(R.id.frameLayoutAdmobNative);
                NativeAdView adView = (NativeAdView) ((Activity) context).getLayoutInflater().inflate(R.layout.layout_admob_native, null);
                populateNativeAdView(nativeAd, adView);
                // Clearing the frame first keeps repeated loads from stacking ad views.
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
                ((Activity) context).findViewById(R.id.makeAdsLabelLayout).setVisibility(View.VISIBLE);
                ((Activity) context).findViewById(R.id.frameLayoutLabel).setVisibility(View.VISIBLE);
            }
        };
        builder.c(listener);

        x_2 videoOptions = new x_2
                .a_2()
                .b(true)
                .a();

        s2.b_2 adOptions = new s2.b_2.a_2()
                .g(videoOptions)
                .b(1)
                .a();

        builder.g(adOptions);

        builder.e(new d2.c_2() {
            @Override
            public void g(d2.m_2 loadAdError) {

                // On failure the labels are hidden, so no empty ad slot stays visible.
                nativeAd = null;
                nativeLoading = false;
                ((Activity) context).findViewById(R.id.makeAdsLabelLayout).setVisibility(View.GONE);
                ((Activity) context).findViewById(R.id.frameLayoutLabel).setVisibility(View.GONE);
                Log.d(nativeTag, "onAdFailedToLoad:" + loadAdError.toString());
            }
        }).a().a(buildAdRequest());


    }



    /**
     * Capper callback that switches to the ad banner only if the banner is resumed and has loaded
     * at least once.
     */
    public class RewardReadyListener extends AdFrequencyListener {

        @Override
        public void onBannerAllowed() {
            if (!bannerPaused && bannerShown) {
                switchToAdmobBanner();
            }
        }
    }


    @Override
    public void requestAds() {
        requestAds(false);
    }

    /**
     * Refreshes the reward provider choice and the pollfish setup on every call, then loads a
     * rewarded ad only when a code exists and no ad is held. On success, showRewardedAd only
     * registers the full-screen callbacks; showAdmobReward is what puts the ad on screen.
     */
    void loadRewardedAd()      {
        rewardedProviderReset();
        if (rewardedCode != null && rewardedAd==null) {
            rewardLoading=true;
            f_2 adRequest = buildAdRequest();

            b_2.b(context, getAdUnitId(rewardedCode, 0), adRequest,
                new v2.c_2() {
                    @Override
                    public void a(d2.m_2 loadAdError) {
                         rewardedAd = null;
                         rewardLoading = false;
                    }

                    @Override
                    public void b(b_2 r_ad) {
                        rewardedAd = r_ad;
                        showRewardedAd();
                        rewardLoading = false;
                    }
                });
        }
    }


    void showRewardedAd() {
        // Callback b() drops the used ad and loads the next one. Callback c(), which the
        // interstitial code marks as a failed show, does the same and also reports
        // onRewardFailed(-1). Callback e() reports the ad as shown.
        rewardedAd.c(new d2.l_2() {
            @Override
            public void b() {

                rewardedAd = null;
                loadRewardedAd();

            }

            @Override
            public void c(d2.a_2 adError) {
                rewardedAd = null;
                loadRewardedAd();
                actions.onRewardFailed(-1);
            }

            @Override
            public void e() {
                actions.adRewardWasShown();
            }
        });
    }




    enum BannerState {
        NOT_CREATED,
        LOADING,
        SHOWED,
        ERROR,
        CLOSED;
    }

    /**
     * Records which banner is on display: ADMOB for the ad banner, and the other value when
     * resumeBanner falls back to the promo container.
     */
    enum AdProvider {
        DISABLED,
        ADMOB,
        NORLANO;
    }

    /**
     * Moves from WAITING to SHOWED when an interstitial opens, to CLICKED if the app stops while
     * it is open, and back to WAITING when it closes or fails to show.
     */
    enum InterstitialState {
        WAITING,
        SHOWED,
        CLICKED;
    }

    /**
     * Posted with a 1000 ms delay by switchToAdmobBanner; it checks bannerPaused again because the
     * screen may have paused during the delay.
     */
    private class ShowBannerTask implements Runnable {
        @Override
        public void run() {

            if (!bannerPaused) {
                bannerLayout.setVisibility(View.VISIBLE);
                bannerView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * The first k() call sets bannerShown and may switch to the ad banner, g() flags a reload for
     * the next resumeBanner, and e() requests a new banner at once.
     */
    public class BannerAdListener extends d2.c_2 {

        @Override
        public void Y() {

            super.Y();
        }


        @Override
        public void e() {
            // Reload the ad.
            if (bannerView != null && bannerCode != null)
                try {
                    // A fresh request picks up the current personalization setting.
                    f_2 adRequest = buildAdRequest();
                    bannerView.b(adRequest);
                } catch (Exception ee) {
                    //
                }

        }

        @Override

        public void g(d2.m_2 adError) {
            // Not retried here: resumeBanner sees the flag and calls requestAds.
            needsBannerReload = true;
        }

        @Override
        public void h() {


        }

        @Override
        public void k() {
            super.k();
            // Only the first call switches; after that, visibility is left to resumeBanner and the
            // capper listener.
            if (!bannerShown) {
                bannerShown = true;
                if (!bannerPaused && frequencyCapper.canShowBanner()) {
                    switchToAdmobBanner();
                }
            }
        }
    }

    /**
     * Pauses the promo banner, calls d() on the banner view and hides the banner, then
     * ShowBannerTask makes it visible 1000 ms later. During the wait, bannerLayout is INVISIBLE
     * rather than GONE, so it keeps its space. Needs initAds to have set promoHelper, adContainer
     * and bannerLayout.
     */
    public void switchToAdmobBanner() {
        promoHelper.pause();
        bannerView.d();

        adProvider = AdProvider.ADMOB;
        adContainer.setVisibility(View.GONE);
        bannerLayout.setVisibility(View.INVISIBLE);
        bannerView.setVisibility(View.INVISIBLE);
        new Handler(Looper.getMainLooper()).postDelayed(new ShowBannerTask(), 1000);
    }
    /**
     * Adds the extra npa=1 only under the legacy consent manager (version 0) and only when ads are
     * non-personalized, and records that choice in rewardedPersonalized for resumeBanner. Returns
     * null if building throws.
     */
    protected f_2 buildAdRequest() {
        try {
            f_2.a_2 adRequestBuilder = new f_2.a_2();
                if (gdprManager != null && gdprManager.getVersion() == 0) {
                    if (nonPersonalized) {
                        rewardedPersonalized = true;
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        adRequestBuilder = adRequestBuilder.b(AdMobAdapter.class, extras);
                    } else {
                        rewardedPersonalized = false;
                    }
                }

            return adRequestBuilder.c();
        } catch (Exception e) {
            return null;
        }
    }



    @Override
    public void requestAds(boolean newRequest) {
        if (bannerView != null && bannerCode != null) {
            try {
                Log.d("GDPR", "adView.loadAd(adRequest)");
                f_2 adRequest = buildAdRequest();
                bannerView.b(adRequest);
            } catch (Exception ee) {
                //
            }
        }
        if (actions != null && interstitialCode != null) {
            try {
                if (newRequest) interstitialAd = null;
                ensureInterstitialLoaded();
            } catch (Exception ee) {
                //
            }
        }

        // A pollfish code alone is enough to enter, because loadRewardedAd sets up pollfish before
        // it checks rewardedCode.
        if (actions != null && (rewardedCode != null || pollfishCode!=null)) {
            try {
                loadRewardedAd();
            } catch (Exception ee) {
                //
            }
        }
        if (actions != null && nativeCode != null) {
            try {
                loadNativeAd();
            }catch (Exception ee) {
                //
            }
        }
    }

    @Override
    public void resumeBanner() {
        boolean cantSwitch = bannerPaused;
        bannerPaused = false;
        try {
            // Ads are requested again when the personalization flag changed since the last request
            // or a banner load failed.
            if (nonPersonalized != rewardedPersonalized || needsBannerReload) {
                needsBannerReload = false;
                requestAds();
            }
            if (bannerView != null) {
                if (promoContainer.getVisibility() != View.VISIBLE)
                    promoContainer.setVisibility(View.VISIBLE);

                if (cantSwitch)
                    frequencyCapper.resume();

                if (frequencyCapper.canShowBanner() && bannerShown) {
                    adProvider = AdProvider.ADMOB;
                    if (cantSwitch)
                        bannerView.d();
                    if (bannerLayout.getVisibility() != View.VISIBLE)
                        bannerLayout.setVisibility(View.VISIBLE);
                    if (bannerView.getVisibility() != View.VISIBLE)
                        bannerView.setVisibility(View.VISIBLE);
                    adContainer.setVisibility(View.GONE);
                } else {
                    adProvider = AdProvider.NORLANO;
                    if (cantSwitch)
                        promoHelper.resume();
                    bannerLayout.setVisibility(View.GONE);
                    bannerView.setVisibility(View.GONE);
                    adContainer.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            //
        }
    }

    @Override
    public void prepareInterstital() {
        interstitialCounter++;
    }

    /**
     * Starts loading an interstitial if none is loaded or being loaded.
     *
     * @return always false.
     */
    private boolean ensureInterstitialLoaded() {
        try {
            Log.i("AdsHelper", "checkInterstitialState  loadNewInterstitial");
            if (interstitialAd == null && !interstitialLoading) {
                interstitialLoading = true;
                Log.i("AdsHelper", "checkInterstitialState  loadInterstitialAd");
                Log.i("GDPR", "checkInterstitialState  loadInterstitialAd");
                loadInterstitialAd();
            }
        } catch (Exception e) {
            //
        }
        return false;
    }

    /**
     * A successful load clears the failure count and notifies actions. The full-screen callbacks
     * then update interstitialState, report open or close, and drop the shown ad, so a later check
     * can load another.
     */
    public void loadInterstitialAd() {
        f_2 adRequest = buildAdRequest();

        o2.a_2.b(context, getAdUnitId(interstitialCode, 0), adRequest, new o2.b_2() {


                    @Override
                    public void a(d2.m_2 adError) {
                        // Handle the error
                        Log.i("AdsHelper", "checkInterstitialState onAdFailedToLoad InterstitialAdLoadCallback");
                        Log.i("AdsHelper", adError.c());
                        interstitialAd = null;
                        interstitialLoading = false;
                        failedInterstitialLoads++;
                        // Only the first failure in a streak stamps lastAdTime, so the 90 s retry
                        // window counts from it; for example, failures at 0 s and 30 s still allow
                        // a retry on a check at 91 s.
                        if (failedInterstitialLoads <= 1) lastAdTime = System.currentTimeMillis();
                    }

                    @Override
                    public void b(o2.a_2 ad) {
                        interstitialAd = ad;
                        interstitialLoading = false;
                        failedInterstitialLoads = 0;
                        actions.onInterstitialLoaded();
                        Log.i("AdsHelper", "checkInterstitialState onAdLoaded InterstitialAdLoadCallback");
                        ad.c(new d2.l_2() {
                                  @Override
                                  public void b() {
                                      // A click is inferred when the app stopped during the show
                                      // (see onAppStop), and it is reported to the capper before
                                      // the state resets.
                                      if (interstitialState == InterstitialState.CLICKED)
                                          frequencyCapper.onInterstitialClicked();
                                      interstitialState = InterstitialState.WAITING;
                                      actions.onInterstitialClosed();
                                      interstitialAd = null;

                                      // Stamping the close time means checkInterstitialState waits
                                      // more than 90 s before it loads the next interstitial
                                      // itself.
                                      lastAdTime = System.currentTimeMillis();
                                  }

                                  @Override
                                  public void c(d2.a_2 adError) {
                                      // Called when fullscreen content failed to show.

                                      interstitialState = InterstitialState.WAITING;
                                      interstitialAd = null;
                                      actions.onInterstitialClosed();
                                      lastAdTime = System.currentTimeMillis();

                                  }

                                  @Override
                                  public void d() {
                                      // Called when an impression is recorded for an ad.
                                  }

                                  @Override
                                  public void e() {
                                      actions.onInterstitialOpened();
                                      interstitialState = InterstitialState.SHOWED;
                                      // Called when ad is shown.
                                  }
                              }
                        );

                    }
                }
        );
    }

    /**
     * Joins the two code parts to form the pollfish key.
     */
    String getPollfishKey(AdCode adCode, int isTest) {
        return adCode.mAdsCode1+adCode.mAdsCode2;
    }

    /**
     * Builds the unit id as ca-app-pub- followed by both parts, adding a slash only when the first
     * part has none; for example, with isTest 0, parts 111 and 222 give ca-app-pub-111/222, and so
     * do parts 111/ and 222. isTest is a character offset, so 1 drops the first character of each
     * part.
     */
    String getAdUnitId(AdCode adCode, int isTest) {
        String adUnitId = adCode.mAdsCode1, suffix = adCode.mAdsCode2;
        if (adUnitId.indexOf("/") == -1)
            return "ca-app-pub-" + adUnitId.substring(isTest) + "/" + suffix.substring(isTest);
        return "ca-app-pub-" + adUnitId.substring(isTest) + suffix.substring(isTest);
    }

    @Override
    public boolean checkInterstitialState() {
        long currentTime = System.currentTimeMillis();
        try {
            if (interstitialAd != null) {
                if (currentTime - lastInterstitialTime > 120000 && frequencyCapper.canShowInterstitial()) {
                    lastInterstitialTime = currentTime;
                    interstitialCounter = interstitialCycleBase;
                    return true;
                }
                return false;
            } else {
                if (currentTime - lastAdTime > 90 * 1000) {
                    lastAdTime = currentTime;
                    failedInterstitialLoads = 0;
                    ensureInterstitialLoaded();
                }
                interstitialCounter--;
                return false;
            }
        } catch (Exception e) {
            //
        }
        return false;
    }

    @Override
    public boolean showInterstitial() {
        boolean hasShown = false;
        try {
            o2.a_2 ad = interstitialAd;
            if (ad != null) {
                ad.e((Activity) context);
                hasShown = true;
            }
        } catch (Exception e) {
            //
        }
        if (!hasShown) {
            lastInterstitialTime = 0;
            interstitialCounter = interstitialCycleBase - 1;
        }
        return hasShown;
    }

    /**
     * Pauses the banner ads
     */
    @Override
    public void pauseBanner() {
        bannerPaused = true;
        try {
            if (bannerView != null) {
                // The capper, banner and promo are paused only when a banner view exists;
                // bannerPaused is set regardless, so a pending ShowBannerTask leaves the banner
                // hidden.
                frequencyCapper.pause();
                bannerView.c();
                promoHelper.pause();
            }
        } catch (Exception e) {
            //
        }
    }

    /**
     * Calls a() on the banner view, then removes the lifecycle observer; each step has its own
     * catch, so a missing banner still lets the observer be removed.
     */
    public void releaseBanner() {
        try {
            bannerView.a();
        } catch (Exception e) {
            //
        }
        try {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        } catch (Exception e) {
            //
        }
    }

    @Override
    public void onDestroy() {
        releaseBanner();
        destroyNativeAd();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppStart() {
        Log.e("AdsHelper", "ON_START");

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onAppResume() {
        Log.e("AdsHelper", "ON_RESUME");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onAppPause() {
        Log.e("AdsHelper", "ON_PAUSE");

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppStop() {
        Log.e("AdsHelper", "ON_STOP");
        if (interstitialState == InterstitialState.SHOWED)
            interstitialState = InterstitialState.CLICKED;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onAppDestroy() {
        Log.e("AdsHelper", "ON_DESTROY");
    }


    /**
     * Shows a rewarded ad, trying the last used provider first and falling back to the other one.
     */
    @Override
    public boolean showReward() {
        boolean hasShown=false;
        // POLLYFISH is tried first only when it is the stored preference; any other value,
        // including null before the first reset, tries AdMob first.
        if (lastRewardProvider == RewardProvider.POLLYFISH) {
            hasShown=showPollfishReward();
        } else {
            hasShown=showAdmobReward();
        }

        if (!hasShown) {
            if (lastRewardProvider == RewardProvider.POLLYFISH) {
                hasShown=showAdmobReward();
            } else {
                hasShown=showPollfishReward();
            }
        }

        return hasShown;
    }

    /**
     * When isPollfishPresent is false, it calls reloadPollfish and returns false, so showReward
     * falls back to AdMob.
     */
    boolean showPollfishReward() {
        if (pollfishCode == null || pollfishManager == null) return false;
        if (pollfishManager != null) {
            if (!pollfishManager.isPollfishPresent()) {
                pollfishManager.reloadPollfish();
                return false;
            }
            pollfishManager.showReward();
        }
        return true;
    }

    /**
     * Shows a held rewarded ad and returns true; with no ad held, it starts a load unless one is
     * running and returns false. Once the reward callback runs, the preference moves to POLLYFISH
     * when a pollfish manager exists.
     */
    boolean showAdmobReward() {
        if (rewardedCode == null) {
            return false;
        }
        if (rewardedAd != null) {
            rewardedAd.d((Activity) context, new r_2() {
                @Override
                public void a(v2.a_2 r_item) {
                    // Handle the reward.
                    r_item.b();
                    r_item.a();

                    actions.onUserEarnedReward();
                    if (pollfishManager!=null)
                        lastRewardProvider = RewardProvider.POLLYFISH;
                }
            });
            return true;
        } else {
            if (!rewardLoading) loadRewardedAd();
        }
        return false;
    }

    /**
     * Runs before every rewarded load. It defaults the preference to ADMOB; when pollfish is
     * configured, it prefers POLLYFISH instead, initializes it once with the key and test mode,
     * installs the callbacks and reloads it. The callbacks for an ineligible user, a rejected
     * survey or an earned reward set the preference back to ADMOB.
     */
    private void rewardedProviderReset() {
        lastRewardProvider = RewardProvider.ADMOB;

        if (pollfishCode==null || pollfishManager == null) return;
        lastRewardProvider = RewardProvider.POLLYFISH;
        boolean isInit = pollfishManager.isInit();

        if (!isInit) {
            pollfishManager.init((Activity)context, getPollfishKey(pollfishCode, 0), testMode);
            pollfishManager.setContentCallback(new PollfishCallback() {
                @Override
                public void onPollfishClosed() {
                    // A closed survey triggers a reload, so another one can be shown later.
                    pollfishManager.reloadPollfish();
                }
                @Override
                public void adRewardWasShown() {
                    actions.adRewardWasShown();
                }
                @Override
                public void onRewardLoaded() {
                }
                @Override
                public void onRewardFailed() {
                    actions.onRewardFailed(-1);
                }
                @Override
                public void onUserNotEligible() {
                    lastRewardProvider = RewardProvider.ADMOB;
                }
                @Override
                public void onUserRejectedSurvey() {
                    lastRewardProvider = RewardProvider.ADMOB;
                }
                @Override
                public void onUserEarnedReward() {
                    actions.onUserEarnedReward();
                    lastRewardProvider = RewardProvider.ADMOB;
                }
            });
        }

        pollfishManager.reloadPollfish();
    }

    enum RewardProvider {
        POLLYFISH, ADMOB;
    }
}
