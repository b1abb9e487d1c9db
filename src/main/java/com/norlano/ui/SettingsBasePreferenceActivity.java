/*
 * Runs a preference activity that loads one preference screen and keeps its rows in line with
 * whether the app is free, unlocked by purchase, or partly unlocked by a rewarded ad. onCreate
 * picks the screen by intent action and lets the subclass set up its tables in initUI. It then
 * sorts rows by their "_locked" and "_rewarded" key suffixes into groups that can be removed and
 * added back. onResume re-reads the purchase state and the reward keys kept in SharedPreferences,
 * then swaps those groups and reapplies summaries. Billing, ads, consent and review callbacks are
 * routed to this same activity through the listener interfaces it implements.
 */
package com.norlano.ui;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.app.UiModeManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.a_2;
import androidx.appcompat.app.c_2;

import c2.b_2;

import com.norlano.ui.ads.AdsActionsInterface;
import com.norlano.ui.ads.AdsHelperInterface;
import com.norlano.ui.billing.IabBaseManager;
import com.norlano.ui.billing.IabListener;
import com.norlano.ui.flavor.FlavorConfigBase;
import com.norlano.ui.gdpr.GDPRBaseManager;
import com.norlano.ui.preferences.AttributesHelper;
import com.norlano.ui.preferences.Buy;
import com.norlano.ui.preferences.Icon;
import com.norlano.ui.preferences.PreferencesGetHelper;
import com.norlano.ui.promo.PromoAppsHelper;
import com.norlano.ui.promo.StoreSettings;
import com.google.android.play.core.review.ReviewInfo;

import d5.e_2;

import java.util.ArrayList;

/**
 * Abstract base for the app's settings screens. Subclasses supply the ads helper and flavor
 * config, and fill mSettingActions, mPreferenceKeysToUpdateArrayList and optionally
 * mPreferenceGroupKeys or mRewardPreference from initUI. Dialog button callbacks, billing results,
 * GDPR consent events and ad events all arrive through the implemented interfaces. They end in the
 * shared methods removePreferences(), updateRewardedPreferences() and checkStateforRewardedKey().
 */
@SuppressWarnings("deprecation")
public abstract class SettingsBasePreferenceActivity extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, DialogRate.ActionsInterface, AdsActionsInterface, GDPRBaseManager.GDPRActionsInterface, IabListener, DialogIabUnlock.ActionsInterface, DialogReward.ActionsInterface, DialogPremium.ActionsInterface {

    /**
     * Title used by the billing failure alerts, and the fallback returned by getResponseCodeTitle
     * for codes without a title of their own.
     */
    final static String BILLING_ERROR_ALERT_TITLE = "Purchase problem";

    /**
     * Backed by a preferences file named after the package, set up in onCreate. Every read and
     * commit in this class goes through this one instance.
     */
    public SharedPreferences mPrefs;
    /**
     * Screen table filled by initUI. Index 0 is the default screen used when the intent action
     * matches no entry, and it is the only screen that gets the About section.
     */
    public SettingAction[] mSettingActions;
    /**
     * Must already be a list when onCreate reaches its end, because two built-in entries (version
     * and ads preferences) are appended to it there.
     */
    public ArrayList<PreferenceKey> mPreferenceKeysToUpdateArrayList;
    public PromoAppsHelper mPromoAppsHelper;
    /**
     * When left null, onCreate finds lockable rows by key suffix. When set, these explicit rules
     * remove rows instead, and the automatic group lists stay empty.
     */
    public PreferenceGroupKeys[] mPreferenceGroupKeys;
    public AdsHelperInterface mAdsHelperInterface;
    /**
     * Starts true so that removePreferences() does nothing until the first onResume has run.
     */
    boolean mIsPaused = true;
    /**
     * Checkbox keys treated as one exclusive group by setBooleanPreference when it is given a
     * group key. The subclass must set it before a grouped reward is unlocked.
     */
    protected String[] mPrefKeysArray;
    protected boolean[] mPrefKeysArrayDefaultValues;
    protected String mBasePrefKey;
    protected String mBaseDefaultValue;
    String mAppNameKeyTrack;

    IabBaseManager mIabManager;
    PreferencesGetHelper mPrefsGetHelper;
    FlavorConfigBase mFlavorConfig;

    /**
     * Each of the three lists holds, first, a category-less group for top-level rows, followed by
     * one group per category that had matching suffixed rows.
     */
    ArrayList<PreferencesGroup> mAutomaticPreferenceGroupsToRemoveOnFreeVersion = new ArrayList<>(10);
    ArrayList<PreferencesGroup> mAutomaticPreferenceGroupsToRemoveOnFullVersion = new ArrayList<>(10);
    ArrayList<PreferencesGroupRewarded> mAutomaticPreferenceGroupsToRemoveOnRewarded = new ArrayList<>(10);
    /**
     * Spinner shown while a rewarded ad loads. It is cleared by dismissLoadingDialog, which also
     * runs on a 10 s timer from doRewardClick.
     */
    DialogFragment mDialogFragmentRewardLoading = null;

    /**
     * Enum of the screen loaded in onCreate. It is compared by identity against each PreferenceKey
     * and PreferenceGroupKeys so that only rules for this screen apply.
     */
    private Enum mCurrentPreferenceScreen;

    /**
     * Set in onCreate from a matching intent extra and consumed once in onResume, where the list
     * scrolls to mAutoScrollIndex after 100 ms.
     */
    public boolean mAutoScroll = false;
    public int mAutoScrollIndex = 0;
    public PromoAppsHelper.AppName[] mFeaturedFreeAppsFirstRow = {};
    public PromoAppsHelper.AppName[] mFeaturedFreeAppsSecondRow = {};

    DialogFragment mDialogFragment;
    DialogFragment mDialogFragmentIABUnlock;
    DialogFragment mDialogFragmentReward;
    DialogFragment mDialogFragmentPremium;

    public b_2 mAnalytics;

    /**
     * Wait in minutes after a reward or a failed reward. It is compared with elapsed milliseconds
     * divided by 60000, so 1f means one minute.
     */
    static float mRewardedWaitTime = 1f;

    GDPRBaseManager mGDPRManager;
    /**
     * Becomes true after either consent callback. Until then a tap on the ads preferences row does
     * nothing.
     */
    boolean mGDPRManagerLoaded = false;

    boolean mFreeVersionUnlocked = false;
    /**
     * Stays true only if a subclass overrides getIabManager without calling the base version. The
     * base version sets it false, and actionPremium then shows the premium-app dialog instead of
     * the in-app unlock dialog.
     */
    boolean mIapBillingVersion = true;


    /**
     * Steps of the store review flow. WAITING while idle, LAUCHING once review info is ready,
     * LAUNCHED when onPause fires during the flow (the review UI took focus), then back to WAITING
     * on completion.
     */
    enum RateState {
        WAITING,
        LAUCHING,
        LAUNCHED,
        COMPLETED
    }

    RateState mRateState = RateState.WAITING;
    /**
     * elapsedRealtime when the review flow was launched. It is used to tell whether the flow
     * finished too quickly to have shown any UI.
     */
    long mRateTimestamp;
    boolean mShowLocalRateDialog = false;
    int mTriesToShowReward = 0;
    /**
     * List position to click once after the next resume, paired with mRewardedOrderKey. -1 means
     * no pending click.
     */
    public int mRewardedOrder = -1;
    public String mRewardedOrderKey = null;
    boolean mUserRewardedEarned = false;
    String mRewardDialogTitleBegin;
    String mRewardDialogTitleEnd;
    /**
     * Static, so the count, timestamp and wait flag are shared by every settings screen in the
     * process and survive moving between them.
     */
    static int mRewardedNumberOnThisSession;
    static long mRewardedTimestamp;
    /**
     * While true, showRewardedUnlockDialog refuses to offer a reward until mRewardedWaitTime
     * minutes have passed since mRewardedTimestamp.
     */
    static boolean mRewardedForzeWait;
    /**
     * Reward rules supplied by the subclass through setRewardPreferences. An empty array makes
     * checkStateforRewardedKey write nothing but its commit.
     */
    RewardPreference[] mRewardPreference = {};
    public String TAG_REWARD = "rewardPreferences";

    /**
     * Converts dip to pixels with the display density. For example, 16 dip on a density-2.0 screen
     * gives 32 px.
     */
    public static float dipToPixels(Context context, float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    /**
     * Static hook that resets the session reward count and forces the wait. The next reward offer
     * is then blocked until mRewardedWaitTime has passed since mRewardedTimestamp.
     */
    public static void rewardWasUsed() {
        mRewardedNumberOnThisSession = 0;
        mRewardedForzeWait = true;
    }

    protected abstract AdsHelperInterface getAdsHelper();

    protected abstract FlavorConfigBase getFlavorConfig();

    /**
     * Called from onCreate before any screen lookup, so it must fill mSettingActions and create
     * mPreferenceKeysToUpdateArrayList.
     */
    public abstract void initUI();
    /**
     * Hook run once the screen's XML is loaded and the ads helper is set, but before intent extras
     * are applied and the About section is built.
     */
    public void initScreen(SettingAction appAction) {}

    /**
     * On a valid code it takes the same path as a real purchase, through onIabPurchaseOk with the
     * manager's last SKU. A toast reports either outcome.
     */
    private void checkLicenseCode(String licenseCode) {
        if (mIabManager.verifyLicenseCode(licenseCode, getPackageName())) {
            Toast toast = Toast.makeText(this, "License code OK", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            onIabPurchaseOk(mIabManager.getLastSKU());
        } else {
            Toast toast = Toast.makeText(this, "License code not valid", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Free only when the flavor is free and no purchase has been seen. For example, a free flavor
     * with mFreeVersionUnlocked set after a purchase returns false and gets full-version rows.
     */
    public boolean isFreeVersion() {
        return mFlavorConfig.isFreeVersion() && !mFreeVersionUnlocked;
    }

    public String getGooglePlayTrackTrail() {
        return mPromoAppsHelper.getGooglePlayTrackTrail();
    }

    /**
     * Chooses between the two upsell dialogs by billing mode. Both dialogs guard against being
     * shown twice through their own fields.
     */
    public void actionPremium(View view) {
        if (!mIapBillingVersion) {
            showPremiumDialog();
        } else {
            showIABUnlockDialog();
        }
    }

    /**
     * Opens the privacy policy in a browser. Any failure to start the activity, such as no app
     * handling VIEW, is ignored.
     */
    public void actionPrivacyPolicy(View view) {
        try {
            Uri uri = Uri.parse("https://www.studio.example/apps/privacy-policy ");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
        }
    }

    /**
     * Share and support both use the store recorded in StoreSettings.CURRENT_STORE during
     * onCreate.
     */
    public void actionShare(View view) {
        CommonActions.actionShare(this, R.string.app_name, StoreSettings.CURRENT_STORE);
    }

    public void actionSupport(View view) {
        CommonActions.actionSupport(this, R.string.app_name, StoreSettings.CURRENT_STORE);
    }

    public void actionVisitUs(View view) {
        try {
            Uri uri = Uri.parse("https://www.studio.example/apps");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
        }
    }

    /**
     * Writes true and ticks the box at once. The key must belong to a CheckBoxPreference on the
     * current screen or the cast fails.
     */
    protected void alwaysSetChecked(String key) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, true);
        ((CheckBoxPreference) findPreference(key)).setChecked(true);
        editor.commit();
    }

    /**
     * Builds the screen in a fixed order. The order is: billing manager, flavor, subclass tables,
     * screen XML, ads and consent, intent extras, About section, lock and reward grouping, promos,
     * ads request, summary bindings, and finally the stored reward unlock. Later steps read the
     * preferences that earlier steps added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aui_pref_main);
        // Preference rows and mPrefs share the file named after the package, so rows on screen and
        // code reads stay in step.
        getPreferenceManager().setSharedPreferencesName(getPackageName());
        mPrefs = getPreferenceManager().getSharedPreferences();
        // Registers this activity as billing listener and hands it the shared preferences before
        // build(), so purchase callbacks reach this instance.
        mIabManager = getIabManager().setActivity(this).setIabListener(this).setSharedPreferences(mPrefs).build();

        mPrefsGetHelper = new PreferencesGetHelper(this, mPrefs);

        mFlavorConfig = getFlavorConfig();
        // Static store choice read later by share, support and every openStore call.
        StoreSettings.CURRENT_STORE = mFlavorConfig.getStore();

        // initUI must run before the screen loop, which reads mSettingActions.
        initUI();

        //find screen to show:
        int screen = -1;
        // Matches the intent action against each screen enum's name. openPreferenceScreen and the
        // row navigation in onPreferenceTreeClick start this class with exactly that action.
        if (getIntent() != null && getIntent().getAction() != null) {
            for (int i = 0; i < mSettingActions.length; i++) {
                if (getIntent().getAction().equals(mSettingActions[i].mPreferenceScreen.name())) {
                    screen = i;
                    addPreferencesFromResource(mSettingActions[i].mPrefXMLResource);
                    mCurrentPreferenceScreen = mSettingActions[i].mPreferenceScreen;
                    break;
                }
            }
        }
        // No action, or an unknown one, falls back to the first screen.
        if (screen == -1) {
            screen = 0;
            addPreferencesFromResource(mSettingActions[0].mPrefXMLResource);
            mCurrentPreferenceScreen = mSettingActions[0].mPreferenceScreen;
        }

        mAdsHelperInterface = getAdsHelper();
        mAdsHelperInterface.setSharedPrefereces(mPrefs);
        // Ad codes are picked by the screen enum's ordinal, so reordering the enum changes which
        // codes a screen uses.
        mAdsHelperInterface.setAdCodesForCurrentScreen(mCurrentPreferenceScreen.ordinal());
        mGDPRManager = mAdsHelperInterface.getGDPRManager(this, this);

        mRewardDialogTitleBegin = getString(R.string.reward_dialog_title_begin);
        mRewardDialogTitleEnd = getString(R.string.reward_dialog_title_end);

        // The chosen screen's SettingAction is passed to the subclass hook.
        initScreen(mSettingActions[screen]);

        //check if there are an intent extras:
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            // Each intent extra is a boolean named after its enum. When several are true, the last
            // one in the array decides the scroll index.
            if (extras != null && mSettingActions[screen].mIntentExtras.length > 0) {
                for (int i = 0; i < mSettingActions[screen].mIntentExtras.length; i++) {
                    if (extras.getBoolean(mSettingActions[screen].mIntentExtras[i].mIntentExtra.name(), false)) {
                        mAutoScrollIndex = mSettingActions[screen].mIntentExtras[i].mAutoScrollIndex;
                        mAutoScroll = true;
                        // A non-negative mClickElement simulates a tap on that list position
                        // straight away, through the screen's onItemClick.
                        if (mSettingActions[screen].mIntentExtras[i].mClickElement >= 0) {
                            getPreferenceScreen().onItemClick(null, null, mSettingActions[screen].mIntentExtras[i].mClickElement, 0);
                        }
                    }
                }
            }
        }

        setupActionBar();

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // Only the main screen gets the About section. Rows from the XML with those keys are
        // removed first, so the rebuilt section always sits at the end of the screen.
        if (screen == 0) {
            Preference preference = preferenceScreen.findPreference("pref_cat_about");
            if (preference != null) {
                PreferenceCategory category = (PreferenceCategory) preference;
                category.removeAll();
                preferenceScreen.removePreference(preference);
            }

            preference = preferenceScreen.findPreference("pref_key_version");
            if (preference != null) {
                preferenceScreen.removePreference(preference);
            }
            preference = preferenceScreen.findPreference("pref_cat_about_separator");
            if (preference != null) {
                preferenceScreen.removePreference(preference);
            }
            preference = preferenceScreen.findPreference("key_pref_about_separator");
            if (preference != null) {
                preferenceScreen.removePreference(preference);
            }

            // EU users of the free version get an ads-preferences entry. Its key comes from a
            // string resource and it opens the consent form once consent info has loaded.
            if (isFreeVersion() && mPrefs.getString("pref_region", "UNKNOWN").equals("EU")) {
                //Add ads preferences separator
                Preference pref = new Preference(this);
                pref.setLayoutResource(R.layout.aui_pref_separator);
                pref.setKey("pref_cat_ads_separator_locked");
                pref.setSelectable(false);
                preferenceScreen.addPreference(pref);

                //Add ads preferences cat
                PreferenceCategory cat = new PreferenceCategory(this);
                cat.setKey("pref_cat_ads_preferences_locked");
                cat.setTitle(R.string.ads_preferences);
                preferenceScreen.addPreference(cat);

                //Add ads preferences button
                pref = new Preference(this);
                pref.setKey(getString(R.string.pref_ads_preferences));
                pref.setTitle(R.string.ads_preferences);
                pref.setWidgetLayoutResource(R.layout.aui_pref_navigation_next);
                cat.addPreference(pref);
            }

            //add About App separator:
            Preference pref = new Preference(this);
            // Separator and privacy-policy rows are plain Preferences. Clicks on them are routed
            // by key in onPreferenceTreeClick.
            pref.setLayoutResource(R.layout.aui_pref_separator);
            pref.setKey("pref_cat_about_separator");
            pref.setSelectable(false);
            preferenceScreen.addPreference(pref);

            //add privacy policy category:
            PreferenceCategory cat = new PreferenceCategory(this);
            cat.setKey("pref_cat_privacy_policy");
            cat.setTitle("Privacy policy");
            preferenceScreen.addPreference(cat);

            //add privacy policy button:
            pref = new Preference(this);
            pref.setKey("privacypolicy");
            pref.setTitle("Privacy policy");
            pref.setWidgetLayoutResource(R.layout.aui_pref_navigation_next);
            cat.addPreference(pref);

            //add About App separator:
            pref = new Preference(this);
            pref.setLayoutResource(R.layout.aui_pref_separator);
            pref.setKey("pref_cat_about_separator");
            pref.setSelectable(false);
            preferenceScreen.addPreference(pref);

            // Subclasses can return false from generateFollowUs to leave out the "visitus"
            // category.
            if (generateFollowUs()) {
                //add About My Apps category:
                cat = new PreferenceCategory(this);
                cat.setKey("pref_cat_about");
                cat.setTitle(R.string.pref_follow);
                preferenceScreen.addPreference(cat);

                //add About My Apps button:
                Preference logo = new Icon(this, R.drawable.logo, false);
                logo.setKey("visitus");
                logo.setTitle(R.string.get_more_great_apps);
                logo.setSummary(R.string.pref_visitus);
                logo.setWidgetLayoutResource(R.layout.aui_pref_navigation_next);
                cat.addPreference(logo);
            }

            //add version pref:
            pref = new Preference(this);
            // Disabled, non-selectable row whose summary is filled by updateSummary through the
            // version PreferenceKey added at the end of onCreate.
            pref.setKey("pref_key_version");
            pref.setLayoutResource(R.layout.aui_pref_version);
            pref.setSelectable(false);
            pref.setEnabled(false);
            preferenceScreen.addPreference(pref);
        }

        //Find locked and rewarded preferences by their key suffixes
        if (mPreferenceGroupKeys == null) {
            // The three category-less groups collect suffixed rows found directly on the screen
            // rather than inside a category.
            PreferencesGroup prefGroupFree = new PreferencesGroup(null);
            mAutomaticPreferenceGroupsToRemoveOnFreeVersion.add(prefGroupFree);

            PreferencesGroup prefGroupFull = new PreferencesGroup(null);
            mAutomaticPreferenceGroupsToRemoveOnFullVersion.add(prefGroupFull);

            PreferencesGroupRewarded prefGroupRewarded = new PreferencesGroupRewarded(null);
            mAutomaticPreferenceGroupsToRemoveOnRewarded.add(prefGroupRewarded);

            // Only the screen's direct children and one level of category are scanned. Deeper
            // nesting is not grouped.
            for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                Preference pref = preferenceScreen.getPreference(i);
                String key = pref.getKey();
                // Plain categories: each child is checked for a "_locked" or "_rewarded" partner
                // of a base row.
                if (key != null && pref instanceof android.preference.PreferenceCategory && !key.endsWith("_locked") && !key.endsWith("_rewarded")) {
                    PreferenceCategory cat = (PreferenceCategory) pref;
                    PreferencesGroup prefGroupFreeInCategory = new PreferencesGroup(cat);
                    PreferencesGroupRewarded prefGroupRewardedInCategory = new PreferencesGroupRewarded(cat);
                    PreferencesGroup prefGroupFullInCategory = new PreferencesGroup(cat);
                    for (int j = 0; j < cat.getPreferenceCount(); j++) {
                        Preference prefInCategory = cat.getPreference(j);
                        String keyInCat = prefInCategory.getKey();
                        if (keyInCat != null && keyInCat.endsWith("_locked")) {
                            // The base key is the text before the last underscore. For example,
                            // "pref_speed_locked" gives "pref_speed" and "pref_speed_rewarded"
                            // gives "pref_speed".
                            int lastIndex = keyInCat.lastIndexOf("_");
                            String keyToFind = keyInCat.substring(0, lastIndex);
                            Preference prefToReplace = findPreference(keyToFind);
                            if (prefToReplace != null) {
                                prefGroupFreeInCategory.mPreferences.add(prefToReplace);
                            }
                            // The locked placeholder is grouped for removal on the full version
                            // even when its base row is missing.
                            prefGroupFullInCategory.mPreferences.add(prefInCategory);
                        } else if (keyInCat != null && keyInCat.endsWith("_rewarded")) {
                            int lastIndex = keyInCat.lastIndexOf("_");
                            String keyToFind = keyInCat.substring(0, lastIndex);
                            Preference prefToReplace = findPreference(keyToFind);
                            if (prefToReplace != null) {
                                prefGroupRewardedInCategory.mPreferences.add(prefToReplace);
                                // The base row and its placeholder are added together, so they
                                // share index j in the two lists. updateRewardedPreferences relies
                                // on this pairing.
                                prefGroupRewardedInCategory.mPreferencesRewarded.add(prefInCategory);
                            }
                        }
                    }
                    // Empty per-category groups are dropped. An empty group with a category would
                    // otherwise be read as "remove the whole category".
                    if (prefGroupFreeInCategory.mPreferences.size() > 0) {
                        mAutomaticPreferenceGroupsToRemoveOnFreeVersion.add(prefGroupFreeInCategory);
                    }
                    if (prefGroupFullInCategory.mPreferences.size() > 0) {
                        mAutomaticPreferenceGroupsToRemoveOnFullVersion.add(prefGroupFullInCategory);
                    }
                    if (prefGroupRewardedInCategory.mPreferences.size() > 0) {
                        mAutomaticPreferenceGroupsToRemoveOnRewarded.add(prefGroupRewardedInCategory);
                    }
                }
                // A top-level row with the "_locked" suffix is handled whether or not it was a
                // category.
                if (key != null && key.endsWith("_locked")) {
                    try {
                        // A locked category stands for a whole unlocked category. Both are stored
                        // as groups with no rows, so removal takes away the whole category.
                        if (pref instanceof PreferenceCategory) {
                            PreferenceCategory cat = (PreferenceCategory) pref;
                            int lastIndex = key.lastIndexOf("_");
                            String keyToFind = key.substring(0, lastIndex);
                            PreferenceCategory unlockedCat = (PreferenceCategory) findPreference(keyToFind);
                            mAutomaticPreferenceGroupsToRemoveOnFreeVersion.add(new PreferencesGroup(unlockedCat));

                            mAutomaticPreferenceGroupsToRemoveOnFullVersion.add(new PreferencesGroup((PreferenceCategory) pref));

                            // Rewarded pairs inside the locked category are collected the same way
                            // as in plain categories.
                            PreferencesGroupRewarded prefGroupRewardedInCategory = new PreferencesGroupRewarded(cat);
                            for (int j = 0; j < cat.getPreferenceCount(); j++) {
                                Preference prefInCategory = cat.getPreference(j);
                                String keyInCat = prefInCategory.getKey();
                                if (keyInCat != null && keyInCat.endsWith("_rewarded")) {
                                    int lastIndexCat = keyInCat.lastIndexOf("_");
                                    String keyToFindCat = keyInCat.substring(0, lastIndexCat);
                                    Preference prefToReplace = findPreference(keyToFindCat);
                                    if (prefToReplace != null) {
                                        prefGroupRewardedInCategory.mPreferences.add(prefToReplace);
                                        prefGroupRewardedInCategory.mPreferencesRewarded.add(prefInCategory);
                                    }
                                }
                            }
                            if (prefGroupRewardedInCategory.mPreferences.size() > 0) {
                                mAutomaticPreferenceGroupsToRemoveOnRewarded.add(prefGroupRewardedInCategory);
                            }
                        } else {
                            // A top-level locked row goes into the category-less groups, alongside
                            // its base row when that exists.
                            int lastIndex = key.lastIndexOf("_");
                            String keyToFind = key.substring(0, lastIndex);
                            Preference prefToReplace = findPreference(keyToFind);
                            if (prefToReplace != null) {
                                prefGroupFree.mPreferences.add(prefToReplace);
                            }
                            prefGroupFull.mPreferences.add(pref);
                        }
                    } catch (Exception e) {
                    }
                }
            }


            // Full version: the locked placeholders are removed. Free version: rewarded base rows
            // are removed first, leaving their placeholders, then every base row that has a locked
            // partner is removed.
            if (isFreeVersion() == false) {
                removePreferences(mAutomaticPreferenceGroupsToRemoveOnFullVersion);
            } else {
                // Raw cast because an ArrayList of PreferencesGroupRewarded is not an ArrayList of
                // PreferencesGroup.
                removePreferences((ArrayList) mAutomaticPreferenceGroupsToRemoveOnRewarded);
                removePreferences(mAutomaticPreferenceGroupsToRemoveOnFreeVersion);
            }
        } else {
            for (int i = 0; i < mPreferenceGroupKeys.length; i++) {
                // A rule applies when its visibility flag differs from the current state. For
                // example, mVisibleOnFreeVersion false with the free version active gives true !=
                // false, so the rule removes its rows.
                if (isFreeVersion() != mPreferenceGroupKeys[i].mVisibleOnFreeVersion && mCurrentPreferenceScreen == mPreferenceGroupKeys[i].mScreenType) {

                    //delete separator if exits
                    if (mPreferenceGroupKeys[i].mPreferenceSeparator != null) {
                        try {
                            Preference pref = findPreference(mPreferenceGroupKeys[i].mPreferenceSeparator);
                            getPreferenceScreen().removePreference(pref);
                        } catch (Exception e) {
                        }
                    }

                    // A missing separator, category or row throws inside these try blocks and is
                    // skipped, so rules may name keys that are absent from this screen.
                    if (mPreferenceGroupKeys[i].mPreferenceCategory != null) {
                        try {
                            //Delete category if exists
                            PreferenceCategory prefCat = (PreferenceCategory) findPreference(mPreferenceGroupKeys[i].mPreferenceCategory);
                            // A key list removes only those rows from the category. A null list
                            // removes the category with all its rows.
                            if (mPreferenceGroupKeys[i].mPreferences != null) {
                                //delete premium preferences:
                                for (int j = 0; j < mPreferenceGroupKeys[i].mPreferences.length; j++) {
                                    try {
                                        Preference pref = prefCat.findPreference(mPreferenceGroupKeys[i].mPreferences[j]);
                                        prefCat.removePreference(pref);
                                    } catch (Exception e) {
                                    }
                                }
                            } else {
                                prefCat.removeAll();
                                getPreferenceScreen().removePreference(prefCat);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        // Free version only: consent info is requested, and the locked promo category, if this
        // screen has one, gets one icon row per app in both lists.
        if (isFreeVersion()) {
            mGDPRManager.requestConsentInfoUpdate();
            PreferenceCategory cat = (PreferenceCategory) findPreference("pref_cat_morelws_locked");
            mPromoAppsHelper = new PromoAppsHelper(this, mFeaturedFreeAppsFirstRow, mFeaturedFreeAppsSecondRow);
            if (mAppNameKeyTrack != null) {
                mPromoAppsHelper.setAppNameKeyTrack(mAppNameKeyTrack);
            }
            if (cat != null) {
                for (int i = 0; i < mPromoAppsHelper.mFirstAppNameList.length; i++) {
                    PromoAppsHelper.AppData appData = mPromoAppsHelper.mFirstAppNameList[i];
                    Preference logo = new Icon(this, appData.resourceIcon);
                    logo.setKey(getString(appData.resourcePrefKey));
                    logo.setWidgetLayoutResource(R.layout.aui_pref_navigation_next);
                    logo.setTitle(appData.resourceName);
                    logo.setSummary(appData.resourceDescription);
                    cat.addPreference(logo);
                }
                for (int i = 0; i < mPromoAppsHelper.mSecondAppNameList.length; i++) {
                    PromoAppsHelper.AppData appData = mPromoAppsHelper.mSecondAppNameList[i];
                    Preference logo = new Icon(this, appData.resourceIcon);
                    logo.setKey(getString(appData.resourcePrefKey));
                    logo.setWidgetLayoutResource(R.layout.aui_pref_navigation_next);
                    logo.setTitle(appData.resourceName);
                    logo.setSummary(appData.resourceDescription);
                    cat.addPreference(logo);
                }
                mPromoAppsHelper.getPreferences();
            }
        } else {
            // The full version hides the main ad layout at once. For the free version that is left
            // to removePreferences().
            LinearLayout mainLayout = findViewById(R.id.mainLayout);
            mainLayout.setVisibility(View.GONE);
        }

        // The purchase check only gates the first ad request here. mFreeVersionUnlocked is updated
        // later by removePreferences() in onResume.
        boolean freeVersionUnlocked = mIabManager.checkPurchaseState();

        LinearLayout bannerLayout = findViewById(R.id.mainAdLayout);
        LinearLayout bannerOtherLayout = findViewById(R.id.norlanoAdLayoutContainer);
        LinearLayout bannerLayoutMargin = findViewById(R.id.adLayoutMargin);
        mAdsHelperInterface.initAds(this, bannerLayout, bannerOtherLayout, bannerLayoutMargin, mPromoAppsHelper);
        // Ads are personalized outside the EU, and inside it only if consent was collected and
        // personal ads were allowed. For example, region "UNKNOWN" gives true regardless of
        // consent.
        mAdsHelperInterface.setPersonalized((mPrefs.getBoolean("pref_adpersonal", true) && mPrefs.getBoolean("pref_adconsentcollected", false)) || !mPrefs.getString("pref_region", "UNKNOWN").equals("EU"));
        if (!freeVersionUnlocked) {
            mAdsHelperInterface.requestAds();
        }

        // Both built-in entries belong to screen 0. The version row is not refreshed on change,
        // while the ads-preferences row is.
        mPreferenceKeysToUpdateArrayList.add(new PreferenceKey(mSettingActions[0].mPreferenceScreen, getString(R.string.pref_key_version), false, false));
        mPreferenceKeysToUpdateArrayList.add(new PreferenceKey(mSettingActions[0].mPreferenceScreen, getString(R.string.pref_ads_preferences), true, false));
        // Preference objects are resolved only for entries on the current screen. Entries for
        // other screens keep a null mPreference.
        for (int i = 0; i < mPreferenceKeysToUpdateArrayList.size(); i++) {
            if (mPreferenceKeysToUpdateArrayList.get(i).mScreenType == mCurrentPreferenceScreen) {
                mPreferenceKeysToUpdateArrayList.get(i).mPreference = findPreference(mPreferenceKeysToUpdateArrayList.get(i).mPreferenceKey);
            }
        }

        //Init analytics
        mAnalytics = getAnalytics();
        // Reapplies the stored reward unlock with nothing to re-lock, so only the swap-in step of
        // updateRewardedPreferences acts.
        updateRewardedPreferences(mPrefs.getString("reward_unlocked_keys", ""), null);
        Log.d("WS", "onCreated end");
    }

    /**
     * On a television UI mode the settings menu is not inflated and the default behaviour is used.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    /**
     * Default analytics instance built with this activity. onResume sends the screen's class name
     * through it.
     */
    protected b_2 getAnalytics() {
        return new c2.a_2(this);
    }

    /**
     * Base billing manager. Calling it marks the activity as non-IAP, which sends actionPremium to
     * the premium-app dialog.
     */
    protected IabBaseManager getIabManager() {
        mIapBillingVersion = false;
        return new IabBaseManager();
    }

    /**
     * The ads helper is destroyed in any free flavor, and in a full flavor only after a purchase
     * was recorded. The billing manager is then disposed and nulled so later callbacks in onResume
     * skip it.
     */
    @Override
    protected void onDestroy() {
        if (isFreeVersion() || mFreeVersionUnlocked) {
            mAdsHelperInterface.onDestroy();
        }
        try {
            if (mIabManager != null) {
                mIabManager.dispose();
            }
            mIabManager = null;
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Hook that controls whether the follow-us category is added to the main screen.
     */
    protected boolean generateFollowUs() {
        return true;
    }

    private void setupActionBar() {
        // Show the Up button in the action bar.
        a_2 actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.r(true);
        }
    }

    public void checkStateforRewardedKey(String key) {
        checkStateforRewardedKey(key, null);
    }

    /**
     * Applies a reward swap to stored values. keyToLock, if given, is reset to its rule's default,
     * and key is switched on. All writes share one editor that is committed at the end.
     */
    public void checkStateforRewardedKey(String key, String keyToLock) {
        SharedPreferences.Editor editor = mPrefs.edit();
        // With no key to lock the counter starts at 1, so the loop stops at the first rule
        // matching key. With one, it stops once both keys have matched, and a single rule matching
        // both also counts twice.
        int keyFound = 0;
        if (keyToLock == null) {
            keyFound++;
        }
        for (int i = 0; i < mRewardPreference.length; i++) {
            if (keyToLock != null && mRewardPreference[i].checkKey(keyToLock)) {
                keyFound++;
                //is the key for locking and is a simple preference so we force to return to default value:
                switch (mRewardPreference[i].getType()) {
                    case BOOLEAN_GROUPED:
                        // A grouped rule is reset only when the new key is outside this rule.
                        // Moving from one member of the same group to another therefore does not
                        // reset the group.
                        if (keyToLock.contains(mRewardPreference[i].getKey()) && !mRewardPreference[i].checkKey(key)) {
                            setGroupToDefault(editor, keyToLock, mRewardPreference[i].getKeyGrouped(), mRewardPreference[i].getKeyGroupedDefaultValue());
                        }
                        break;
                    case BOOLEAN_MULTIPLE:
                        // For a multiple rule that is being left, its default member is switched
                        // back on before the locked key is cleared.
                        if (keyToLock.contains(mRewardPreference[i].getKey()) && !mRewardPreference[i].checkKey(key)) {
                            editor.putBoolean(mRewardPreference[i].getKeyMultipleDefault(), true);
                        }
                        // This default is written whether or not the new key belongs to the same
                        // rule.
                        editor.putBoolean(keyToLock, mRewardPreference[i].getDefaultValueBoolean());
                        break;
                    case BOOLEAN_ALONE:
                        editor.putBoolean(keyToLock, mRewardPreference[i].getDefaultValueBoolean());
                        break;
                    case STRING:
                        editor.putString(keyToLock, mRewardPreference[i].getDefaultValueString());
                        break;
                    case INT:
                        editor.putInt(keyToLock, mRewardPreference[i].getDefaultValueInt());
                        break;
                    case FLOAT:
                        editor.putFloat(keyToLock, mRewardPreference[i].getDefaultValueFloat());
                        break;
                }
            }
            // Unlocks the new key. Grouped booleans also become the selected member of their
            // group, with the other members of mPrefKeysArray unticked.
            if (mRewardPreference[i].checkKey(key)) {
                keyFound++;
                //is the key you want to unlock and is a simple preference so we enable the default value you want to unlock:
                switch (mRewardPreference[i].getType()) {
                    case BOOLEAN_GROUPED:
                        activeBooleanPreference(editor, key, mRewardPreference[i].getKeyGrouped());
                        break;
                    case BOOLEAN_MULTIPLE:
                    case BOOLEAN_ALONE:
                        activeBooleanPreference(editor, key);
                        break;
                    case STRING:
                        // A string rule writes a value only when it was built with an unlocked
                        // default.
                        if (mRewardPreference[i].getUnlockedDefaultValueString() != null) {
                            editor.putString(key, mRewardPreference[i].getUnlockedDefaultValueString());
                        }
                        break;
                }
                // Records the rule's list position so onResume can replay a click on the unlocked
                // row.
                checkClickElement(mRewardPreference[i]);
            }
            if (keyFound == 2) {
                break;
            }
        }
        // refreshCheckGroupPreference commits its own editor earlier, so on any key written by
        // both, the values in this editor win.
        editor.commit();
    }

    /**
     * Rules built without an order (-1) leave any pending click unchanged.
     */
    void checkClickElement(RewardPreference rewardPreference) {
        if (rewardPreference.getOrder() != -1) {
            mRewardedOrder = rewardPreference.getOrder();
            mRewardedOrderKey = rewardPreference.getKey();
        }
    }

    /**
     * Refreshes the summary of every change-tracked entry on the current screen, whatever key
     * changed.
     */
    public void checkPreferenceInstanceOf() {
        for (int i = 0; i < mPreferenceKeysToUpdateArrayList.size(); i++) {
            if (mCurrentPreferenceScreen == mPreferenceKeysToUpdateArrayList.get(i).mScreenType && mPreferenceKeysToUpdateArrayList.get(i).mUpdateOnChange) {
                updateSummary(mPreferenceKeysToUpdateArrayList.get(i));
            }
        }
    }

    /**
     * Runs from onResume, because the reward callback arrives while the ad covers the activity. It
     * re-locks the previously unlocked row, reveals the new one and plays a sound.
     */
    void checkUserRewardedEarned() {
        if (mUserRewardedEarned) {
            mUserRewardedEarned = false;
            updateRewardedPreferences(mPrefs.getString("reward_unlocked_keys", ""), mPrefs.getString("reward_key_to_lock", ""));
            // create returns null when the sound cannot be prepared, and then nothing plays. The
            // player releases itself when playback completes.
            MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.rewarded);
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mediaPlayer.start();
            }
        }
    }

    /**
     * Supplies the window's default display to the ads interface this class implements.
     */
    @Override
    public Display getCurrentDisplay() {
        return getWindowManager().getDefaultDisplay();
    }

    public Enum getCurrentPreferenceScreen() {
        return mCurrentPreferenceScreen;
    }

    /**
     * Opens another screen as a new instance of the same subclass. The enum name becomes the
     * action that onCreate matches.
     */
    protected void openPreferenceScreen(Enum screen) {
        Intent intent = new Intent(this, getClass());
        intent.setAction(screen.name());
        startActivity(intent);
    }

    protected void refreshCheckGroupPreference(String[] checkOnlyOne, String checkedKey, String keyPreferences) {
        refreshCheckGroupPreference(checkOnlyOne, checkedKey, keyPreferences, true);
    }

    /**
     * Makes a set of checkboxes behave like a radio group. Every other key is unticked and stored
     * false, and the chosen key stays true unless its box is unticked and enableSelected is false.
     */
    protected void refreshCheckGroupPreference(String[] checkOnlyOne, String checkedKey, String keyPreferences, boolean enableSelected) {
        SharedPreferences.Editor editor = mPrefs.edit();

        //Desmarcar todas las preferencias
        for (int j = 0; j < checkOnlyOne.length; j++) {
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(checkOnlyOne[j]);
            // A chosen key missing from the screen is stored as true.
            if (checkOnlyOne[j].equals(checkedKey)) {
                boolean state = true;
                if (checkBoxPreference != null) {
                    state = checkBoxPreference.isChecked();
                    // For example, an unticked box with enableSelected true is forced back to
                    // true, and with enableSelected false it stays false.
                    if (!state && !enableSelected) {
                        state = false;
                    } else {
                        state = true;
                    }
                    checkBoxPreference.setChecked(state);
                    Log.d(TAG_REWARD, "Habilitando checkBoxPreference: " + checkOnlyOne[j] + " " + state + " " + checkBoxPreference.getKey());
                }

                editor.putBoolean(checkOnlyOne[j], state);
            } else {
                if (checkBoxPreference != null) {
                    checkBoxPreference.setChecked(false);
                }
                editor.putBoolean(checkOnlyOne[j], false);
                Log.d(TAG_REWARD, "DesHabilitando checkBoxPreference: " + checkOnlyOne[j] + " " + "false");
            }
        }

        //marcar nuevo valor seleccionado
        if (keyPreferences != null) {
            // The group's string preference records which key is selected, so readers need not
            // scan the booleans.
            editor.putString(keyPreferences, checkedKey);
            Log.d(TAG_REWARD, "Habilitando preference grupo: " + keyPreferences + " " + checkedKey);
        }

        editor.commit();
    }

    protected void refreshCheckGroupPreference(String[] checkOnlyOne, String checkedKey, boolean enableSelected) {
        refreshCheckGroupPreference(checkOnlyOne, checkedKey, null, enableSelected);
    }

    /**
     * The default comes from the string resource "<key>_defaultvalue". A missing resource gives
     * identifier 0 and getString throws.
     */
    protected void setSeekbarSummary(String key, boolean withPercent) {
        int stringId = getResources().getIdentifier(key + "_defaultvalue", "string", getPackageName());
        String defaultString = getString(stringId);
        // For example, a stored 40 with withPercent gives the summary "40%".
        String value = String.valueOf(mPrefs.getInt(key, Integer.valueOf(defaultString)));
        if (withPercent) {
            value += "%";
        }
        Preference preference = findPreference(key);
        preference.setSummary(value);
    }

    /**
     * The stored string is read as an index into the entries array. For example, stored "2" shows
     * the third entry.
     */
    protected void setSelectedEntryOnSummary(String key, int stringArrayResources) {
        int stringId = getResources().getIdentifier(key + "_defaultvalue", "string", getPackageName());
        String defaultString = getString(stringId);
        String[] array = AttributesHelper.getArrayResourcesStringValues( this, stringArrayResources);
        int index = Integer.valueOf(mPrefs.getString(key, defaultString));
        Preference preference = findPreference(key);
        String value = array[index];
        // Percent signs are doubled so the entry survives being treated as a format string.
        value = value.replace("%", "%%");
        preference.setSummary(value);
    }

    /**
     * Maps the stored value to its position in the values array and shows the entry at that
     * position.
     */
    protected void setSelectedEntryOnSummary(String key, int stringArrayResources, int stringArrayResourcesValues) {
        int stringId = getResources().getIdentifier(key + "_defaultvalue", "string", getPackageName());
        String defaultString = getString(stringId);
        String[] array = AttributesHelper.getArrayResourcesStringValues( this, stringArrayResources);
        String[] values = AttributesHelper.getArrayResourcesStringValues( this, stringArrayResourcesValues);
        String defaultValue = mPrefs.getString(key, defaultString);
        int index = 0;
        // A stored value that matches nothing shows the first entry, since the index stays 0.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(defaultValue)) {
                index = i;
                break;
            }
        }
        Preference preference = findPreference(key);
        preference.setSummary(array[index]);
    }

    /**
     * Billing gets the result first. Only results it does not handle go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mIabManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Home finishes the activity unless the superclass handled it. The settings item opens
     * support, not a settings screen.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (!super.onMenuItemSelected(featureId, item)) {
                finish();
            }
            return true;
        } else if (itemId == R.id.action_share) {
            actionShare(null);
            return true;
        } else if (itemId == R.id.action_settings) {
            actionSupport(null);
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Brings the rows and ad layouts into line with the current purchase state. It acts only on a
     * change from mFreeVersionUnlocked, so repeated calls are cheap.
     */
    void removePreferences() {
        // Skipped while paused. onResume calls it again after clearing the flag.
        if (mIsPaused) {
            return;
        }
        boolean freeVersionUnlocked = mIabManager.checkPurchaseState();
        Log.d("WS", "removePreferences freeVersionUnlocked:" + freeVersionUnlocked);
        if (freeVersionUnlocked != mFreeVersionUnlocked) {
            mFreeVersionUnlocked = freeVersionUnlocked;
            // Both sets are removed first, then one is added back. Unlocked adds the real rows,
            // and still locked adds the placeholders.
            removePreferences(mAutomaticPreferenceGroupsToRemoveOnFreeVersion);
            removePreferences(mAutomaticPreferenceGroupsToRemoveOnFullVersion);
            LinearLayout mainLayout, bannerLayout, bannerOtherLayout, bannerLayoutMargin;
            mainLayout = findViewById(R.id.mainLayout);
            bannerLayout = findViewById(R.id.mainAdLayout);
            bannerOtherLayout = findViewById(R.id.norlanoAdLayoutContainer);
            bannerLayoutMargin = findViewById(R.id.adLayoutMargin);
            // Unlocking hides every ad layout and pauses the banner.
            if (mFreeVersionUnlocked) {
                addRemovedPreferennces(mAutomaticPreferenceGroupsToRemoveOnFreeVersion);
                mainLayout.setVisibility(View.GONE);
                if (!mIsPaused) {
                    mAdsHelperInterface.pauseBanner();
                }
                bannerLayout.setVisibility(View.GONE);
                bannerOtherLayout.setVisibility(View.GONE);
                bannerLayoutMargin.setVisibility(View.GONE);
            } else {
                // Relocking shows the main and margin layouts and requests ads again.
                addRemovedPreferennces(mAutomaticPreferenceGroupsToRemoveOnFullVersion);
                mainLayout.setVisibility(View.VISIBLE);
                if (!mIsPaused) {
                    mAdsHelperInterface.requestAds();
                    mAdsHelperInterface.resumeBanner();
                }
                bannerLayoutMargin.setVisibility(View.VISIBLE);
            }
            try {
                SharedPreferences.Editor edit = mPrefs.edit();
                // Counts each detected change of purchase state in a stored integer.
                edit.putInt(getString(R.string.key_pref_check_purchase_state), mPrefs.getInt(getString(R.string.key_pref_check_purchase_state), 0) + 1);
                edit.commit();
            } catch (Exception e) {
            }
        }
        Log.d("WS", "removePreferences end freeVersionUnlocked:" + freeVersionUnlocked);
    }

    /**
     * Reverse of removePreferences(ArrayList). Rows go back into their own category or onto the
     * screen, and a group with no rows adds back its whole category. Each failure is skipped
     * alone.
     */
    void addRemovedPreferennces(ArrayList<PreferencesGroup> arrayList) {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        for (int i = 0; i < arrayList.size(); i++) {
            PreferencesGroup prefGroup = arrayList.get(i);
            PreferenceCategory prefCat = prefGroup.mPreferenceCategory;
            // Re-added rows are appended, so their place follows the preference ordering rules,
            // not the original XML position.
            if (prefGroup.mPreferences.size() > 0) {
                for (int j = 0; j < prefGroup.mPreferences.size(); j++) {
                    try {
                        if (prefCat != null) {
                            prefCat.addPreference(prefGroup.mPreferences.get(j));
                        } else {
                            preferenceScreen.addPreference(prefGroup.mPreferences.get(j));
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (prefCat != null) {
                try {
                    preferenceScreen.addPreference(prefCat);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A group with rows removes just those rows. A group with only a category removes the category
     * from the screen. Rows already gone throw and are skipped.
     */
    void removePreferences(ArrayList<PreferencesGroup> arrayList) {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        for (int i = 0; i < arrayList.size(); i++) {
            PreferencesGroup prefGroup = arrayList.get(i);
            PreferenceCategory prefCat = prefGroup.mPreferenceCategory;
            if (prefGroup.mPreferences.size() > 0) {
                for (int j = 0; j < prefGroup.mPreferences.size(); j++) {
                    try {
                        if (prefCat != null) {
                            prefCat.removePreference(prefGroup.mPreferences.get(j));
                        } else {
                            preferenceScreen.removePreference(prefGroup.mPreferences.get(j));
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (prefCat != null) {
                try {
                    preferenceScreen.removePreference(prefCat);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Must be called before onCreate reaches the promo step to affect the PromoAppsHelper built
     * there.
     */
    public void setAppNameKeyTrack(String appName) {
        mAppNameKeyTrack = appName;
    }

    /**
     * Replaces the reward rules consulted by the click, unlock and dialog-title lookups.
     */
    protected void setRewardPreferences(RewardPreference[] rewardPreference) {
        mRewardPreference = rewardPreference;
    }

    protected void setRewardDialogTitleEnd(String dialogTitleEnd) {
        mRewardDialogTitleEnd = dialogTitleEnd;
    }

    //Verifica que al menos una casilla este marcada
    protected void verifyAlmostOneCheckIsActive(String fallbackPref, String[] checkbox, boolean[] checkboxDefaultValue) {
        // Reads each stored value with its own default. If none is true, the fallback key is
        // stored true and its checkbox ticked, so that key must be a CheckBoxPreference on screen.
        boolean oneActive = false;
        for (int i = 0; i < checkbox.length; i++) {
            if (oneActive || mPrefs.getBoolean(checkbox[i], checkboxDefaultValue[i])) {
                oneActive = true;
            }
        }
        if (!oneActive) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(fallbackPref, true);
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(fallbackPref);
            pref.setChecked(true);
            editor.commit();
        }
    }

    /**
     * This version counts only checkboxes present on the current screen, and a missing stored
     * value counts as ticked.
     */
    protected void verifyAlmostOneCheckIsActive(String fallbackPref, String[] checkbox) {
        boolean oneActive = false;
        for (int i = 0; i < checkbox.length; i++) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(checkbox[i]);
            if (pref != null) {
                if (oneActive || mPrefs.getBoolean(checkbox[i], true)) {
                    oneActive = true;
                }
            }
        }
        if (!oneActive) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(fallbackPref, true);
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(fallbackPref);
            pref.setChecked(true);
            editor.commit();
        }
    }

    //Verifica que una sola casilla este activa
    protected void verifyCheckboxGroup(String key, String[] otherCheckbox, boolean enableOne) {

        // The key's default comes from "<key>_defaultvalue". It is also the default used below
        // when reading the other boxes.
        int stringId = getResources().getIdentifier(key + "_defaultvalue", "string", getPackageName());
        String defaultString = getString(stringId);
        boolean isChecked = mPrefs.getBoolean(key, Boolean.valueOf(defaultString));
        // A ticked key unticks every other box in the list that is on screen and returns.
        if (isChecked) {
            SharedPreferences.Editor editor = mPrefs.edit();
            for (int j = 0; j < otherCheckbox.length; j++) {
                if (otherCheckbox[j].equals(key)) {
                    continue;
                }
                CheckBoxPreference pref = (CheckBoxPreference) findPreference(otherCheckbox[j]);
                if (pref != null) {
                    editor.putBoolean(otherCheckbox[j], false);
                    pref.setChecked(false);
                }
            }
            editor.commit();
            return;
        }

        // An unticked key is ticked again only when enableOne is set and no other box is true, so
        // the group never ends up empty.
        if (enableOne) {
            boolean canActive = false;
            for (int j = 0; j < otherCheckbox.length; j++) {
                getResources().getIdentifier(otherCheckbox[j] + "_defaultvalue", "string", getPackageName());
                if (key.equals(otherCheckbox[j])) {
                    continue;
                }
                if (canActive || mPrefs.getBoolean(otherCheckbox[j], Boolean.valueOf(defaultString))) {
                    canActive = true;
                }
            }
            if (!canActive) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean(key, true);
                editor.commit();
                CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
                pref.setChecked(true);
            }
        }
    }

    /**
     * Only writes into the caller's editor. The caller commits.
     */
    void setBooleanPreference(SharedPreferences.Editor editor, String prefKey, boolean value) {
        setBooleanPreference(editor, prefKey, value, null);
    }

    void setBooleanPreference(SharedPreferences.Editor editor, String prefKey, boolean value, String prefGroupKey) {
        // Reads with the opposite of value as default. For true, this writes true when the key is
        // missing or false.
        if (!mPrefs.getBoolean(prefKey, !value)) {
            editor.putBoolean(prefKey, value);
            Log.d(TAG_REWARD, "Habilitando preferencia: " + prefKey + " " + value);
        }
        //Check the checkBoxPreferenceGroup
        if (prefGroupKey != null) {
            // With a group key the write also runs the radio-group refresh over mPrefKeysArray,
            // which commits on its own.
            refreshCheckGroupPreference(mPrefKeysArray, prefKey, prefGroupKey);
        }
    }

    /**
     * Resets a grouped reward: the unlocked member goes off, the group's default member goes on
     * and becomes the group's stored selection. It is committed by the caller.
     */
    void setGroupToDefault(SharedPreferences.Editor editor, String banderPref, String prefGroupKey, String defaultKeyForGroup) {
        editor.putBoolean(banderPref, false);
        editor.putBoolean(defaultKeyForGroup, true);
        editor.putString(prefGroupKey, defaultKeyForGroup);
        Log.d(TAG_REWARD, "desHabilitando preferencia: " + banderPref + " " + false);
        Log.d(TAG_REWARD, "Habilitando preferencia grupo por defecto: " + defaultKeyForGroup + " " + true);
        Log.d(TAG_REWARD, "Habilitando preferencia grupo: " + prefGroupKey + " " + defaultKeyForGroup);
    }

    void activeBooleanPreference(SharedPreferences.Editor editor, String banderPref) {
        setBooleanPreference(editor, banderPref, true, null);
    }

    void activeBooleanPreference(SharedPreferences.Editor editor, String banderPref, String prefGroupKey) {
        setBooleanPreference(editor, banderPref, true, prefGroupKey);
    }

    /**
     * Presents a title and message for billing and reward errors. Billing callbacks reach it
     * through runOnUiThread.
     */
    void showAlert(String title, String message) {
        c_2.a_2 alertDialogBuilder = new c_2.a_2(this);
        alertDialogBuilder.n(title).d(true);
        alertDialogBuilder.g(message);
        alertDialogBuilder.k("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, close
                dialog.cancel();
            }
        });
        c_2 alertDialog = alertDialogBuilder.a();
        alertDialog.show();
    }

    /**
     * A failed reward closes the spinner and, through showRewardError, starts the wait period.
     */
    @Override
    public void onRewardFailed(int errorCode) {
        dismissLoadingDialog();
        showRewardError();
    }

    /**
     * Runs while the ad is in front. It only records state; the rows are swapped in
     * checkUserRewardedEarned on resume.
     */
    @Override
    public void onUserEarnedReward() {
        mUserRewardedEarned = true;
        mRewardedNumberOnThisSession++;
        // Timestamp for the wait period enforced by showRewardedUnlockDialog.
        mRewardedTimestamp = System.currentTimeMillis();

        dismissLoadingDialog();

        // The pending key is the tapped placeholder, and the current unlock becomes the key to
        // lock. One reward unlock is active at a time.
        String prefLocked = mPrefs.getString("reward_key_to_unlock", "");
        String prefUnlocked = mPrefs.getString("reward_unlocked_keys", "");

        mDialogFragmentReward = null;

        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString("reward_key_to_unlock", "");
        // Strips the last suffix. For example, "pref_theme_rewarded" gives "pref_theme". A pending
        // key without an underscore makes lastIndexOf return -1, and substring then throws.
        edit.putString("reward_unlocked_keys", prefLocked.substring(0, prefLocked.lastIndexOf("_")));
        edit.putString("reward_key_to_lock", prefUnlocked);
        edit.commit();

        // Writes the stored values for the swap. The rows themselves change on the next resume.
        checkStateforRewardedKey(prefLocked.substring(0, prefLocked.lastIndexOf("_")), prefUnlocked);
    }


    /**
     * Pausing while the review flow is LAUCHING marks it LAUNCHED, which the completion handler
     * reads as the review UI having appeared.
     */
    @Override
    protected void onPause() {
        if (mRateState == RateState.LAUCHING) {
            mRateState = RateState.LAUNCHED;
        }
        super.onPause();
        mIsPaused = true;
        if (isFreeVersion()) {
            mAdsHelperInterface.pauseBanner();
        }
        // Change callbacks are only live between onResume and onPause.
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Resync after returning from a purchase, an ad, another screen or the review UI. Later steps
     * depend on mIsPaused being cleared first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mIabManager != null) {
            mIabManager.setIabListener(this);
        }
        // Runs before mIsPaused is cleared. It swaps reward rows and plays the reward sound.
        checkUserRewardedEarned();
        mIsPaused = false;
        mAnalytics.b(getClass().getSimpleName(), "noparams");
        if (isFreeVersion()) {
            mAdsHelperInterface.resumeBanner();
            updateRewardedPreferences(mPrefs.getString("reward_unlocked_keys", ""), mPrefs.getString("reward_key_to_lock", ""));
        }
        // Must come after mIsPaused is cleared, or it returns without checking the purchase.
        removePreferences();
        boolean showPromos = true;

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        WallpaperInfo info = wallpaperManager.getWallpaperInfo();
        // The rate prompt and resume counter run only when the active live wallpaper belongs to
        // this package.
        if (info != null && info.getPackageName().equals(this.getPackageName())) {
            // Showing the rate prompt turns off promos for this resume.
            if (DialogRate.showDialogRate() && DialogRate.waitTimeEnd()) {
                boolean showRateUs = !mPrefs.getBoolean("nosomore", false);
                if (showRateUs) {
                    showPromos = false;
                    showRateDialog();
                }
            }
            // Only resumes of the main screen count toward the rate prompt.
            if (mCurrentPreferenceScreen == mSettingActions[0].mPreferenceScreen) {
                DialogRate.incResumeCounter();
            }
        }

        if (isFreeVersion() && mPromoAppsHelper != null) {
            mPromoAppsHelper.addPreferences(showPromos);
        }
        // Registered late so the writes above do not trigger summary refreshes.
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        if (mAutoScroll) {
            mAutoScroll = false;
            // Delayed so the list has been laid out before scrolling.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Scroll to the requested preference
                    getListView().setSelection(mAutoScrollIndex);
                }
            }, 100);
        }

        for (int i = 0; i < mPreferenceKeysToUpdateArrayList.size(); i++) {
            if (mCurrentPreferenceScreen == mPreferenceKeysToUpdateArrayList.get(i).mScreenType) {
                // Entries marked full-version-only are skipped while the free version is active.
                if (mPreferenceKeysToUpdateArrayList.get(i).mUpdateOnlyOnFullVersion == false || (mPreferenceKeysToUpdateArrayList.get(i).mUpdateOnlyOnFullVersion == true && isFreeVersion() == false)) {
                    updateSummary(mPreferenceKeysToUpdateArrayList.get(i));
                }
            }
        }

        // Replays the click on the newly unlocked row 100 ms later. The key at that list position
        // must match the recorded key, so a shifted list does not click the wrong row.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRewardedOrder != -1) {
                    int rewardedOrder = mRewardedOrder;
                    mRewardedOrder = -1;
                    try {
                        PreferenceScreen preferenceScreen = getPreferenceScreen();
                        if (mRewardedOrderKey.equals(((Preference) getListView().getItemAtPosition(rewardedOrder)).getKey())) {
                            preferenceScreen.onItemClick(null, null, rewardedOrder, 0);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }, 100);
    }

    /**
     * Routes taps by key in a fixed priority: reward placeholders, locked rows, ads consent,
     * visit, privacy, screen navigation, the subclass hook and promo apps. The superclass is
     * called afterwards in every case.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference != null && preference.getKey() != null) {
            String prefKey = preference.getKey();
            // The suffix keeps its underscore. For example, "pref_speed_rewarded" gives
            // "_rewarded", and a key without an underscore gives "".
            int index = prefKey.lastIndexOf("_");
            String sufixKey = "";
            if (index != -1) {
                sufixKey = prefKey.substring(index);
            }
            // In the full version, suffixed rows fall through to the later checks instead of
            // opening upsell dialogs.
            if (sufixKey.contains("_rewarded") && isFreeVersion()) {
                showRewardedUnlockDialog(prefKey, preference.getTitle().toString());
            } else if ((prefKey.equalsIgnoreCase("pref_key_locked") || sufixKey.contains(
                    "_free") || sufixKey.contains("_locked")) && isFreeVersion()) {
                actionPremium(null);
            } else if (prefKey.equalsIgnoreCase("pref_ads_preferences")) {
                // Taps before the consent info has loaded do nothing.
                if (mGDPRManagerLoaded) {
                    mGDPRManager.showConsentForm();
                }
            } else if (prefKey.equalsIgnoreCase("visitus")) {
                actionVisitUs(null);
            } else if (prefKey.equalsIgnoreCase("privacypolicy")) {
                actionPrivacyPolicy(null);
            } else if (mPromoAppsHelper == null || mPromoAppsHelper.checkClick(prefKey) == false) {
                // A tap on a key listed as some screen's mPreferenceKey opens that screen. Other
                // keys go to the subclass hook.
                boolean gotoPreference = false;
                for (int i = 0; i < mSettingActions.length; i++) {
                    if (mSettingActions[i].mPreferenceKey != null && prefKey.equals(mSettingActions[i].mPreferenceKey)) {
                        Intent i2 = new Intent(this, getClass());
                        i2.setAction(mSettingActions[i].mPreferenceScreen.name());
                        startActivity(i2);
                        gotoPreference = true;
                        break;
                    }
                }
                if (gotoPreference == false) {
                    //Do following click if don't is in a promo application preferences:
                    onPreferenceTreeClick(prefKey);
                }
            } else {
                // A promo row opens the store page of the promoted app, found by its preference
                // key.
                StoreSettings.openStore(this, StoreSettings.CURRENT_STORE, mPromoAppsHelper.getPackage(StoreSettings.CURRENT_STORE, prefKey), mPromoAppsHelper.getGooglePlayTrackTrail());
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Subclass hook for taps that no built-in route handled.
     */
    public void onPreferenceTreeClick(final String key) {
    }

    /**
     * Refreshes only the matching change-tracked entry on this screen, and only once its
     * Preference was resolved in onCreate.
     */
    @Override
    public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key) {
        for (int i = 0; i < mPreferenceKeysToUpdateArrayList.size(); i++) {
            if (mCurrentPreferenceScreen == mPreferenceKeysToUpdateArrayList.get(i).mScreenType && mPreferenceKeysToUpdateArrayList.get(i).mUpdateOnChange == true && key.equals(mPreferenceKeysToUpdateArrayList.get(i).mPreferenceKey) && mPreferenceKeysToUpdateArrayList.get(i).mPreference != null && mPreferenceKeysToUpdateArrayList.get(i).mPreferenceKey != null) {
                updateSummary(mPreferenceKeysToUpdateArrayList.get(i));
            }
        }
    }

    /**
     * Fills a summary by key. Any failure, such as a null mPreference, leaves the summary
     * unchanged.
     */
    public void updateSummary(PreferenceKey key) {
        Preference preference;
        if (key.mPreferenceKey.equals(getString(R.string.pref_key_version))) {
            try {
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                preference = key.mPreference;
                // For example, versionName "2.1" shows "( v2.1 )".
                preference.setSummary("( v" + versionName + " )");
            } catch (Exception e) {
            }
        } else if (key.mPreferenceKey.equals(getString(R.string.pref_ads_preferences))) {
            // Relevant ads only when consent was collected and personal ads were allowed. A
            // consent manager version above 0 leaves the summary empty.
            String summary = "Showing less relevant Ads";
            try {
                if (mPrefs.getBoolean("pref_adconsentcollected", false) && mPrefs.getBoolean("pref_adpersonal", true)) {
                    summary = "Showing relevant Ads";
                }
                if (mGDPRManager.getVersion() > 0) {
                    summary = "";
                }
                preference = key.mPreference;
                preference.setSummary(summary);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The field blocks a second dialog until doBuyClick or doMaybeBuyLaterClick clears it. The
     * price shown is the string stored under the last SKU.
     */
    void showIABUnlockDialog() {
        if (mDialogFragmentIABUnlock == null) {
            mDialogFragmentIABUnlock = DialogIabUnlock.newInstance(R.string.unlock_version_title, mPrefs.getString(mIabManager.getLastSKU(), ""));
            mDialogFragmentIABUnlock.show(getFragmentManager(), "iabunlockdialog");
        }
    }

    void showPremiumDialog() {
        if (mDialogFragmentPremium == null) {
            mDialogFragmentPremium = DialogPremium.newInstance(R.string.prefs_premium_title);
            mDialogFragmentPremium.show(getFragmentManager(), "premiumdialog");
        }
    }

    @Override
    public void adRewardWasShown() {

        dismissLoadingDialog();
    }

    /**
     * State loss is allowed because this also runs from delayed handlers that may fire after the
     * activity saved its state.
     */
    void dismissLoadingDialog() {
        try {
            if (mDialogFragmentRewardLoading != null) {
                mDialogFragmentRewardLoading.dismissAllowingStateLoss();
                mDialogFragmentRewardLoading = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tries to show the rewarded ad up to three times, 4 s apart: at 0 s, 4 s and 8 s. After that
     * an error is shown and the wait starts.
     */
    void showReward() {
        if (isFinishing() || mIsPaused) {
        } else {
            // The counter is reset to 0 by doRewardClick before the first try.
            mTriesToShowReward++;
            Log.d("TAGReward", "mAdsHelperInterface.showReward()");
            boolean shown = mAdsHelperInterface.showReward();
            // A retry that finds the activity paused or finishing stops retrying.
            if (shown == false && mTriesToShowReward < 3) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showReward();
                    }
                }, 4000);
            } else if (shown == false && mTriesToShowReward >= 3) {
                showRewardError();
            }
        }
        // Leaving while paused also clears the loading spinner.
        if (mIsPaused) {
            dismissLoadingDialog();
        }
    }

    /**
     * The wait starts only if none is running, so repeated errors do not push the timestamp
     * forward.
     */
    void showRewardError() {
        if (mRewardedForzeWait == false) {
            mRewardedForzeWait = true;
            mRewardedTimestamp = System.currentTimeMillis();
        }

        String title = "Rewarded Ad";
        String message = "No reward ads available at this time.\n\n";
        message += "Please try later. \n";
        showAlert(title, message);
    }

    /**
     * Offers a rewarded unlock for a placeholder row. It enforces the wait after a reward or
     * failure, records the pending key, and picks the dialog title from the matching rule.
     */
    void showRewardedUnlockDialog(String prefRewarded, String title) {
        if (mRewardedForzeWait) {
            float rewardedWaitTime = mRewardedWaitTime;
            // Minutes left. For example, with a 1-minute wait and 30 s gone, 1 - 0.5 = 0.5, so the
            // error is shown. After 90 s it is -0.5 and the wait is lifted.
            double rewardedTimeToWait = rewardedWaitTime - (System.currentTimeMillis() - mRewardedTimestamp) / 60000.0F;
            if (rewardedTimeToWait < 0) {
                mRewardedForzeWait = false;
            } else {
                showRewardError();
                return;
            }
        }
        // The field blocks a second dialog until the reward or maybe-later button clears it.
        if (mDialogFragmentReward == null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            // Stored before the dialog so onUserEarnedReward knows which row to unlock.
            editor.putString("reward_key_to_unlock", prefRewarded);
            editor.commit();
            setRewardDialogTitleEnd(getString(R.string.reward_dialog_title_end));
            // The first rule matching the key may override the title ending.
            for (int i = 0; i < mRewardPreference.length; i++) {
                if (mRewardPreference[i].checkKey(prefRewarded)) {
                    String rewardDialogTitleEnd = mRewardPreference[i].mDialogTitleEnd;
                    if (rewardDialogTitleEnd != null) {
                        setRewardDialogTitleEnd(rewardDialogTitleEnd);
                    }
                    break;
                }
            }
            float rewardedWaitTime = mRewardedWaitTime;
            double rewardedTimeToWait = rewardedWaitTime - (System.currentTimeMillis() - mRewardedTimestamp) / 60000.0F;

            // Once a reward has been recorded and less than a minute is left, the session counter
            // resets to 0.
            if (mRewardedTimestamp != 0 && rewardedTimeToWait < 1) {
                mRewardedNumberOnThisSession = 0;
            }

            // The dialog needs a zero session count and no time left. For example, 30 s after a
            // reward the count is 0 but 0.5 minutes remain, so the advisory alert is shown
            // instead.
            if (mRewardedNumberOnThisSession < 1 && !(rewardedTimeToWait > 0)) {
                mDialogFragmentReward = DialogReward.newInstance(mRewardDialogTitleBegin + " '" + title + "' " + mRewardDialogTitleEnd, mRewardedNumberOnThisSession);
                mDialogFragmentReward.show(getFragmentManager(), "rewarddialog");
            } else {
                getString(R.string.try_again_in);
                getString(R.string.minutes);
                showAlert("Rewarded Ad", getString(R.string.reward_dialog_summary_advertence));
            }
        }
    }

    /**
     * Swaps rows inside rewarded groups by pairing index. The row keyed prefOldToLock goes back to
     * its placeholder, and the row keyed prefReward replaces its placeholder.
     */
    void updateRewardedPreferences(String prefReward, String prefOldToLock) {
        PreferencesGroupRewarded prefGroupRewarded = null;
        // Only groups inside a category are swapped. The category-less group is skipped by the
        // null category checks.
        for (int i = 0; i < mAutomaticPreferenceGroupsToRemoveOnRewarded.size(); i++) {
            prefGroupRewarded = mAutomaticPreferenceGroupsToRemoveOnRewarded.get(i);
            PreferenceCategory prefCat = prefGroupRewarded.mPreferenceCategory;
            if (prefGroupRewarded.mPreferences.size() > 0) {
                for (int j = 0; j < prefGroupRewarded.mPreferences.size(); j++) {
                    try {
                        // Passing null as prefOldToLock skips re-locking, as onCreate does.
                        if (prefOldToLock != null && prefCat != null && prefGroupRewarded.mPreferences.get(j).getKey().equals(prefOldToLock)) {
                            prefCat.removePreference(prefGroupRewarded.mPreferences.get(j));
                            prefCat.addPreference(prefGroupRewarded.mPreferencesRewarded.get(j));
                        }
                        // Stored keys are base keys, so they match the base rows in mPreferences
                        // and never the placeholders. An empty string matches no row.
                        if (prefCat != null && prefGroupRewarded.mPreferences.get(j).getKey().equals(prefReward)) {
                            prefCat.addPreference(prefGroupRewarded.mPreferences.get(j));
                            prefCat.removePreference(prefGroupRewarded.mPreferencesRewarded.get(j));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    public void onInterstitialLoaded() {

    }

    @Override
    public void onInterstitialClosed() {

    }

    @Override
    public void onInterstitialOpened() {

    }

    /**
     * Binds a preference key on one screen to a summary refresh. The Preference is resolved in
     * onCreate, and only for the current screen.
     */
    public class PreferenceKey {
        public Enum mScreenType;
        public String mPreferenceKey;
        public Preference mPreference;
        public boolean mUpdateOnChange;
        public boolean mUpdateOnlyOnFullVersion;

        public PreferenceKey(Enum screenType, String prefKey, boolean updateOnChange, boolean updateOnlyInFullVersion) {
            mScreenType = screenType;
            mPreferenceKey = prefKey;
            mUpdateOnChange = updateOnChange;
            mUpdateOnlyOnFullVersion = updateOnlyInFullVersion;
        }
    }

    /**
     * A set of rows in one category, or on the screen when the category is null. No rows with a
     * category means the whole category.
     */
    public class PreferencesGroup {
        ArrayList<Preference> mPreferences = new ArrayList<>(5);
        PreferenceCategory mPreferenceCategory;

        public PreferencesGroup(PreferenceCategory preferenceCategory) {
            mPreferenceCategory = preferenceCategory;
        }
    }

    /**
     * Adds placeholders that pair by index with the base rows in mPreferences.
     */
    public class PreferencesGroupRewarded extends PreferencesGroup {
        ArrayList<Preference> mPreferencesRewarded = new ArrayList<>(5);

        public PreferencesGroupRewarded(PreferenceCategory preferenceCategory) {
            super(preferenceCategory);
        }
    }

    /**
     * Explicit removal rule used instead of suffix scanning. It removes a separator, a whole
     * category, or listed rows inside it, for one screen type.
     */
    public class PreferenceGroupKeys {
        /**
         * Values for mVisibleOnFreeVersion. false removes the rows while the free version is
         * active, true removes them when it is not.
         */
        public static final boolean REMOVE_FROM_FREE_VERSION = false;
        public static final boolean REMOVE_FROM_FULL_VERSION = true;
        Enum mScreenType;
        boolean mVisibleOnFreeVersion;
        String mPreferenceSeparator;
        String mPreferenceCategory;
        String[] mPreferences;

        public PreferenceGroupKeys(Enum screenType, boolean visibleOnFreeVersion, String preferenceSeparator, String preferenceCategory, String[] preferences) {
            mScreenType = screenType;
            mVisibleOnFreeVersion = visibleOnFreeVersion;
            mPreferenceSeparator = preferenceSeparator;
            mPreferenceCategory = preferenceCategory;
            mPreferences = preferences;
        }
    }

    /**
     * Boolean intent extra, named by its enum, that selects a scroll position and optionally a
     * list position to click. A click position of -1 means no click.
     */
    public class SettingIntentExtra {
        public Enum mIntentExtra;
        public int mAutoScrollIndex;
        public int mClickElement;

        public SettingIntentExtra(Enum intentExtra) {
            this(intentExtra, 0, -1);
        }

        public SettingIntentExtra(Enum intentExtra, int autoScrollIndex) {
            this(intentExtra, autoScrollIndex, -1);
        }

        public SettingIntentExtra(Enum intentExtra, int autoScrollIndex, int clickElement) {
            mIntentExtra = intentExtra;
            mAutoScrollIndex = autoScrollIndex;
            mClickElement = clickElement;
        }
    }

    /**
     * One screen: its enum (also the intent action), its XML, its accepted extras, and the key of
     * the row that navigates to it.
     */
    public class SettingAction {
        public Enum mPreferenceScreen;
        public int mPrefXMLResource;
        public SettingIntentExtra[] mIntentExtras;
        public String mPreferenceKey;

        public SettingAction(Enum preferenceScreen, int prefXMLResource, String preferenceKey, SettingIntentExtra[] intentExtras) {
            mPreferenceScreen = preferenceScreen;
            mPrefXMLResource = prefXMLResource;
            mIntentExtras = intentExtras;
            mPreferenceKey = preferenceKey;
        }

        public SettingAction(Enum preferenceScreen, int prefXMLResource, SettingIntentExtra[] intentExtras) {
            this(preferenceScreen, prefXMLResource, null, intentExtras);
        }
    }

    /**
     * Describes how a rewarded preference is unlocked and reset: a typed default, and for booleans
     * either a lone key, a radio-style group, or a multi-select with a default member.
     */
    public class RewardPreference {
        /**
         * Keys containing this text never match a grouped rule, even when they start with its base
         * key.
         */
        String mKeySufixNotIncluded = null;
        String mUnlockedDefaultValueString = null;
        /**
         * List position clicked after unlocking. -1 means no click.
         */
        int mOrder = -1;
        String mDialogTitleEnd = null;
        float mDefaultValueFloat;
        String mKey;
        RewardPreferenceType mRewardPreferenceType;
        int mDefaultValueInt;
        String mDefaultValueString;
        String mKeyGrouped;
        String mKeyGroupedDefaultValue;
        String mKeyMultipleDefault;
        boolean mDefaultValueBoolean;

        public RewardPreference(String key, float defaultValue, int order) {
            mDefaultValueFloat = defaultValue;
            mKey = key;
            mRewardPreferenceType = RewardPreferenceType.FLOAT;
            mOrder = order;
        }

        public RewardPreference(String key, int defaultValue) {
            this(key, defaultValue, -1);
        }

        public RewardPreference(String key, int defaultValue, int order) {
            mKey = key;
            mDefaultValueInt = defaultValue;
            mRewardPreferenceType = RewardPreferenceType.INT;
            mOrder = order;
        }

        public RewardPreference(String key, String defaultValue) {
            this(key, defaultValue, -1);
        }

        public RewardPreference(String key, String defaultValue, int order) {
            mKey = key;
            mDefaultValueString = defaultValue;
            mRewardPreferenceType = RewardPreferenceType.STRING;
            mOrder = order;
        }

        /**
         * Three strings build a grouped rule with no excluded suffix and no title override, not a
         * string rule.
         */
        public RewardPreference(String key, String keyGrouped, String keyGroupedDefaultValue) {
            this(key, keyGrouped, keyGroupedDefaultValue, null, null);
        }

        public RewardPreference(String key, String defaultValue, String unlockedDefaultValue, int order) {
            mKey = key;
            mDefaultValueString = defaultValue;
            mUnlockedDefaultValueString = unlockedDefaultValue;
            mRewardPreferenceType = RewardPreferenceType.STRING;
            mOrder = order;
        }

        /**
         * Grouped rule: its base key is matched as a prefix, the members share the group string
         * key, and the default member is restored on re-lock.
         */
        public RewardPreference(String key, String keyGrouped, String keyGroupedDefaultValue, String keySufixNotIncluded, String dialogTitleEnd) {
            this(key, false);
            mKeyGrouped = keyGrouped;
            mKeyGroupedDefaultValue = keyGroupedDefaultValue;
            mRewardPreferenceType = RewardPreferenceType.BOOLEAN_GROUPED;
            mDialogTitleEnd = dialogTitleEnd;
            mKeySufixNotIncluded = keySufixNotIncluded;
        }

        /**
         * Multiple rule: matched as a prefix. On re-lock the locked key gets false and
         * keyMultipleDefault gets true.
         */
        public RewardPreference(String key, String keyMultipleDefault, boolean multiple) {
            this(key, false);
            mKeyMultipleDefault = keyMultipleDefault;
            mRewardPreferenceType = RewardPreferenceType.BOOLEAN_MULTIPLE;
        }

        /**
         * Lone boolean rule, and the starting point for the grouped and multiple constructors.
         */
        public RewardPreference(String key, boolean defaultValue) {
            mKey = key;
            mDefaultValueBoolean = defaultValue;
            mRewardPreferenceType = RewardPreferenceType.BOOLEAN_ALONE;
        }

        boolean checkKey(String key) {
            //grouped and multiple preferences match every key that starts with the base key
            if (mRewardPreferenceType != RewardPreferenceType.BOOLEAN_GROUPED && mRewardPreferenceType != RewardPreferenceType.BOOLEAN_MULTIPLE) {
                return mKey.equals(key);
            }
            // For example, base "pref_color_" with excluded "_custom" matches "pref_color_red" but
            // not "pref_color_custom".
            if (mKeySufixNotIncluded != null && key.contains(mKeySufixNotIncluded)) {
                return false;
            }
            // Prefix match, so any key starting with the base key counts, including the base key
            // itself.
            return key.startsWith(mKey);
        }

        Boolean getDefaultValueBoolean() {
            return mDefaultValueBoolean;
        }

        public float getDefaultValueFloat() {
            return mDefaultValueFloat;
        }

        public int getDefaultValueInt() {
            return mDefaultValueInt;
        }

        String getDefaultValueString() {
            return mDefaultValueString;
        }

        String getKey() {
            return mKey;
        }

        String getKeyGrouped() {
            return mKeyGrouped;
        }

        String getKeyGroupedDefaultValue() {
            return mKeyGroupedDefaultValue;
        }

        String getKeyMultipleDefault() {
            return mKeyMultipleDefault;
        }

        public int getOrder() {
            return mOrder;
        }

        RewardPreferenceType getType() {
            return mRewardPreferenceType;
        }

        String getUnlockedDefaultValueString() {
            return mUnlockedDefaultValueString;
        }
    }

    /**
     * Chooses which default and which reset or unlock branch checkStateforRewardedKey uses.
     */
    public enum RewardPreferenceType {
        INT,
        FLOAT,
        STRING,
        BOOLEAN_ALONE,
        BOOLEAN_GROUPED,
        BOOLEAN_MULTIPLE
    }

    /**
     * Billing updates can arrive off the UI thread, so the row changes are posted. Each SKU's Buy
     * row gets the price stored under that SKU, then the purchase state is rechecked.
     */
    @Override
    public void onIabPreferencesUpdated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //check to update prices and button on keys preferences
                if (!isFinishing()) {
                    String[] skuArray = mIabManager.getSKUArray();
                    for (int i = 0; i < skuArray.length; i++) {
                        try {
                            // Rows follow the key pattern "key_unlock_<sku>_locked". A row that is
                            // not a Buy throws and is skipped.
                            Preference pref = findPreference("key_unlock_" + skuArray[i] + "_locked");
                            if (pref != null) {
                                Buy lockedPreference = (Buy) pref;
                                lockedPreference.setPrice(mPrefs.getString(skuArray[i], ""));
                            }
                        } catch (Exception e) {
                        }
                    }
                    removePreferences();
                }
            }
        });
    }

    /**
     * A valid promo code goes through the same refresh as a billing update, which ends in
     * removePreferences().
     */
    @Override
    public void onIabPromocodeVerified(boolean valid) {
        if (valid == true) {
            Toast toast = Toast.makeText(this, getResources().getString(R.string.promocode_verification_ok), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
            onIabPreferencesUpdated();
        } else {
            Toast toast = Toast.makeText(this, getResources().getString(R.string.promocode_verification_negative), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Last shown billing error and its time, used to suppress repeats.
     */
    long mLastShowAlertTimestamp = 0;
    ResponseCode mLastResponseCode;

    /**
     * Alerts about a failed purchase on the UI thread. The same code within 10 s is shown once;
     * for example, two USER_CANCELED results 3 s apart produce one alert.
     */
    @Override
    public void onIabPurchaseNotOK(final ResponseCode responseCode) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    long currentTime = System.currentTimeMillis();
                    long elapsedSinceLastAlert = currentTime - mLastShowAlertTimestamp;
                    if (elapsedSinceLastAlert < 10000 && mLastResponseCode == responseCode) {
                        return;
                    }
                    mLastShowAlertTimestamp = currentTime;
                    mLastResponseCode = responseCode;
                    String response = getResponseCodeMessage(mLastResponseCode);
                    showAlert(BILLING_ERROR_ALERT_TITLE, response);
                }
            }
        });
    }


    /**
     * A purchase that never started is reported as a general error.
     */
    @Override
    public void onIabPurchaseNotLaunched() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    showAlert(BILLING_ERROR_ALERT_TITLE, getResponseCodeMessage(ResponseCode.GENERAL_ERROR));
                }
            }
        });

    }

    /**
     * Message per billing code. null, GENERAL_ERROR and unlisted codes get the generic retry text.
     */
    String getResponseCodeMessage(ResponseCode responseCode) {
        String message = "Your purchase could not be completed. Please,try again later.";
        if (responseCode == null) {
            return message;
        }
        switch (responseCode) {
            case GENERAL_ERROR:
                break;
            case OK:
                message = "Thank you! Premium features are unlocked now!";
                break;
            case USER_CANCELED:
                message = "Enjoy all free features and if you like it get premium later!";
                break;
            case PENDING:
                message = "Your purchase is pending, please check your email to verify there is not a problem or wait a few minutes and try again.";
                break;
            case BILLING_SERVICE_NOT_READY:
                message = "Pruchase service is not ready. Please, try again later.";
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * Title per billing code. Codes without their own title keep the billing error title.
     */
    String getResponseCodeTitle(ResponseCode responseCode) {
        String title = BILLING_ERROR_ALERT_TITLE;
        if (responseCode == null) {
            return title;
        }
        switch (responseCode) {
            case GENERAL_ERROR:
                break;
            case OK:
                title = "Purchase OK";
                break;
            case USER_CANCELED:
                title = "Purchase canceled";
                break;
            case PENDING:
                break;
            case BILLING_SERVICE_NOT_READY:
                break;
            default:
                break;
        }
        return title;
    }

    /**
     * Posted to the UI thread. The subclass hook writes purchase values before the rows are
     * swapped and again 500 ms later. The first call runs even while finishing.
     */
    @Override
    public void onIabPurchaseOk(final String sku) {
        Log.d("IabManager", "onIabPurchaseOk:" + sku);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("IabManager", "setPreferenceValuesForPurchase isFinishing:" + isFinishing());
                setPreferenceValuesForPurchase(sku);
                if (!isFinishing()) {
                    Log.d("IabManager", "removePreferences");
                    removePreferences();
                    showAlert("Purchase Verified!", "Thank you for your support!");
                }
                // The second call repeats the writes after the swap done by removePreferences().
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setPreferenceValuesForPurchase(sku);
                    }
                }, 500);
            }
        });
    }

    public String getPremiumPackageName() {
        return mFlavorConfig.getPremiumPackageName();
    }

    /**
     * Subclass hook for writing values tied to a purchased SKU. Here it does nothing.
     */
    public void setPreferenceValuesForPurchase(String key) {
    }

    /**
     * Success and failure both mark consent as loaded, so the consent form can be opened either
     * way.
     */
    @Override
    public void onConsentInfoUpdated(GDPRBaseManager.ConsentStatusMapped consentStatusMapped) {
        mGDPRManagerLoaded = true;
    }

    @Override
    public void onFailedToUpdateConsentInfo(String errorDescription) {
        mGDPRManagerLoaded = true;
    }

    @Override
    public void onFailedToLoadConsentForm(String errorDescription) {
        onFailedToUpdateConsentInfo(errorDescription);
    }

    /**
     * Stores the form's answer: region EU, the personal flag, consent collected, and the next
     * region check one day later (86,400,000 ms).
     */
    @Override
    public void onConsentForm(GDPRBaseManager.ConsentStatusMapped formStatus) {
        mGDPRManager.setConsentStatus(formStatus);
        // Personalization as it stood before the form, compared below to decide whether ads must
        // be reloaded.
        boolean oldPersonal = mPrefs.getBoolean("pref_adpersonal", true) && mPrefs.getBoolean("pref_adconsentcollected", false);
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putString("pref_region", "EU");
        edit.putBoolean("pref_adpersonal", formStatus == GDPRBaseManager.ConsentStatusMapped.PERSONALIZED);
        edit.putBoolean("pref_adconsentcollected", true);
        edit.putLong("pref_regionnextchecktime", System.currentTimeMillis() + 1000 * 60 * 60 * 24l);
        edit.putBoolean(getResources().getString(R.string.pref_ads_preferences), formStatus == GDPRBaseManager.ConsentStatusMapped.PERSONALIZED);
        edit.commit();

        mAdsHelperInterface.setPersonalized(formStatus == GDPRBaseManager.ConsentStatusMapped.PERSONALIZED);
        boolean personal = mPrefs.getBoolean("pref_adpersonal", true);
        // Ads are requested again when the consent manager reports a version above 0 or the
        // personal flag changed.
        if (mGDPRManager.getVersion() > 0 || oldPersonal != personal) {
            mAdsHelperInterface.requestAds();
        }
    }

    /**
     * Replaces any showing spinner with a new one, sets a 10 s safety dismiss, clears the reward
     * dialog field and starts the three-try show loop.
     */
    @Override
    public void doRewardClick() {

        try {
            if (mDialogFragmentRewardLoading != null && mDialogFragmentRewardLoading.getDialog() != null) {
                if (mDialogFragmentRewardLoading.getDialog().isShowing()) {
                    mDialogFragmentRewardLoading.dismissAllowingStateLoss();
                }
            }
        } catch (Exception e) {
        }
        try {
            // If the spinner cannot be shown, for example after state was saved, the field is
            // cleared and the ad is still tried.
            mDialogFragmentRewardLoading = DialogFragmentLoading.newInstance(R.string.app_name);
            mDialogFragmentRewardLoading.show(getFragmentManager(), "loadingrewarddialog");
        } catch (Exception e) {
            mDialogFragmentRewardLoading = null;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        }, 10000);

        mDialogFragmentReward = null;
        mTriesToShowReward = 0;
        showReward();
    }

    @Override
    public void doMaybeRewardLaterClick() {

        mDialogFragmentReward = null;
    }


    /**
     * Starts buying the last SKU. Success comes back through onIabPurchaseOk.
     */
    @Override
    public void doBuyClick() {
        mIabManager.purchaseItem(mIabManager.getLastSKU());
        mDialogFragmentIABUnlock = null;
    }

    @Override
    public void doMaybeBuyLaterClick() {
        mDialogFragmentIABUnlock = null;
    }

    /**
     * Opens the premium app's store page. mPromoAppsHelper is created only when the free version
     * is active, so this button relies on that.
     */
    @Override
    public void doPremiumClick() {

        StoreSettings.openStore(this, StoreSettings.CURRENT_STORE, getPremiumPackageName(), mPromoAppsHelper.getGooglePlayTrackTrail());
        mDialogFragmentPremium = null;
    }

    @Override
    public void doPremiumMaybeLaterClick() {

        mDialogFragmentPremium = null;
    }

    /**
     * Fallback when the store review flow fails or ends too quickly. Here it does nothing.
     */
    void showLocalRateDialog() {

    }

    /**
     * Runs the store review flow on Lollipop and later. Older versions go straight to the local
     * fallback. Timing and RateState decide whether the fallback is also shown.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void showRateDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final a5.b_2 reviewManager = com.google.android.play.core.review.a_2.a(this);
            reviewManager.b().a(new d5.a_2<ReviewInfo>() {
                @Override
                public void onComplete(e_2<ReviewInfo> task) {
                    if (task.h()) {
                        mRateState = RateState.LAUCHING;

                        //Show UI
                        mRateTimestamp = SystemClock.elapsedRealtime();
                        // The state is LAUCHING from here. An onPause before completion turns it
                        // LAUNCHED.
                        ReviewInfo reviewInfo = task.f();
                        e_2<Void> flow;
                        flow = reviewManager.a(SettingsBasePreferenceActivity.this, reviewInfo);
                        flow.b(new d5.b_2() {
                            @Override
                            public void onFailure(Exception exception) {
                                // A failed launch returns to WAITING and uses the local fallback.
                                mRateState = RateState.WAITING;
                                showLocalRateDialog();
                            }
                        }).a(new d5.a_2<Void>() {
                            @Override
                            public void onComplete(e_2<Void> task) {
                                // Milliseconds since launch. For example, if the flow completes
                                // after 400 ms without a pause, the fallback is shown.
                                long currentTimestamp = SystemClock.elapsedRealtime();
                                long deltaTime = currentTimestamp - mRateTimestamp;
                                if (mRateState != RateState.LAUNCHED) {
                                    if (deltaTime < 1000) {
                                        showLocalRateDialog();
                                    }
                                } else {
                                    if (deltaTime > 1000) {
                                        doNeverShowClick();
                                    } else {
                                        showLocalRateDialog();
                                    }
                                }
                                // Whatever the branch, completion stores "nosomore" so the prompt
                                // is not offered again, then resets the state.
                                doNeverShowClick();
                                mRateState = RateState.WAITING;
                            }
                        }).b(new d5.b_2() {
                            @Override
                            public void onFailure(Exception exception) {
                                showLocalRateDialog();
                            }
                        });


                    } else {
                        showLocalRateDialog();
                    }
                }
            });
        } else {
            showLocalRateDialog();
        }
    }

    /**
     * Rating through the store also turns off future prompts.
     */
    @Override
    public void doRateClick() {
        doNeverShowClick();
        StoreSettings.openStore(this, StoreSettings.CURRENT_STORE, getPackageName());
        mDialogFragment = null;
    }

    /**
     * Sets "nosomore", which onResume checks before offering the rate prompt.
     */
    @Override
    public void doNeverShowClick() {
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean("nosomore", true);
        edit.commit();
        mDialogFragment = null;
    }

    @Override
    public void doMaybeClick() {
        mDialogFragment = null;
    }

}
