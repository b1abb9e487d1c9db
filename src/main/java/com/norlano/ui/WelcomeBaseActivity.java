/*
 * Runs the welcome screen of a live wallpaper app: it builds a free or paid layout, gathers ad
 * consent, loads and shows interstitials, opens the wallpaper preview and settings, and asks for a
 * rating. onCreate asks the subclass for its UI, flavor config and ads helper, hides ad or premium
 * views by build type, and picks the first LoadingState from the GDPR manager version and the
 * stored region prefs. Each onResume then moves that state on: the consent callbacks
 * (onConsentInfoUpdated, onConsentForm, the failure handlers) request ads and start
 * InterstitalCheckThread, whose onPostExecute sets LOADED. Open and settings taps may show an
 * interstitial first, depending on mInterstitialTransitionPoint, and mInterstitialTrigerActions
 * records which action to replay when the user comes back. Consent, region, rate, install-dialog
 * and preview flags are kept in one SharedPreferences file named after the package.
 */
package com.norlano.ui;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;

import c2.Analytics;
import c2.AnalyticsImpl;

import com.norlano.ui.ads.AdsActionsInterface;
import com.norlano.ui.ads.AdsHelperInterface;
import com.norlano.ui.billing.IabBaseManager;
import com.norlano.ui.billing.IabListener;
import com.norlano.ui.customview.LinearLayoutForInterceptTouch;
import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.gdpr.GDPRBaseManager;
import com.norlano.ui.promo.PromoAppsHelper;
import com.norlano.ui.promo.StoreSettings;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerProvider;

import a5.ReviewManager;
import d5.OnCompleteListener;
import d5.OnFailureListener;
import d5.Task;

/**
 * Subclasses supply initUI, the settings activity class, the flavor config and the ads helper.
 * onCreate reads the view-id arrays, featured apps and mAppNameKeyTrack only after initUI returns,
 * so initUI is where a subclass sets them.
 */
public abstract class WelcomeBaseActivity extends AppCompatActivity
    implements DialogInstall.ActionsInterface, DialogRate.ActionsInterface, AdsActionsInterface,
        GDPRBaseManager.GDPRActionsInterface, IabListener {
  static final String PREF_KEY_REMOVE_GPLUS = "remove_gplus_features";
  /**
   * onActivityResult matches these codes to log the result and to update the plus-one or
   * preview-retry state.
   */
  private static final int PLUS_ONE_REQUEST_CODE = 172;
  private static final int OPEN_PREVIEW_REQUEST_CODE = 173;

  public Analytics mAnalytics;
  public AdsHelperInterface mAdsHelperInterface;
  DialogFragment mDialogFragment;
  androidx.fragment.app.DialogFragment mDialogFragmentInstall = null;
  androidx.fragment.app.DialogFragment mDialogFragmentLoading = null;
  androidx.fragment.app.DialogFragment mDialogFragmentInterstitialLoading = null;
  PromoAppsHelper mPromoAppsHelper;
  /**
   * Set only on the first OK result from the plus-one request. onResume then shows the rate dialog
   * without checking the wait time, and clears the flag.
   */
  boolean mPlusOneIsCLicked = false;
  /**
   * Pending request that the next onResume in LOADED state acts on and clears. It shows the rate
   * dialog when this wallpaper is active; otherwise, on free builds, it scrolls to the featured
   * card.
   */
  boolean mShowRateDialog = false;
  /**
   * Set by onActivityResult after a preview that really launched, so that the next free onResume
   * tries to show an interstitial.
   */
  boolean mCheckInterstitial = false;
  /**
   * Action that checkInterstitialReturnActions replays after an interstitial; NOT_TRIGER replays
   * nothing and requests the rate dialog instead.
   */
  InterstitialTrigerActions mInterstitialTrigerActions = InterstitialTrigerActions.NOT_TRIGER;
  /**
   * Subclass-filled ids and featured apps. Free builds hide mIdViewsToRemoveOnFree and promote
   * mFeaturedFreeApps; paid or unlocked builds hide mIdViewsToRemoveOnFull and promote
   * mFeaturedFullApps.
   */
  public int[] mIdViewsToRemoveOnFree = new int[]{};
  public int[] mIdViewsToRemoveOnFull = new int[]{};
  public PromoAppsHelper.AppName[] mFeaturedFreeApps = new PromoAppsHelper.AppName[]{};
  public PromoAppsHelper.AppName[] mFeaturedFullApps = new PromoAppsHelper.AppName[]{};
  IabBaseManager mIabManager;
  protected SharedPreferences mPrefs;
  /**
   * Failed preview attempts so far. At 0 actionOpen sends the direct change-wallpaper intent, at 1
   * the generic chooser, and at 2 or more it only shows the manual instruction toast, which resets
   * the count to 0.
   */
  int mOpenTries = 0;
  /**
   * Set when the preview came back without having launched; the end of onResume then calls
   * doOpenClick to retry with the next method.
   */
  boolean mTryOtherOpenMethod = false;
  /**
   * Set by the ad helper's loaded callback and polled by InterstitalCheckThread on its background
   * thread.
   */
  boolean mIsInterstitialLoaded = false;
  /**
   * True between onResume and onPause. The check thread shows the install dialog only while this
   * is true.
   */
  boolean mIsInFront = false;
  InterstitalCheckThread mInterstitalCheckThread;
  InterstitialState mInterstitialState = InterstitialState.WAITING;
  InterstitialTransitionPoint mInterstitialTransitionPoint = InterstitialTransitionPoint.BACK_FROM_PREVIEW;
  /**
   * Startup stage. onCreate sets LOAD_CONSENT_UPDATED, LOAD_INTERSTITIAL or LOADED; onResume turns
   * a LOAD_ stage into the matching WAITING_ stage; the consent callbacks and the check thread
   * carry it through to LOADED.
   */
  LoadingState mLoadingState = LoadingState.LOAD_CONSENT_UPDATED;
  GDPRBaseManager mGDPRManager;
  boolean mWaitingForGDPR = false;
  /**
   * True once billing reports a purchase. isFreeVersion then returns false even on a free flavor,
   * and onResume swaps the layout whenever this value changes.
   */
  boolean mFreeVersionUnlocked = false;
  protected FlavorConfigBase mFlavorConfig;
  /**
   * Lets onConsentInfoUpdated accept a consent result that arrives after startup has stopped
   * waiting for it.
   */
  boolean isResumed = false;
  int mcount = 0;
  /**
   * Settings request saved by startSettingsActivity, so that actionSettings can replay it after an
   * interstitial. It is cleared once the settings activity actually starts.
   */
  Enum mLastExtra = null;
  boolean mExtraOnFreeVersion = false;
  String mAppNameKeyTrack;
  /**
   * Set by showInterstitialLoadingDialog. The next free onResume with no pending
   * mCheckInterstitial clears it and runs checkInterstitialReturnActions.
   */
  boolean mInterstitialWasOpened = false;
  long mRateTimestamp;
  /**
   * LAUCHING from the start of the review flow until the next onPause turns it into LAUNCHED. The
   * review completion listener uses this state with mRateTimestamp to judge whether the review UI
   * really took the screen.
   */
  RateState mRateState = RateState.WAITING;
  boolean mShowLocalRateDialog = false;
  /**
   * Raised when consent info arrives while resumed but after the startup wait has ended;
   * onConsentForm clears it.
   */
  boolean mReloadAdsOnFormShow = false;

  /**
   * Called by onCreate after the welcome layout is inflated and before any ad setup or free/paid
   * view hiding.
   */
  protected abstract void initUI();

  /**
   * Activity class that startSettingsActivity launches.
   */
  protected abstract Class getSettingsClass();

  protected abstract FlavorConfigBase getFlavorConfig();

  protected abstract AdsHelperInterface getAdsHelper();

  /**
   * A free flavor counts as paid once a purchase sets mFreeVersionUnlocked, so every free/paid
   * branch follows purchases made at runtime. It reads mFlavorConfig, which stays null until
   * onCreate assigns it.
   */
  public boolean isFreeVersion() {
    return mFlavorConfig.isFreeVersion() && !mFreeVersionUnlocked;
  }

  /**
   * Default billing manager. onCreate attaches this activity as its listener and gives it the
   * shared prefs before calling build.
   */
  protected IabBaseManager getIabManager() {
    return new IabBaseManager();
  }

  protected void setToolbarIcon(final Toolbar toolbar) {
    toolbar.setNavigationIcon(com.norlano.ui.R.mipmap.ic_launcher);
  }

  @Override
  public void adRewardWasShown() {

  }

  @Override
  public void onUserEarnedReward() {

  }

  @Override
  public void onRewardFailed(int errorCode) {

  }

  /**
   * Ad-helper callback; SHOWED_AND_OPENED records that the interstitial actually appeared on
   * screen.
   */
  @Override
  public void onInterstitialOpened() {
    mInterstitialState = InterstitialState.SHOWED_AND_OPENED;
  }

  @Override
  public void onInterstitialLoaded() {
    mIsInterstitialLoaded = true;
  }

  /**
   * The pending action is not replayed here. onResume replays it later through
   * mInterstitialWasOpened.
   */
  @Override
  public void onInterstitialClosed() {
    mInterstitialState = InterstitialState.WAITING;
  }

  /**
   * Passes a null view, so actionOpen logs the source as from_code.
   */
  public void doOpenClick() {
    actionOpen(null);
  }

  @Override
  public void doInstructionsClick() {

  }

  @Override
  public void doRateClick() {
    // The rate prompt is marked as opted out before the store opens, so the user is not asked
    // again on return.
    doNeverShowClick();
    StoreSettings.openStore(this, StoreSettings.CURRENT_STORE, getPackageName());
    mDialogFragment = null;
  }

  @Override
  public void doNeverShowClick() {
    final Editor editor = mPrefs.edit();
    // onResume skips every rate prompt while nosomore is true. commit writes the value
    // synchronously.
    editor.putBoolean("nosomore", true);
    editor.commit();
    mDialogFragment = null;
  }

  @Override
  public void doMaybeClick() {
    mDialogFragment = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Every flag in this class lives in one private prefs file named after the package, and the
    // billing manager gets the same file.
    mPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    mIabManager = getIabManager().setIabListener(this).setSharedPreferences(mPrefs).build();
    mFlavorConfig = getFlavorConfig();
    // Static field that the later store, share and support calls read.
    StoreSettings.CURRENT_STORE = mFlavorConfig.getStore();
    // Paid builds may offer rating from the first LOADED resume; free builds wait until a preview
    // or interstitial cycle sets the flag.
    mShowRateDialog = !isFreeVersion();
    setContentView(R.layout.welcome);
    LinearLayout welcomeContainer = findViewById(R.id.welcomeContent);
    LayoutInflater inflater = getLayoutInflater();
    // Inflates the shared content, detaches inflateRoot from its inflated parent (a view can have
    // only one parent) and inserts it at child index 5 of welcomeContent. addView throws if the
    // container holds fewer than five children.
    View root = inflater.inflate(R.layout.welcome_to_inflate, null, false);
    root = root.findViewById(R.id.inflateRoot);
    ((ViewGroup) root.getParent()).removeView(root);
    welcomeContainer.addView(root, 5);
    initUI();
    mAdsHelperInterface = getAdsHelper();
    mAdsHelperInterface.setSharedPrefereces(mPrefs);
    mAdsHelperInterface.setAdCodesForCurrentScreen();
    mGDPRManager = mAdsHelperInterface.getGDPRManager(this, this);
    // Each id in these arrays must exist in the layout, because findViewById returning null would
    // throw here.
    if (isFreeVersion()) {
      for (int i = 0; i < mIdViewsToRemoveOnFree.length; i++) {
        findViewById(mIdViewsToRemoveOnFree[i]).setVisibility(View.GONE);
      }
      mPromoAppsHelper =
          new PromoAppsHelper(this, mFeaturedFreeApps);
      if (mAppNameKeyTrack != null) {
        mPromoAppsHelper.setAppNameKeyTrack(mAppNameKeyTrack);
      }
    } else {
      try {
        // The premium views may be missing from the layout, so failures here are swallowed; the ad
        // views below have no such guard.
        findViewById(R.id.actionPremium).setVisibility(View.GONE);
        findViewById(R.id.cardContainerPremium).setVisibility(View.GONE);
      } catch (Exception e) {
      }
      findViewById(R.id.mainAdLayout).setVisibility(View.GONE);
      findViewById(R.id.norlanoAdLayoutContainer).setVisibility(View.GONE);
      findViewById(R.id.adLayoutMargin).setVisibility(View.GONE);
      for (int i = 0; i < mIdViewsToRemoveOnFull.length; i++) {
        findViewById(mIdViewsToRemoveOnFull[i]).setVisibility(View.GONE);
      }
      mPromoAppsHelper = new PromoAppsHelper(this, mFeaturedFullApps);
      if (mAppNameKeyTrack != null) {
        mPromoAppsHelper.setAppNameKeyTrack(mAppNameKeyTrack);
      }
    }
    LinearLayoutForInterceptTouch adLayout = findViewById(R.id.mainAdLayout);
    LinearLayout adLayoutContainer =
        findViewById(R.id.norlanoAdLayoutContainer);
    LinearLayout adLayoutMargin = findViewById(R.id.adLayoutMargin);
    // A device with neither a hardware menu key nor a hardware back key is taken to have on-screen
    // navigation, and the ad containers' bottom margins are then set to 0.
    final ViewConfiguration vc = ViewConfiguration.get(this);
    final boolean hasPermanentMenuKey = vc.hasPermanentMenuKey();
    final boolean deviceHasKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    boolean hasSoftNavButtons = !hasPermanentMenuKey && !deviceHasKey;
    if (hasSoftNavButtons) {
      try {
        ((MarginLayoutParams) adLayoutContainer.getLayoutParams()).bottomMargin = 0;
        ((MarginLayoutParams) adLayout.getLayoutParams()).bottomMargin = 0;
      } catch (Exception e) {
      }
    }
    // initAds runs for paid builds too. The ad containers are hidden again right after it, so they
    // stay gone on paid builds whatever initAds did to them.
    mAdsHelperInterface.initAds(this, adLayout, adLayoutContainer, adLayoutMargin, mPromoAppsHelper);
    if (!isFreeVersion()) {
      findViewById(R.id.mainAdLayout).setVisibility(View.GONE);
      findViewById(R.id.norlanoAdLayoutContainer).setVisibility(View.GONE);
      findViewById(R.id.adLayoutMargin).setVisibility(View.GONE);
    }
    // The reward card appears only on free builds whose ads helper has reward ads.
    if (!isFreeVersion() || !mAdsHelperInterface.containsRewardAds()) {
      findViewById(R.id.actionReward).setVisibility(View.GONE);
      findViewById(R.id.cardContainerReward).setVisibility(View.GONE);
    }
    try {
      // If locking portrait fails, the error is ignored and the activity keeps its orientation.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } catch (Exception e) {
    }
    Toolbar toolbar = findViewById(R.id.toolbar);
    setToolbarIcon(toolbar);
    setSupportActionBar(toolbar);
    // get collapsing toolbar ref
    CollapsingToolbarLayout collapsingToolbar =
        findViewById(R.id.collapsing_toolbar);
    String version = "";
    try {
      // Shows the text as "( v2.1 )" for versionName 2.1. If package info cannot be read, the text
      // is left as it was.
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      version = info.versionName;
      ((TextView) findViewById(R.id.welcomeVersion)).setText("( v" + version + " )");
    } catch (Exception e) {
    }
    mAnalytics = getAnalytics();
    if (isFreeVersion()) {
      // Consent is refreshed first when the GDPR manager version is positive, when no region is
      // stored, or when the region is EU with personalised ads allowed and the recheck time has
      // passed. For example, region NOT_EU, or EU with pref_adpersonal false, gives
      // LOAD_INTERSTITIAL. Paid builds skip all of this and start at LOADED.
      mLoadingState =
          mGDPRManager.getVersion() > 0 ||
              mPrefs.getString("pref_region", "UNKNOWN").equals("UNKNOWN") ||
              (mPrefs.getString("pref_region", "UNKNOWN").equals("EU") &&
                  mPrefs.getBoolean("pref_adpersonal", true) &&
                  mPrefs.getLong("pref_regionnextchecktime", 0) < System.currentTimeMillis())
              ? LoadingState.LOAD_CONSENT_UPDATED : LoadingState.LOAD_INTERSTITIAL;
      // When skipping the consent step, uses the stored personalisation choice before any ad
      // request.
      if (mLoadingState == LoadingState.LOAD_INTERSTITIAL) mAdsHelperInterface.setPersonalized
          (mPrefs.getBoolean("pref_adpersonal", true));
      if (mGDPRManager.getVersion() > 0) mLoadingState = LoadingState.LOAD_CONSENT_UPDATED;
      // The result comes back through onConsentInfoUpdated or onFailedToUpdateConsentInfo.
      if (mLoadingState == LoadingState.LOAD_CONSENT_UPDATED) mGDPRManager.requestConsentInfoUpdate();
    } else mLoadingState = LoadingState.LOADED;
  }

  /**
   * Subclasses may override this to supply their own analytics.
   */
  protected Analytics getAnalytics() {
    return new AnalyticsImpl(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The menu's settings item opens the support action, not the settings activity.
    if (id == R.id.action_settings) {
      actionSupport(null);
      return true;
    } else if (id == R.id.action_share) {
      actionShare(null);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Java package of the concrete subclass. With getWSPartialPath it names the wallpaper service: a
   * subclass in com.norlano.ui gives com.norlano.ui.service.GLWS.
   */
  protected String getPackagePath() {
    return getClass().getPackage().getName();
  }

  public String getWSPartialPath() {
    return ".service.GLWS";
  }

  /**
   * Resetting mOpenTries makes the next open tap start again with the direct intent.
   */
  public void ShowManualOpenMsg() {
    Toast.makeText(
        this,
        getString(R.string.manual_set_lw) + " " + getString(R.string.app_name) + " " +
            getString(R.string.please_choose_lw_2),
        Toast.LENGTH_LONG)
        .show();
    mOpenTries = 0;
  }

  public void actionOpen(View view) {
    String elem = "from_code";
    // A name such as app:id/actionOpen is cut after "id/" to give actionOpen. A null view throws
    // inside the try, and the label stays from_code.
    try {
      elem = view.getResources().getResourceName(view.getId());
      try {
        if (elem.indexOf("id/") != -1) {
          elem = elem.substring(elem.indexOf("id/") + 3);
        }
      } catch (Exception ignored) {
      }
    } catch (Exception ignored) {
    }
    mAnalytics.logEvent("action_open_preview", elem);
    // The interstitial is prepared on every transition point except TAP_SETTINGS_BUTTON.
    if (mInterstitialTransitionPoint != InterstitialTransitionPoint.TAP_SETTINGS_BUTTON) {
      mAdsHelperInterface.prepareInterstital();
    }
    // When the open tap is a trigger point and a free build has an interstitial ready, the open is
    // deferred. The ad is shown, OPEN is recorded, and onResume later replays actionOpen, which
    // checks the interstitial state again. On paid builds the tap only arms the rate prompt.
    if (mInterstitialTransitionPoint ==
        InterstitialTransitionPoint.TAP_OPEN_AND_SETTINGS_BUTTONS ||
        mInterstitialTransitionPoint == InterstitialTransitionPoint.TAP_OPEN_BUTTON) {
      if (isFreeVersion()) {
        if (mAdsHelperInterface.checkInterstitialState()) {
          mInterstitialTrigerActions = InterstitialTrigerActions.OPEN;
          showInterstitialLoadingDialog();
          mAdsHelperInterface.showInterstitial();
          mAnalytics.logEvent("s_intrsal_oop", "open_button");
          return;
        }
      } else {
        mShowRateDialog = true;
      }
    }
    mTryOtherOpenMethod = false;
    // Cleared before launching the preview. If it is still false when the preview returns,
    // onActivityResult counts the attempt as failed.
    Editor editor = mPrefs.edit();
    editor.putBoolean("pref_previewislaunched", false);
    editor.commit();
    // Try 0 names this app's service in the change-live-wallpaper intent. Try 1 opens the generic
    // chooser with a toast naming the wallpaper to pick.
    if (mOpenTries < 2) {
      try {
        Intent intent = new Intent();
        if (mOpenTries == 0) {
          final ComponentName graffitiWallService =
              new ComponentName(getPackageName(), getPackagePath() + getWSPartialPath());
          intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
          intent.putExtra(
              WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, graffitiWallService);
        } else {
          if (mOpenTries == 0) {
            mOpenTries = 1;
          }
          intent.setAction(
              WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
          Toast.makeText(
              this,
              getString(R.string.please_choose_lw_1) + getString(R.string.app_name) + getString(R.string.please_choose_lw_2),
              Toast.LENGTH_LONG)
              .show();
        }
        startActivityForResult(intent, OPEN_PREVIEW_REQUEST_CODE);
      } catch (Exception e) {
        // If the direct intent cannot start, for example because no activity handles it, this
        // falls back at once to the chooser and counts one try. Once tries are already 1, a
        // failure shows the manual message. A chooser that also fails in this fallback is ignored.
        try {
          if (mOpenTries == 0) {
            mOpenTries = 1;
            Intent intent = new Intent();
            intent.setAction(
                WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            Toast.makeText(
                this,
                getString(R.string.please_choose_lw_1) + " " + getString(R.string.app_name) + " " +
                    getString(R.string.please_choose_lw_2),
                Toast.LENGTH_LONG)
                .show();
            startActivityForResult(intent, OPEN_PREVIEW_REQUEST_CODE);
          } else {
            ShowManualOpenMsg();
          }
        } catch (Exception e2) {
        }
      }
    } else {
      ShowManualOpenMsg();
    }
  }

  /**
   * Replays the extra saved by an earlier startSettingsActivity, so a settings request interrupted
   * by an interstitial keeps its original extra.
   */
  public void actionSettings(View view) {
    String elem = "from_code";
    try {
      elem = view.getResources().getResourceName(view.getId());
      if (elem.indexOf("id/") != -1) {
        elem = elem.substring(elem.indexOf("id/") + 3);
      }
    } catch (Exception ignored) {
    }
    mAnalytics.logEvent("action_settings", elem);
    startSettingsActivity(mLastExtra, mExtraOnFreeVersion);
  }

  public void actionShare(View view) {
    mAnalytics.logScreen("share");
    CommonActions.actionShare(this, R.string.app_name, StoreSettings.CURRENT_STORE);
  }

  public void actionSupport(View view) {
    CommonActions.actionSupport(this, R.string.app_name, StoreSettings.CURRENT_STORE);
  }

  public void actionVisitUs(View view) {
    try {
      Uri uriUrl = Uri.parse("https://www.studio.example/apps");
      Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
      startActivity(launchBrowser);
    } catch (Exception e) {
    }
  }

  public String getPremiumPackageName() {
    return mFlavorConfig.getPremiumPackageName();
  }

  /**
   * Opens the store page of the premium package and adds PromoAppsHelper's tracking trail.
   */
  public void actionPremium(View view) {
    mAnalytics.logEvent("action_premium", "premium");
    StoreSettings.openStore(
        this,
        StoreSettings.CURRENT_STORE,
        getPremiumPackageName(),
        mPromoAppsHelper.getGooglePlayTrackTrail());
  }

  /**
   * Opens the store page for whichever app PromoAppsHelper is currently featuring, and logs that
   * app's name.
   */
  public void actionFeatured(View view) {
    mAnalytics.logEvent("action_featured", mPromoAppsHelper.getCurrentAppName());
    StoreSettings.openStore(
        this,
        StoreSettings.CURRENT_STORE,
        mPromoAppsHelper,
        mPromoAppsHelper.getGooglePlayTrackTrail());
  }

  public String getGooglePlayTrackTrail() {
    return mPromoAppsHelper.getGooglePlayTrackTrail();
  }

  /**
   * Runs when the user comes back from an interstitial. It marks the ad as consumed, replays the
   * recorded action (or, with none, requests the rate prompt), then removes the lock dialog if it
   * is still up. A replayed OPEN or SETTINGS goes back through code that may consider another
   * interstitial.
   */
  void checkInterstitialReturnActions() {
    mIsInterstitialLoaded = false;
    mInterstitialState = InterstitialState.CLOSED;
    if (mInterstitialTrigerActions == InterstitialTrigerActions.OPEN) {
      actionOpen(null);
    } else if (mInterstitialTrigerActions == InterstitialTrigerActions.SETTINGS) {
      actionSettings(null);
    } else if (mInterstitialTrigerActions == InterstitialTrigerActions.SHARE) {
      actionShare(null);
    } else {
      mShowRateDialog = true;
    }
    try {
      if (mDialogFragmentInterstitialLoading != null) {
        mDialogFragmentInterstitialLoading.dismissAllowingStateLoss();
        mDialogFragmentInterstitialLoading = null;
      }
    } catch (Exception e) {
    }
  }

  @Override
  protected void onActivityResult(
      int requestCode, int resultCode, Intent responseIntent) {
    // For example, a plus-one that returns RESULT_OK is logged as plus_one_ok.
    String name = "undefined";
    if (requestCode == PLUS_ONE_REQUEST_CODE) {
      name = "plus_one" + (resultCode == RESULT_OK ? "_ok" : "_cancel");
    } else if (requestCode == OPEN_PREVIEW_REQUEST_CODE) {
      name = "open_preview";
    }
    mAnalytics.logEvent("on_activity_result", name);
    if (requestCode == PLUS_ONE_REQUEST_CODE) {
      if (resultCode == RESULT_OK) {
        if (!mPrefs.getBoolean("plusone_clicked", false)) {
          mPlusOneIsCLicked = true;
        }
        Editor editor = mPrefs.edit();
        editor.putBoolean("plusone_clicked", true);
        editor.commit();
      }
    }
    if (requestCode == OPEN_PREVIEW_REQUEST_CODE) {
      // A preview that never set pref_previewislaunched counts as a failed try, up to two, and
      // onResume retries. For example, tries go from 0 to 1 and the retry uses the chooser; they
      // go from 1 to 2 and the retry shows the manual toast.
      if (!mPrefs.getBoolean("pref_previewislaunched", false)) {
        if (mOpenTries < 2) {
          mOpenTries++;
          mTryOtherOpenMethod = true;
        }
      } else {
        // After a successful preview, the tries reset and the next onResume either checks for an
        // interstitial (free builds whose transition point includes returning from the preview) or
        // offers rating.
        mOpenTries = 0;
        if ((mInterstitialTransitionPoint == InterstitialTransitionPoint.BACK_FROM_PREVIEW ||
            mInterstitialTransitionPoint ==
                InterstitialTransitionPoint.TAP_SETTINGS_AND_BACK_FROM_PREVIEW_BUTTON) &&
            isFreeVersion()) {
          mCheckInterstitial = true;
        } else {
          mShowRateDialog = true;
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, responseIntent);
  }

  /**
   * Polls once per second, up to ten times, until the interstitial loads or the build stops being
   * free. onPostExecute runs on the main thread whatever the outcome, so a timeout of about ten
   * seconds still ends the loading phase.
   */
  private class InterstitalCheckThread extends AsyncTask<Integer, Integer, Integer> {

    @Override
    protected Integer doInBackground(Integer... params) {
      // For example, if the ad loads after 3.2 s, the check after the fourth one-second sleep sees
      // the flag and returns.
      for (int i = 0; i < 10 && !mIsInterstitialLoaded; i++) {
        try {
          Thread.sleep(1000);
        } catch (Exception e) {
        }
        if (mIsInterstitialLoaded) {
          return null;
        }
        if (!isFreeVersion()) {
          return null;
        }
      }
      return null;
    }

    protected void onProgressUpdate(Integer... progress) {

    }

    protected void onPostExecute(Integer result) {
      // Setting the flag even on timeout lets the rest of the screen treat loading as finished.
      mIsInterstitialLoaded = true;
      try {
        mDialogFragmentLoading.dismissAllowingStateLoss();
        mDialogFragmentLoading = null;
      } catch (Exception e) {
      }
      // The install dialog appears here only if the activity is in front. Otherwise
      // launchinstalldialog stays true and the LOADED branch of onResume shows it instead.
      if (mIsInFront && mPrefs.getBoolean("launchinstalldialog", true)) {
        final Editor editor = mPrefs.edit();
        editor.putBoolean("launchinstalldialog", false);
        editor.commit();
        showInstallDialog();
      }
      mLoadingState = LoadingState.LOADED;
    }
  }

  void waitForInterstitialLoad() {
    // A new task is made each time, because an AsyncTask instance can execute only once.
    mInterstitalCheckThread = new InterstitalCheckThread();
    mInterstitalCheckThread.execute(null, null, null);
  }

  void showLoadingDialog(boolean waitForConsent) {
    // The whole body, consent wait included, runs only when no loading dialog exists, so repeated
    // calls in one loading phase do nothing.
    if (mDialogFragmentLoading == null) {
      FragmentManager fm = getSupportFragmentManager();
      try {
        mDialogFragmentLoading = DialogLoading.newInstance(R.string.app_name);
        mDialogFragmentLoading.show(fm, "loadingdialog");
      } catch (Exception e) {
        mDialogFragmentLoading = null;
      }
      if (!waitForConsent) {
        waitForInterstitialLoad();
      } else {
        // Gives the consent update 9000 ms. If no consent callback has moved the state by then,
        // ads load anyway: an unknown region gets non-personalised ads, EU uses the stored choice
        // only if one was collected, and other regions keep the current setting.
        new Handler(Looper.getMainLooper())
            .postDelayed(
                new Runnable() {
                  @Override
                  public void run() {
                    if (mLoadingState == LoadingState.WAITING_CONSENT_UPDATED) {
                      mLoadingState = LoadingState.WAITING_INTERSTITIAL_LOADED;
                      mWaitingForGDPR = false;
                      if (!mPrefs.getString("pref_region", "UNKNOWN").equals("UNKNOWN")) {
                        if (mPrefs.getString("pref_region", "UNKNOWN").equals("EU")) {
                          if (mPrefs.getBoolean("pref_adconsentcollected", false)) {
                            mAdsHelperInterface.setPersonalized(mPrefs.getBoolean("pref_adpersonal",
                                true));
                          } else {
                            mAdsHelperInterface.setPersonalized(false);
                          }
                        }
                      } else {
                        mAdsHelperInterface.setPersonalized(false);
                      }
                      mAdsHelperInterface.requestAds();
                      waitForInterstitialLoad();
                    }
                  }
                },
                9000);
      }
    }
  }

  void showInterstitialLoadingDialog() {
    // Marks the interstitial as shown and puts up a fresh lock dialog in place of any that is
    // still showing.
    mInterstitialState = InterstitialState.SHOWED;
    try {
      if (mDialogFragmentInterstitialLoading != null &&
          mDialogFragmentInterstitialLoading.getDialog() != null &&
          mDialogFragmentInterstitialLoading.getDialog().isShowing()) {
        mDialogFragmentInterstitialLoading.dismissAllowingStateLoss();
      }
    } catch (Exception e) {
    }
    FragmentManager fm = getSupportFragmentManager();
    try {
      mDialogFragmentInterstitialLoading = DialogInterstitialLoading.newInstance(R.string.app_name);
      mDialogFragmentInterstitialLoading.show(fm, "loadinginterstitialdialog");
    } catch (Exception e) {
      mDialogFragmentInterstitialLoading = null;
    }
    // Whatever happens with the ad, the lock dialog is removed after 10000 ms.
    new Handler(Looper.getMainLooper())
        .postDelayed(
            new Runnable() {
              @Override
              public void run() {
                try {
                  if (mDialogFragmentInterstitialLoading != null) {
                    mDialogFragmentInterstitialLoading.dismissAllowingStateLoss();
                    mDialogFragmentInterstitialLoading = null;
                  }
                } catch (Exception e) {
                }
              }
            },
            10000);
    // Tells the next free onResume to run checkInterstitialReturnActions.
    mInterstitialWasOpened = true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Without a billing manager the unlock state stays as it was; otherwise purchases are queried
    // again on every resume.
    boolean unlocked = mFreeVersionUnlocked;
    if (mIabManager != null) {
      mIabManager.setIabListener(this);
      mIabManager.requeryPurchases();
      unlocked = mIabManager.checkPurchaseState();
    }
    isResumed = true;
    // When the unlock state changes, a new unlock hides ads and premium cards and switches
    // featured apps to the full list. The else branch, reached only when an unlock goes from true
    // to false, requests ads and restores the free layout.
    if (mFreeVersionUnlocked != unlocked) {
      if (!mFreeVersionUnlocked && unlocked) {
        try {
          findViewById(R.id.mainAdLayout).setVisibility(View.GONE);
          findViewById(R.id.norlanoAdLayoutContainer).setVisibility(View.GONE);
          findViewById(R.id.adLayoutMargin).setVisibility(View.GONE);
        } catch (Exception e) {
        }
        try {
          findViewById(R.id.actionPremium).setVisibility(View.GONE);
          findViewById(R.id.cardContainerPremium).setVisibility(View.GONE);
        } catch (Exception e) {
        }
        for (int i = 0; i < mIdViewsToRemoveOnFull.length; i++) {
          findViewById(mIdViewsToRemoveOnFull[i]).setVisibility(View.GONE);
        }
        mPromoAppsHelper = new PromoAppsHelper(this, mFeaturedFullApps);
        if (mAppNameKeyTrack != null) {
          mPromoAppsHelper.setAppNameKeyTrack(mAppNameKeyTrack);
        }
      } else {
        mAdsHelperInterface.requestAds();
        try {
          findViewById(R.id.mainAdLayout).setVisibility(View.VISIBLE);
          findViewById(R.id.norlanoAdLayoutContainer).setVisibility(View.GONE);
          findViewById(R.id.adLayoutMargin).setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
        try {
          findViewById(R.id.actionPremium).setVisibility(View.VISIBLE);
          findViewById(R.id.cardContainerPremium).setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
        for (int i = 0; i < mIdViewsToRemoveOnFull.length; i++) {
          findViewById(mIdViewsToRemoveOnFull[i]).setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < mIdViewsToRemoveOnFree.length; i++) {
          findViewById(mIdViewsToRemoveOnFree[i]).setVisibility(View.GONE);
        }
        mPromoAppsHelper =
            new PromoAppsHelper(this, mFeaturedFreeApps);
        if (mAppNameKeyTrack != null) {
          mPromoAppsHelper.setAppNameKeyTrack(mAppNameKeyTrack);
        }
      }
      mFreeVersionUnlocked = unlocked;
    }
    // Removes a loading dialog left over from a loading phase that finished while the activity was
    // away.
    if (mDialogFragmentLoading != null && mLoadingState == LoadingState.LOADED) {
      try {
        mDialogFragmentLoading.dismissAllowingStateLoss();
        mDialogFragmentLoading = null;
      } catch (Exception e) {
      }
    }
    mAnalytics.logLifecycle(this.getClass().getSimpleName(), mInterstitialTransitionPoint.toString());
    boolean isShowingLoadingDialog = false;
    try {
      if (mDialogFragmentInterstitialLoading != null
          && mDialogFragmentInterstitialLoading.getDialog() != null) {
        isShowingLoadingDialog = mDialogFragmentInterstitialLoading.getDialog().isShowing();
      }
    } catch (Exception e) {
    }
    // If an interstitial was shown or its lock dialog is still up, the dialog is removed 2000 ms
    // after the user returns.
    if (mInterstitialState == InterstitialState.SHOWED || isShowingLoadingDialog) {
      new Handler(Looper.getMainLooper())
          .postDelayed(
              new Runnable() {
                @Override
                public void run() {
                  try {
                    if (mDialogFragmentInterstitialLoading != null) {
                      mDialogFragmentInterstitialLoading.dismissAllowingStateLoss();
                      mDialogFragmentInterstitialLoading = null;
                    }
                  } catch (Exception e) {
                  }
                }
              },
              2000);
    }

    // On free builds, a check armed by a successful preview shows an interstitial now with nothing
    // to replay. Failing that, returning from an earlier interstitial replays its recorded action.
    if (isFreeVersion()) {
      if (mCheckInterstitial) {
        mCheckInterstitial = false;
        if (mAdsHelperInterface.checkInterstitialState()) {
          mInterstitialTrigerActions = InterstitialTrigerActions.NOT_TRIGER;
          mInterstitialState = InterstitialState.SHOWED_WITHOUT_LOCK_DIALOG;
          showInterstitialLoadingDialog();
          mAdsHelperInterface.showInterstitial();
          mAnalytics.logEvent("s_intrsal_oar", "on_resume");
        } else {
          mShowRateDialog = true;
        }
      } else if (mInterstitialWasOpened) {
        mInterstitialWasOpened = false;
        checkInterstitialReturnActions();
      }
    }
    // The featured card is refilled on each resume, since PromoAppsHelper may have been rebuilt
    // after an unlock change.
    mIsInFront = true;
    ((ImageView) findViewById(R.id.imageViewFeatured))
        .setImageResource(mPromoAppsHelper.getCurrentAppIconResource());
    ((TextView) findViewById(R.id.textViewFeaturedTitle)).setText(mPromoAppsHelper.getCurrentAppName());
    ((TextView) findViewById(R.id.textViewFeaturedSummary)).setText(mPromoAppsHelper.getCurrentAppSummary());
    System.out.println("rate: onresume " + mLoadingState + " " + mShowRateDialog + " " + mPrefs.getBoolean("nosomore", false));
    // Only the LOAD_ stages start work here. The WAITING_ stages fall through, so resuming during
    // loading does not restart it; LOADED goes on to the install or rate logic.
    if (mLoadingState == LoadingState.LOAD_CONSENT_UPDATED) {
      mLoadingState = LoadingState.WAITING_CONSENT_UPDATED;
      mWaitingForGDPR = true;
      showLoadingDialog(true);
    } else if (mLoadingState == LoadingState.LOAD_INTERSTITIAL) {
      mLoadingState = LoadingState.WAITING_INTERSTITIAL_LOADED;
      if (isFreeVersion()) mAdsHelperInterface.requestAds();
      showLoadingDialog(false);
    } else if (mLoadingState == LoadingState.LOADED) {
      // launchinstalldialog is shared with the check thread, so between the two of them the
      // install dialog appears once.
      if (mPrefs.getBoolean("launchinstalldialog", true)) {
        Editor editor = mPrefs.edit();
        editor.putBoolean("launchinstalldialog", false);
        editor.commit();
        showInstallDialog();
      } else {
        // Rating is offered only when this app's wallpaper is the active live wallpaper
        // (getWallpaperInfo gives null for a static one) or plus-one was just confirmed, and only
        // if the user has not opted out.
        final WallpaperInfo wallpaper =
            WallpaperManager.getInstance(this).getWallpaperInfo();
        if ((wallpaper != null && wallpaper.getPackageName().equals(getPackageName()))
            || mPlusOneIsCLicked) {
          if (!(mPrefs.getBoolean("nosomore", false))) {
            System.out.println("rate: onresume " + DialogRate.waitTimeEnd());
            // Needs a pending request with DialogRate's wait time over, or a fresh plus-one; both
            // flags are cleared when the dialog is shown.
            if ((mShowRateDialog && DialogRate.waitTimeEnd()) || mPlusOneIsCLicked) {
              mShowRateDialog = false;
              mPlusOneIsCLicked = false;
              showRateDialog();
            }
          }
          mPlusOneIsCLicked = false;
        } else {
          // With another wallpaper active, a pending request on free builds collapses the app bar
          // and, after 100 ms, scrolls to the featured app title.
          if (isFreeVersion() && mShowRateDialog) {
            mShowRateDialog = false;
            ((AppBarLayout) findViewById(R.id.appbar)).setExpanded(false);
            new Handler(Looper.getMainLooper())
                .postDelayed(
                    new Runnable() {
                      @Override
                      public void run() {
                        ((NestedScrollView) findViewById(R.id.scrollView))
                            .scrollTo(0, findViewById(R.id.actionTitleFeatured).getTop());
                      }
                    },
                    100);
          }
        }
      }
    }
    if (isFreeVersion()) {
      mAdsHelperInterface.resumeBanner();
    }
    // Runs last, after the state handling, to retry the preview when the last attempt did not
    // launch.
    if (mTryOtherOpenMethod) {
      doOpenClick();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // A review flow launched before this pause moves to LAUNCHED, which the review completion
    // listener reads.
    if (mRateState == RateState.LAUCHING) {
      mRateState = RateState.LAUNCHED;
    }
    isResumed = false;
    mIsInFront = false;
    if (isFreeVersion()) {
      mAdsHelperInterface.pauseBanner();
    }
  }

  @Override
  protected void onDestroy() {
    // Runs when the build is free or has been unlocked by a purchase.
    if (isFreeVersion() || mFreeVersionUnlocked) {
      mAdsHelperInterface.onDestroy();
    }
    try {
      // The billing manager is disposed and nulled; errors are ignored so that super.onDestroy
      // still runs.
      if (mIabManager != null) {
        mIabManager.dispose();
      }
      mIabManager = null;
    } catch (Exception e) {
    }
    super.onDestroy();
  }

  public void onConsentInfoUpdated(
      GDPRBaseManager.ConsentStatusMapped gdprConsentStatus) {

    // Accepts the result while startup is waiting for it or, later, while resumed; a late result
    // also sets mReloadAdsOnFormShow. If the 9 s fallback has already run, a result that arrives
    // while resumed still goes on to request ads and poll again.
    if (mLoadingState == LoadingState.WAITING_CONSENT_UPDATED || isResumed) {
      if (mLoadingState != LoadingState.WAITING_CONSENT_UPDATED) mReloadAdsOnFormShow = true;
      mLoadingState = LoadingState.WAITING_USER_CONSENT_COLLECTED;
      boolean loadWhithoutConsent = false;
      mWaitingForGDPR = false;
      if (mGDPRManager.getConsentStatus() == GDPRBaseManager.ConsentStatusMapped.UNKNOWN) {
        // Consent is only asked for when the request location is in the EEA or unknown.
        if (mGDPRManager.isRequestLocationInEeaOrUnknown()) {
          // Reuses a choice collected earlier unless the GDPR manager version is positive;
          // otherwise the consent form is shown on the main thread.
          if (mPrefs.getBoolean("pref_adconsentcollected", false) &&
              mGDPRManager.getVersion() <= 0) {
            mGDPRManager.setConsentStatus(mPrefs.getBoolean("pref_adpersonal",
                true) ? GDPRBaseManager.ConsentStatusMapped.PERSONALIZED :
                GDPRBaseManager.ConsentStatusMapped.NON_PERSONALIZED);
            loadWhithoutConsent = true;
          } else {
            runOnUiThread(
                new Runnable() {
                  @Override
                  public void run() {
                    mGDPRManager.showConsentForm();
                  }
                });
          }
        } else {
          // Outside the EEA, personalised ads are stored together with a recheck time equal to the
          // current time plus the fixed offset used here.
          final Editor editor = mPrefs.edit();
          editor.putString("pref_region", "NOT_EU");
          editor.putBoolean("pref_adpersonal", true);
          editor.putLong("pref_regionnextchecktime", System.currentTimeMillis() + 432000L);
          editor.commit();
          loadWhithoutConsent = true;
        }
      } else {
        loadWhithoutConsent = true;
      }
      // The ad request is followed by polling, which is started through runOnUiThread so it begins
      // on the main thread even when this callback arrives on another thread.
      if (loadWhithoutConsent) {
        mAdsHelperInterface.setPersonalized(mPrefs.getBoolean("pref_adpersonal", true));
        mAdsHelperInterface.requestAds();
        mLoadingState = LoadingState.WAITING_INTERSTITIAL_LOADED;
        runOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                waitForInterstitialLoad();
              }
            });
      }
    }
  }

  /**
   * Unlike onConsentInfoUpdated, this runs in any state. It uses the stored choice only if consent
   * was collected earlier and falls back to non-personalised ads otherwise.
   */
  public void onFailedToUpdateConsentInfo(String errorDescription) {
    if (mPrefs.getBoolean("pref_adconsentcollected", false)) {
      mAdsHelperInterface.setPersonalized(mPrefs.getBoolean("pref_adpersonal", true));
    } else {
      mAdsHelperInterface.setPersonalized(false);
    }
    mAdsHelperInterface.requestAds();
    mLoadingState = LoadingState.WAITING_INTERSTITIAL_LOADED;
    waitForInterstitialLoad();
  }

  /**
   * Saves region EU, the choice, the collected flag and the recheck time. For example,
   * NON_PERSONALIZED stores pref_adpersonal false, so the next onCreate goes straight to
   * LOAD_INTERSTITIAL.
   */
  public void onConsentForm(GDPRBaseManager.ConsentStatusMapped gdprConsentStatus) {
    mGDPRManager.setConsentStatus(gdprConsentStatus);
    final Editor editor = mPrefs.edit();
    editor.putString("pref_region", "EU");
    editor.putBoolean("pref_adpersonal",
        gdprConsentStatus == GDPRBaseManager.ConsentStatusMapped.PERSONALIZED);
    editor.putBoolean("pref_adconsentcollected", true);
    editor.putLong("pref_regionnextchecktime", System.currentTimeMillis() + 432000L);
    editor.commit();
    mAdsHelperInterface.setPersonalized(gdprConsentStatus ==
        GDPRBaseManager.ConsentStatusMapped.PERSONALIZED);
    mAdsHelperInterface.requestAds();
    mLoadingState = LoadingState.WAITING_INTERSTITIAL_LOADED;
    mReloadAdsOnFormShow = false;
    waitForInterstitialLoad();
  }

  /**
   * A form that fails to load is handled the same way as a failed consent-info update.
   */
  public void onFailedToLoadConsentForm(String errorDescription) {
    onFailedToUpdateConsentInfo(errorDescription);
  }

  @Override
  public Display getCurrentDisplay() {
    return getWindowManager().getDefaultDisplay();
  }

  public void startSettingsActivity() {
    startSettingsActivity(null);
  }

  public void startSettingsActivity(Enum e) {
    startSettingsActivity(e, false);
  }

  /**
   * The request is saved first so that actionSettings can replay it after an interstitial.
   * TAP_SETTINGS_AND_BACK_FROM_PREVIEW_BUTTON triggers the interstitial only while
   * pref_previewislaunched is true.
   */
  public void startSettingsActivity(Enum e, boolean nonFreeVersion) {
    mLastExtra = e;
    mExtraOnFreeVersion = nonFreeVersion;
    if (mInterstitialTransitionPoint ==
        InterstitialTransitionPoint.TAP_OPEN_AND_SETTINGS_BUTTONS ||
        mInterstitialTransitionPoint ==
            InterstitialTransitionPoint.TAP_SETTINGS_BUTTON ||
        (mInterstitialTransitionPoint ==
            InterstitialTransitionPoint.TAP_SETTINGS_AND_BACK_FROM_PREVIEW_BUTTON &&
            mPrefs.getBoolean("pref_previewislaunched", false))) {
      mAdsHelperInterface.prepareInterstital();
      if (isFreeVersion() && mAdsHelperInterface.checkInterstitialState()) {
        showInterstitialLoadingDialog();
        mInterstitialTrigerActions = InterstitialTrigerActions.SETTINGS;
        mAnalytics.logEvent("s_intrsal_os", "settings_button");
        mAdsHelperInterface.showInterstitial();
        return;
      }
    }
    Intent i = new Intent(this, getSettingsClass());
    // The enum's name becomes a boolean extra, so a constant named X is sent as X=true. Free
    // builds send it only when nonFreeVersion is true.
    if (e != null && (!isFreeVersion() || nonFreeVersion)) {
      i.putExtra(e.name(), true);
    }
    mLastExtra = null;
    mExtraOnFreeVersion = false;
    startActivity(i);
  }

  /**
   * If show fails, for example after the activity state has been saved, the field is left null.
   */
  void showInstallDialog() {
    FragmentManager fm = getSupportFragmentManager();
    try {
      mDialogFragmentInstall = DialogInstall.newInstance(R.string.app_name);
      mDialogFragmentInstall.show(fm, "installdialog");
    } catch (Exception e) {
      mDialogFragmentInstall = null;
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  void showRateDialog() {
    System.out.println("rate:showRateDialog");
    // On API 21 and above this asks for in-app review info; on older APIs, or if the request
    // fails, it falls back to showLocalRateDialog.
    if (Build.VERSION.SDK_INT >= 21) {
      final ReviewManager reviewManager = ReviewManagerProvider.create(this);
      Task<ReviewInfo> task = reviewManager.requestReviewFlow();
      task.addOnCompleteListener(
          new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
              if (task.isSuccessful()) {
                // We got the ReviewInfo object
                mRateState = RateState.LAUCHING;
                mRateTimestamp = SystemClock.elapsedRealtime();
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(WelcomeBaseActivity.this, reviewInfo);
                flow
                    .addOnFailureListener(new OnFailureListener() {
                      @Override
                      public void onFailure(Exception e) {
                        mRateState = RateState.WAITING;
                        showLocalRateDialog();
                      }
                    })
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                      @Override
                      public void onComplete(Task<Void> task) {
                        // Without an onPause since launch, a completion within 1000 ms falls back
                        // to the local dialog. With a pause, over 1000 ms counts as shown and
                        // under 1000 ms falls back; for example, paused and done after 4000 ms
                        // shows nothing more. In every case the prompt is then marked as opted out
                        // and the state returns to WAITING.
                        long lapped = SystemClock.elapsedRealtime() - mRateTimestamp;
                        System.out.println("rate:addOnCompleteListener:" + lapped + " " + mRateState);
                        if (mRateState != RateState.LAUNCHED) {
                          if (lapped < 1000) {
                            showLocalRateDialog();
                          }
                        } else {
                          if (lapped > 1000) {
                            doNeverShowClick();
                          } else {
                            showLocalRateDialog();
                          }
                        }
                        doNeverShowClick();
                        mRateState = RateState.WAITING;
                      }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                      @Override
                      public void onFailure(Exception e) {
                        showLocalRateDialog();
                      }
                    });
              } else {
                // There was some problem, continue regardless of the result.
                showLocalRateDialog();
              }
            }
          });
    } else {
      showLocalRateDialog();
    }
  }

  void showLocalRateDialog() {
    System.out.println("rate:showLocalRateDialog");
  }

  /**
   * Affects PromoAppsHelper only if set before onCreate builds it, for example in initUI;
   * otherwise it applies only when onResume rebuilds the helper after an unlock change.
   */
  public void setAppNameKeyTrack(String key) {
    mAppNameKeyTrack = key;
  }

  /**
   * Read by actionOpen, startSettingsActivity and onActivityResult to decide where an interstitial
   * may appear.
   */
  public void setInterstitialTransitionPoint(InterstitialTransitionPoint interstitialTransitionPoint) {
    mInterstitialTransitionPoint = interstitialTransitionPoint;
  }

  @Override
  public void onIabPurchaseOk(String sku) {

  }

  @Override
  public void onIabPurchaseNotOK(IabListener.ResponseCode responseCode) {

  }

  @Override
  public void onIabPreferencesUpdated() {

  }

  @Override
  public void onIabPurchaseNotLaunched() {

  }

  @Override
  public void onIabPromocodeVerified(boolean isVerified) {

  }

  /**
   * Startup stages in rough order: refresh consent, wait for it, wait for the user's form answer,
   * load the interstitial, wait for it, done.
   */
  enum LoadingState {
    LOAD_CONSENT_UPDATED,
    WAITING_CONSENT_UPDATED,
    WAITING_USER_CONSENT_COLLECTED,
    LOAD_INTERSTITIAL,
    WAITING_INTERSTITIAL_LOADED,
    LOADED
  }

  enum InterstitialState {
    WAITING, SHOWED_WITHOUT_LOCK_DIALOG, SHOWED, SHOWED_AND_OPENED, CLOSED
  }

  enum InterstitialTrigerActions {
    NOT_TRIGER, SETTINGS, OPEN, SHARE
  }

  enum RateState {
    WAITING, LAUCHING, LAUNCHED, COMPLETED
  }

  /**
   * Where an interstitial may appear: returning from the preview, the open button, the settings
   * button, both buttons, or settings (while pref_previewislaunched is true) plus returning from
   * the preview.
   */
  public enum InterstitialTransitionPoint {
    BACK_FROM_PREVIEW,
    TAP_OPEN_BUTTON,
    TAP_SETTINGS_BUTTON,
    TAP_OPEN_AND_SETTINGS_BUTTONS,
    TAP_SETTINGS_AND_BACK_FROM_PREVIEW_BUTTON
  }
}
