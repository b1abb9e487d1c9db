/*
 * Runs the wallpaper's settings activity. The intent action picks which preference XML to load:
 * the main settings page, the camera scenes page, the colors page or the advanced page. The
 * package name decides whether the build is the free one. That flag drives which categories are
 * pruned, whether ads and promo entries appear, and which clicks are allowed. The shared state is
 * mPrefs, which is bound to a preferences file named after the package, together with mAutoScroll
 * and mAutoScrollIndex. onCreate and onResume set the scroll pair and the end of onResume consumes
 * it. onResume registers the change listener and onPause unregisters it.
 */
package com.norlano.lw.xmastree;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.norlano.lw.xmastree.lite.R;
import com.norlano.lw.xmastree.wallpaper.ScenePreset;
import com.norlano.ui.AppCompatPreferenceActivity;
import com.norlano.ui.DialogRate;
import com.norlano.ui.DialogRate.ActionsInterface;
import com.norlano.ui.PromoAppsHelper;
import com.norlano.ui.PromoAppsHelper.AppName;
import com.norlano.ui.preferences.AttributesHelper;
import com.norlano.ui.preferences.ScreenImageSelected;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Settings extends AppCompatPreferenceActivity implements
        OnSharedPreferenceChangeListener, ActionsInterface {

    /**
     * Intent actions that this activity sends to itself to open a sub-page. onCreate matches them
     * to choose the preference XML.
     */
    static final String SCREEN_ACTION_ADVANCED = "SCREEN_ACTION_ADVANCED";
    static final String SCREEN_ACTION_CAMERA_SCENES = "SCREEN_ACTION_CAMERA_SCENES";
    static final String SCREEN_ACTION_SCENE_COLORS = "SCREEN_ACTION_SCENE_COLORS";

    public static final int PREF_DEFAULT_COLOR = 0;
    /**
     * Offset added to a color preference's order to get the scroll index. Index 0 adds 0 and every
     * other index adds 3. For example, a color at index 2 with order 7 scrolls to row 10.
     */
    public static final int[] orderPrefColors = new int[] { PREF_DEFAULT_COLOR, 3, 3, 3, 3, 3, 3, 3, 3, 3 };

    /**
     * Overwritten in onCreate from the package name. Every ad, promo and lock decision reads this
     * flag.
     */
    private boolean mFreeVersion = true;
    private AdView adView;

    SharedPreferences mPrefs;

    ShareActionProvider mShareActionProvider; // ActionBar

    /**
     * Records which preference XML was loaded. onCreate uses it for pruning and onResume uses it
     * for summaries, color syncing and the rate counter.
     */
    SettingsPage mCurrentPreferenceScreen = SettingsPage.MAIN;

    /**
     * Keys of the color-set checkboxes, loaded from an array resource in onCreate. Index
     * PREF_DEFAULT_COLOR is the one treated as on when nothing is stored.
     */
    String[] mKeysPrefColors;

    /**
     * Set when the page should scroll to a row. onResume clears it once it has posted the scroll,
     * so each request scrolls once.
     */
    boolean mAutoScroll = false;
    int mAutoScrollIndex = PREF_DEFAULT_COLOR;

    /**
     * The three camera modes, kept mutually exclusive by onPreferenceTreeClick.
     */
    String[] mKeysPrefCamera = new String[] { "key_pref_automotion",
            "key_pref_manualcamera", "key_pref_hologram" };
    boolean[] mKeysPrefCameraDefaultValues = new boolean[] { true, false,
            false };

    PromoAppsHelper mPromoAppsHelper;

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Opens the store page of the paid build. It strips ".lite" from this package name, so
     * "com.norlano.lw.xmastree.lite" becomes "com.norlano.lw.xmastree".
     */
    public void actionPremium(View v) {
        StoreConfig.openStore(this, StoreConfig.store, getPackageName()
                .replace(".lite", ""));
    }

    /**
     * Shares a plain-text link made of the current store's URL prefix followed by this package
     * name. Any failure, such as no app handling the chooser, is swallowed.
     */
    public void actionShare(View v) {

        try {
            String APP_URL = StoreConfig.getCurrentServiceURL(StoreConfig.store);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, APP_URL + getPackageName());
            startActivity(Intent.createChooser(intent, getResources()
                    .getString(R.string.msg_share_choose)));
        } catch (Exception e) {
        } // ignore
    }

    public void actionSupport(View v) {

        // The store key is appended to the subject, so support mail shows which store build sent
        // it.
        String query = StoreConfig.getStoreKey(StoreConfig.store);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("plain/text");
        String icse = "Apps Support - Wallpaper Team <support@wallpaper.example>";
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{icse});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + query + " support");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "\n");


        try {

            // prefer a Gmail client when one is installed
            PackageManager pm = getPackageManager();
            // Looks for a mail app whose package ends in ".gm" or whose activity name contains
            // "gmail". If several match, the last one wins. Pinning the intent to that package
            // limits the chooser to it.
            List<ResolveInfo> list = pm.queryIntentActivities(sendIntent, 0);
            ResolveInfo best = null;
            for (ResolveInfo info : list)
                if (info.activityInfo.packageName.endsWith(".gm")
                        || info.activityInfo.name.toLowerCase().contains("gmail"))
                    best = info;
            if (best != null)
                sendIntent.setPackage(best.activityInfo.packageName);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.instr_sendsupport)));

        } catch (Exception e) {

            try {

                // Fallback after a failure: a fresh intent with the same fields but no package
                // restriction, so any app that handles the send can take it.
                Intent sendIntent2 = new Intent(Intent.ACTION_SEND);
                sendIntent2.setType("plain/text");
                sendIntent2.putExtra(Intent.EXTRA_EMAIL, new String[]{icse});
                sendIntent2.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + query + " support");
                sendIntent2.putExtra(Intent.EXTRA_TEXT, "\n");

                startActivity(Intent.createChooser(sendIntent2, getString(R.string.instr_sendsupport)));

            } catch (Exception ee) {
            }
        }

    }

    public void actionVisitUs(View v) {
        try {
            Uri uri = Uri.parse("http://www.wallpaper.example/apps");
            Intent visitusIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(visitusIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Rate-dialog callbacks. Each one clears mDialogFragment so showRateDialog can build a new
     * dialog later.
     */
    @Override
    public void doMaybeClick() {
        mDialogFragment = null;
    }

    @Override
    public void doNeverShowClick() {
        // The "nosomore" flag makes onResume stop offering the rate dialog.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("nosomore", true);
        editor.commit();

        mDialogFragment = null;
    }

    @Override
    public void doRateClick() {
        // Rating also sets the never-show flag first, so a user who went to rate is not asked
        // again.
        doNeverShowClick();

        StoreConfig.openStore(this, StoreConfig.store, getPackageName());

        mDialogFragment = null;
    }

    /**
     * Returns null if building the request throws. The caller's try block then absorbs whatever
     * loadAd does with it.
     */
    protected AdRequest getNewAdRequest() {

        AdRequest adRequest = null;
        try {

            adRequest = new AdRequest.Builder().build();

        } catch (Exception e) {
        }

        return adRequest;
    }

    @SuppressWarnings({"deprecation"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aui_pref_main);

        mKeysPrefColors = AttributesHelper.getArrayResourcesStringValues(
                this, R.array.resources_colors_keys);

        // The file name must be set before getSharedPreferences and before any
        // addPreferencesFromResource. That way mPrefs and the inflated preferences both use the
        // file named after the package.
        getPreferenceManager().setSharedPreferencesName(getPackageName());

        mPrefs = getPreferenceManager().getSharedPreferences();

        // Only the text after the last dot is tested. "...xmastree.lite" gives ".lite", so the
        // build is free. "...xmastree" gives ".xmastree", so it is not.
        mFreeVersion = getPackageName()
                .substring(getPackageName().lastIndexOf(".")).contains(".lite");

        if (getIntent() != null && getIntent().getAction() != null) {

            if (getIntent().getAction().equals(SCREEN_ACTION_CAMERA_SCENES)) {

                this.addPreferencesFromResource(R.xml.preference_camera_scenes);
                mCurrentPreferenceScreen = SettingsPage.CAMERA_SCENES;

            } else if (getIntent().getAction().equals(SCREEN_ACTION_SCENE_COLORS)) {

                this.addPreferencesFromResource(R.xml.preference_scene_colors);
                mCurrentPreferenceScreen = SettingsPage.COLORS;

                for (int i = 0; i < mKeysPrefColors.length; i++) {

                    // Finds the first color key stored as on. Index 0 defaults to on, so with
                    // nothing stored the default color is chosen and the page scrolls to it.
                    if (mPrefs.getBoolean(mKeysPrefColors[i], i == 0)) {

                        int groupcolorsi = findPreference(mKeysPrefColors[i])
                                .getOrder();

                        mAutoScrollIndex = orderPrefColors[i] + groupcolorsi; // groups of padding titles
                        mAutoScroll = true;
                        break;
                    }
                }

            } else if (getIntent().getAction().equals(SCREEN_ACTION_ADVANCED)) {

                this.addPreferencesFromResource(R.xml.preference_advanced);
                mCurrentPreferenceScreen = SettingsPage.ADVANCED;

            }

        } else {

            // No action means the main page. Boolean extras can then ask for a fixed scroll row:
            // hologram goes to row 5, colors to 3+9=12 and sound to 4+12=16. The checks run in
            // that order, and only the first true extra counts.
            this.addPreferencesFromResource(R.xml.preference_settings);
            mCurrentPreferenceScreen = SettingsPage.MAIN;

            if (getIntent() != null) {

                Bundle b = getIntent().getExtras();
                if (b != null) {

                    if (b.getBoolean(INTENT_EXTRA_HOLOGRAM, false)) {

                        mAutoScrollIndex = 5; // padding groups+titles
                        mAutoScroll = true;

                    } else if (b.getBoolean(INTENT_EXTRA_COLORS, false)) {

                        mAutoScrollIndex = 3 + 9; // padding groups+titles
                        mAutoScroll = true;

                    } else if (b.getBoolean(INTENT_EXTRA_SOUND, false)) {

                        mAutoScrollIndex = 4 + 12; // padding groups+titles
                        mAutoScroll = true;

                    }

                }

            }
        }

        setupActionBar();

        // The map values are keyed by category. The four maps cover the main page and the scenes
        // page, each in a free and a paid variant. The keysToRemove arrays list top-level
        // separators dropped only in the paid build.
        final HashMap<String, ArrayList<String>> locked = new LockedPrefsMap(
                this);
        final String[] keysToRemove = new String[]{
                "key_pref_first_separator", "pref_cat_morelws_separator"};

        final HashMap<String, ArrayList<String>> lockedAVS = new PrefsKeyMap(
                this);

        final HashMap<String, ArrayList<String>> lockedLWS = new LockedScenesMap(
                this);
        final String[] keysToRemoveLWS = new String[]{"key_pref_first_separator"};

        final HashMap<String, ArrayList<String>> lockedLWSAVS = new ScenesKeyMap(
                this);

        HashMap<String, ArrayList<String>> studio = null;
        String[] studioKeysToRemove = null;

        // The colors and advanced pages leave studio and studioKeysToRemove null, so nothing is
        // pruned there.
        if (mCurrentPreferenceScreen == SettingsPage.MAIN) {

            studio = mFreeVersion ? lockedAVS : locked;

            studioKeysToRemove = mFreeVersion ? null : keysToRemove;

        } else if (mCurrentPreferenceScreen == SettingsPage.CAMERA_SCENES) {

            studio = mFreeVersion ? lockedLWSAVS : lockedLWS;

            studioKeysToRemove = mFreeVersion ? null : keysToRemoveLWS;

        }

        if (studio != null) {

            final String[] out = studio.keySet().toArray(
                    new String[studio.size()]);

            for (int i = 0; i < out.length; i++) {

                try {

                    // A null list removes the whole category, after emptying it. Otherwise only
                    // the listed child keys are removed. Any failure, such as a key missing from
                    // this page, is caught per category, so the remaining categories are still
                    // processed.
                    PreferenceCategory pc = (PreferenceCategory) this
                            .findPreference(out[i]);

                    ArrayList<String> keysToDel = studio.get(out[i]);

                    if (keysToDel == null) {

                        pc.removeAll();
                        this.getPreferenceScreen().removePreference(pc);

                    } else {

                        for (int j = 0; j < keysToDel.size(); j++) {

                            pc.removePreference(pc.findPreference(keysToDel.get(j)));

                        }

                    }

                } catch (Exception e) {
                }

            }

        }

        if (studioKeysToRemove != null) {

            // Each separator is removed in its own try, so one missing key does not stop the rest.
            for (int i = 0; i < studioKeysToRemove.length; i++) {

                try {

                    this.getPreferenceScreen().removePreference(
                            this.findPreference(studioKeysToRemove[i]));

                } catch (Exception e) {
                }

            }

        }

        if (mFreeVersion) {

            // The first list holds promo apps and the second a separate list, both passed to
            // PromoAppsHelper. onResume later calls addPreferences on this helper, which is why it
            // must exist whenever mFreeVersion is true.
            mPromoAppsHelper = new PromoAppsHelper(this,
                    new AppName[]{AppName.NEW_YEAR_COUNTDOWN_SNOW,
                            AppName.NEW_YEAR_COUNTDOWN, AppName.HEARTS},
                    new AppName[]{AppName.FIREWORKS});

            mPromoAppsHelper.getPreferences();

            // Create an ad.
            LinearLayout layout = (LinearLayout) findViewById(R.id.mainAdLayout);
            try {

                // Creating the ad view and requesting an ad are inside one try. If the constructor
                // throws, adView stays null, and later ad calls in onPause, onResume and onDestroy
                // must cope with that.
                adView = new AdView(this);

                adView.setAdUnitId(WelcomeActivity.getAdsCodeS(0));
                adView.setAdSize(AdSize.g);

                layout.addView(adView);

                // Initiate a generic request to load it with an ad.

                AdRequest adRequest = getNewAdRequest();

                adView.loadAd(adRequest);

            } catch (Exception e) {
            }

        } else {
            // In the paid build the layout with id mainLayout is hidden entirely.
            LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
            layout.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);

        return true;
    }

    @Override
    protected void onDestroy() {

        // The call is wrapped because adView is null when ad creation failed in onCreate.
        if (mFreeVersion) {
            try {
                adView.c();
            } catch (Exception e) {
            }

        }

        super.onDestroy();

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        switch (item.getItemId()) {

            // Up navigation falls back to finish() when the superclass does not handle the item.
            case android.R.id.home: // ActionBar

                if (!super.onMenuItemSelected(featureId, item)) {
                    finish();
                }
                return true;

            case R.id.action_share:
                actionShare(null);
                return true;

            // The item with id action_settings opens the support mail, not a settings screen.
            case R.id.action_settings:
                actionSupport(null);
                return true;

            default:
                return super.onMenuItemSelected(featureId, item);
        }

    }

    @Override
    protected void onPause() {

        super.onPause();

        if (mFreeVersion) {
            try {
                if (adView != null) {
                    adView.b();
                }
            } catch (Exception e) {
            }
        }

        // Paired with the registration at the end of onResume, so summaries are only updated while
        // the page is visible.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                         Preference preference) {

        if (preference != null && preference.getKey() != null) {

            String preferenceKey = preference.getKey();

            final int sep = preferenceKey.lastIndexOf("_");
            String preferenceFamilyKey = sep != -1 ? preferenceKey.substring(sep)
                    : null;

            // The page-opening keys each restart this activity with an action, which makes
            // onCreate load the matching XML. The colors page opens only in the paid build.
            if (preferenceKey.equalsIgnoreCase("pref_screen_advanced")) {

                Intent intent = new Intent(this, Settings.class);
                intent.setAction(Settings.SCREEN_ACTION_ADVANCED);
                startActivity(intent);

            } else if (preferenceKey
                    .equalsIgnoreCase("pref_screen_key_camerascenes")) {

                Intent intent = new Intent(this, Settings.class);
                intent.setAction(Settings.SCREEN_ACTION_CAMERA_SCENES);
                startActivity(intent);

            } else if (preferenceKey.equalsIgnoreCase("pref_key_colors")
                    && !mFreeVersion) {

                Intent intent = new Intent(this, Settings.class);
                intent.setAction(Settings.SCREEN_ACTION_SCENE_COLORS);
                startActivity(intent);

            } else if (preferenceKey.equalsIgnoreCase("key_pref_automotion")
                    || preferenceKey.equalsIgnoreCase("key_pref_manualcamera")
                    || preferenceKey.equalsIgnoreCase("key_pref_hologram")) {

                SharedPreferences.Editor editor = mPrefs.edit();

                boolean okHolo = true;

                // Hologram mode needs a gyroscope. Without one, the hologram checkbox and its
                // stored value are forced off, an alert is shown, and the other camera modes are
                // left as they were.
                if (preferenceKey.equalsIgnoreCase("key_pref_hologram")) {
                    Sensor gyroscopeSensor = null;
                    try {
                        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                        gyroscopeSensor = sensorManager
                                .getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                    } catch (Exception ef) {
                    }
                    if (gyroscopeSensor == null) {

                        AlertDialog alDialog = new AlertDialog.Builder(this)
                                .setTitle("Gyro no detected")
                                .setMessage(
                                        "Gyroscope is not detected in your device.")
                                .setPositiveButton(android.R.string.ok, new NoOpClickListener(this))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                        // dont switch to hologram
                        editor.putBoolean(preferenceKey, false);
                        ((CheckBoxPreference) findPreference(preferenceKey)).setChecked(false);

                        okHolo = false;

                    }
                }

                if (okHolo) {
                    // Makes the camera modes exclusive. The clicked key is stored and checked as
                    // true, and the other two are set false. For example, clicking manual camera
                    // leaves automotion and hologram off.
                    for (int i = 0; i < mKeysPrefCamera.length; i++) {
                        // switch to manual or auto on off
                        if (!preferenceKey
                                .equalsIgnoreCase(mKeysPrefCamera[i])) {
                            editor.putBoolean(mKeysPrefCamera[i], false);
                            ((CheckBoxPreference) findPreference(mKeysPrefCamera[i]))
                                    .setChecked(false);
                        } else {
                            editor.putBoolean(mKeysPrefCamera[i], true);
                            ((CheckBoxPreference) findPreference(mKeysPrefCamera[i]))
                                    .setChecked(true);
                        }

                    }
                }

                editor.commit();

            } else if (preferenceKey.contains("key_pref_colors_")
                    && !mFreeVersion) {

                // Radio-style color choice in the paid build. If the clicked key reads as on,
                // every color key that reads as on is cleared first. The clicked key is then
                // always set on and recorded under "pref_key_colors", which the main page's color
                // preference refreshes from in onResume.
                final boolean isDefaultPreference = mKeysPrefColors[PREF_DEFAULT_COLOR]
                        .equals(preferenceKey);
                SharedPreferences.Editor editor = mPrefs.edit();
                // disable first and its style if enabled and click
                if (mPrefs.getBoolean(preferenceKey, isDefaultPreference)) {

                    for (int i = 0; i < mKeysPrefColors.length; i++) {

                        if (mPrefs.getBoolean(mKeysPrefColors[i],
                                i == PREF_DEFAULT_COLOR)) {
                            editor.putBoolean(mKeysPrefColors[i], false);
                            ((CheckBoxPreference) findPreference(mKeysPrefColors[i]))
                                    .setChecked(false);

                        }

                    }

                }

                editor.putBoolean(preferenceKey, true);
                editor.putString("pref_key_colors", preferenceKey);
                ((CheckBoxPreference) findPreference(preferenceKey))
                        .setChecked(true);

                editor.commit();

            } else if (preferenceKey.contains("pref_key_locked")
                    && mFreeVersion) {

                // In the free build, tapping a locked entry goes to the paid build's store page.
                actionPremium(null);

            } else if (preferenceKey.equalsIgnoreCase("visitus")) {

                actionVisitUs(null);

            } else if (preferenceKey.contains("key_pref_scene_")) // checkbox xml
            {

                ScenePreset[] scenes = ScenePreset.values();

                boolean anyChecked = false;

                // Checks whether any scene preset except the last is still enabled. An unstored
                // key counts as enabled.
                for (int i = 0; i < scenes.length - 1; i++) {

                    // Once any scene is found checked the flag stays true.
                    if (anyChecked
                            || mPrefs
                            .getBoolean(
                                    "key_pref_"
                                            + scenes[i].name().toLowerCase(),
                                    true)) {

                        anyChecked = true;

                    } else {

                        anyChecked = false;

                    }

                }

                // keep at least one scene checked
                if (!anyChecked) {

                    // If none is enabled, the clicked scene is turned back on, so the user cannot
                    // switch off every scene.
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean(preferenceKey, true);
                    ((CheckBoxPreference) findPreference(preferenceKey))
                            .setChecked(true);
                    editor.commit();

                }

            } else if (mPromoAppsHelper != null
                    && mPromoAppsHelper.checkClick(preferenceKey)) {

                // A promo entry opens the store page of the package that the helper maps to this
                // key.
                StoreConfig.openStore(this, StoreConfig.store, mPromoAppsHelper
                        .getPackage(StoreConfig.store, preferenceKey));

            }

        }

        // Every click still reaches the superclass, including the ones handled above.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mFreeVersion) {
            try {
                if (adView != null) {
                    adView.a();
                }
            } catch (Exception e) {
            }
        }

        // Summaries are refreshed here because the listener is not registered while the page is
        // paused.
        if (mCurrentPreferenceScreen == SettingsPage.MAIN) {
            updateSummary("pref_key_version");
            updateSummary("pref_key_sceneswitchtime");
            updateSummary("pref_key_snow");
            updateSummary("pref_key_3d_mode");

            if (!mFreeVersion) {
                ((ScreenImageSelected) findPreference("pref_key_colors"))
                        .refresh();
            }
        }

        if (mCurrentPreferenceScreen == SettingsPage.COLORS) {

            // Brings each color checkbox in line with the stored value, using the same default
            // where index 0 is on. The scroll row is then recomputed from the first color that is
            // on.
            for (int i = 0; i < mKeysPrefColors.length; i++) {
                final CheckBoxPreference cbp = ((CheckBoxPreference) findPreference(mKeysPrefColors[i]));
                if (cbp.isChecked()
                        && !mPrefs.getBoolean(mKeysPrefColors[i],
                        i == PREF_DEFAULT_COLOR)) {
                    cbp.setChecked(false);

                } else if (!cbp.isChecked()
                        && mPrefs.getBoolean(mKeysPrefColors[i],
                        i == PREF_DEFAULT_COLOR)) {
                    cbp.setChecked(true);
                }

            }

            for (int i = 0; i < mKeysPrefColors.length; i++) {

                if (mPrefs.getBoolean(mKeysPrefColors[i],
                        i == PREF_DEFAULT_COLOR)) {
                    int groupcolorsi = findPreference(mKeysPrefColors[i])
                            .getOrder();

                    mAutoScrollIndex = orderPrefColors[i] + groupcolorsi; // groups of padding titles
                    mAutoScroll = true;
                    break;
                }
            }

        }

        if (mAutoScroll) {

            mAutoScroll = false;

            // The scroll runs 100 ms later on this thread's handler rather than straight away.
            Handler h = new Handler();
            h.postDelayed(new AutoScrollRunnable(this), 100);

        }

        boolean noad = false;

        // The rate dialog is considered only when the active live wallpaper belongs to this
        // package and the API level is at least Honeycomb. The resume counter only advances from
        // the main page.
        WallpaperInfo wi = android.app.WallpaperManager.getInstance(this)
                .getWallpaperInfo();
        if (wi != null
                && wi.getPackageName().equals(getPackageName())
                && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

            if (DialogRate.showDialogRate()) {

                if (!mPrefs.getBoolean("nosomore", false)) {
                    showRateDialog();
                    // Showing the rate dialog sets noad, so addPreferences below receives false
                    // for this resume.
                    noad = true;
                }

            }

            if (mCurrentPreferenceScreen == SettingsPage.MAIN) {

                DialogRate.incResumeCounter();

            }

        }

        if (mFreeVersion) {
            // mPromoAppsHelper is only created in the free build, so this call is guarded by the
            // same flag.
            mPromoAppsHelper.addPreferences(!noad);
        }

        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Only these four keys trigger a summary update. Other changes are ignored.
        if (key.equals("pref_key_sceneswitchtime")) {

            updateSummary(key);

        } else if (key.equals("pref_key_color_random_time")) {

            updateSummary(key);

        } else if (key.equals("pref_key_snow")) {

            updateSummary(key);

        } else if (key.equals("pref_key_3d_mode")) {

            updateSummary(key);

        }
    }

    DialogFragment mDialogFragment;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void showRateDialog() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // The null check stops a second dialog from stacking while one is open. The callbacks
            // reset the field once it is answered.
            if (mDialogFragment == null) {
                mDialogFragment = DialogRate
                        .newInstance(R.string.take_a_moment);
                mDialogFragment.show(getFragmentManager(), "ratedialog");
            }

        }

    }

    /**
     * Rebuilds the summary text for one key. A missing preference or an unknown key leaves
     * everything unchanged. For the scene switch time, the default "30" gives the "after" string,
     * then 30, then the "seconds" string.
     */
    void updateSummary(String keyValue) {

        try {

            if (keyValue.equals("pref_key_sceneswitchtime")) {

                Preference p = findPreference(keyValue);

                String setting = mPrefs.getString("pref_key_sceneswitchtime",
                        "30");

                ListPreference list = (ListPreference) p;

                if (list != null) {
                    list.setSummary(getResources().getString(R.string.after)
                            + " " + setting + " "
                            + getResources().getString(R.string.seconds));
                }

            } else if (keyValue.equals("pref_key_version")) {

                try {

                    // The summary shows the installed versionName in the form "( v" + version + "
                    // )".
                    PackageInfo pInfo = getPackageManager().getPackageInfo(
                            getPackageName(), 0);
                    String version = pInfo.versionName;

                    Preference p = findPreference(keyValue);

                    if (p != null) {
                        p.setSummary("( v" + version + " )");
                    }

                } catch (Exception e) {
                }

            } else if (keyValue.equals("pref_key_snow")) {

                try {

                    Preference p = findPreference(keyValue);

                    String[] entries = AttributesHelper
                            .getArrayResourcesStringValues(this,
                                    R.array.entries_list_preference_snow);

                    // The stored value is a string index into the entries array, so "0" selects
                    // the first entry. A non-numeric or out-of-range value throws, and the catch
                    // leaves the old summary in place.
                    String setting = mPrefs.getString("pref_key_snow", "0");

                    ListPreference list = (ListPreference) p;

                    if (list != null) {
                        list.setSummary(entries[Integer.valueOf(setting)]);
                    }

                } catch (Exception e) {
                }

            } else if (keyValue.equals("pref_key_3d_mode")) {

                try {

                    Preference p = findPreference(keyValue);

                    String[] entries = AttributesHelper
                            .getArrayResourcesStringValues(this,
                                    R.array.entries_list_preference_3dmode);

                    // Uses the same index lookup as the snow list, applied to the 3D mode entries.
                    String setting = mPrefs.getString("pref_key_3d_mode", "0");

                    ListPreference list = (ListPreference) p;

                    if (list != null) {
                        list.setSummary(entries[Integer.valueOf(setting)]);
                    }

                } catch (Exception e) {
                }

            }

        } catch (Exception e) {
        }

    }

    /**
     * Extra names that a caller can set to true to make the main page open scrolled to a section,
     * using the rows chosen in onCreate.
     */
    static final String INTENT_EXTRA_COLORS = "INTENT_EXTRA_COLORS";
    static final String INTENT_EXTRA_HOLOGRAM = "INTENT_EXTRA_HOLOGRAM";
    static final String INTENT_EXTRA_SOUND = "INTENT_EXTRA_SOUND";

    static final int COLOR_PROGRAM_COLORS_SIZES = 0;

    static final int HARMONIC_COLORS_SIZES = 3;

}
