/*
 * Welcome screen of the live wallpaper app. It decides from the package name whether it is the
 * free or full build, then shapes the layout, ads and promoted apps accordingly. Its buttons open
 * the wallpaper preview, Settings, store pages, support mail and sharing. Flags carry state across
 * lifecycle calls. onCreate arms mShowRateDialog and builds the views. onActivityResult and the ad
 * and +1 callbacks update the flags and counters. onResume then reads them to show the first-run
 * install dialog, the rate dialog, or a scroll to the featured card. Dialog button callbacks land
 * in the do*Click methods, which persist choices in mPrefs.
 */
package com.norlano.lw.xmastree;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlano.lw.xmastree.lite.R;
import com.norlano.ui.DialogInstall;
import com.norlano.ui.DialogRate;
import com.norlano.ui.PromoAppsHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.plus.PlusOneButton;

import java.util.List;

public class WelcomeActivity extends AppCompatActivity
        implements DialogInstall.ActionsInterface, DialogRate.ActionsInterface {


    static final String ADS_CODE1 = "0000000000000000/0000";
    static final String ADS_CODE2 = "000000";
    static final String ADS_CODES1 = "0000000000000000/0000";
    static final String ADS_CODES2 = "000000";
    static final String ADS_CODEF1 = "0000000000000000/0000";
    static final String ADS_CODEF2 = "000000";

    /**
     * Drops the first keyN characters of both halves and joins them after the ca-app-pub- prefix.
     * keyN 0 keeps both halves whole. A keyN longer than either half throws
     * StringIndexOutOfBoundsException.
     */
    public static final String getAdsCode (int keyN) {
        return "ca-app-pub-" + ADS_CODE1.substring(keyN) + ADS_CODE2.substring(keyN);
    }
    /**
     * Same joining scheme as getAdsCode, applied to the S pair of constants.
     */
    public static final String getAdsCodeS (int keyN) {
        return "ca-app-pub-" + ADS_CODES1.substring(keyN) + ADS_CODES2.substring(keyN);
    }
    /**
     * Same scheme applied to the F pair; onCreate uses it for the interstitial unit id.
     */
    public static final String getAdsCodeF (int keyN) {
        return "ca-app-pub-" + ADS_CODEF1.substring(keyN) + ADS_CODEF2.substring(keyN);
    }

    private boolean DEBUG = true;

    /**
     * Set in onCreate from the package name. It decides ads, hidden cards, the promoted apps,
     * Settings extras and how preview returns are handled.
     */
    private boolean mFreeVersion = true;

    /**
     * The two request codes let onActivityResult tell a preview return from a +1 return.
     */
    private static final int OPEN_PREVIEW_REQUEST_CODE = 173;
    static final int PLUS_ONE_REQUEST_CODE = 172;

    /**
     * Stored true once the +1 layout has failed to inflate, so later launches go straight to the
     * fallback layout.
     */
    static final String PREF_KEY_REMOVE_GPLUS = "remove_gplus_features";

    private String PLUSONE_URL;

    SharedPreferences mPrefs;

    boolean mRemoveGPlusFeatures = false;

    private AdView adView;

    /**
     * Created only in the free build; InterstitialListener passes new requests to it from its
     * callbacks.
     */
    com.google.android.gms.ads.k interstitialAd;
    /**
     * Static, so the count of preview taps outlives activity recreation within the process;
     * onActivityResult tests it modulo 4.
     */
    static int mInertialshowsCount = 0;

    PlusOneButton mPlusOneButton;
    /**
     * Raised by the first successful +1 or by a failed +1 launch; onResume consumes it to force
     * the rate dialog once.
     */
    boolean mPlusOneIsCLicked = false;

    DialogFragment mDialogFragment;
    AppCompatDialogFragment mDialogFragmentInstall;

    PromoAppsHelper mPromoAppsHelper;

    /**
     * Armed by preview returns and interstitial callbacks; onResume clears it when it shows the
     * rate dialog or scrolls to the featured card.
     */
    boolean mShowRateDialog = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Takes the text from the last dot onward. For example, a name ending in .lite gives
        // ".lite" and marks the free build, while any other last segment marks the full build.
        mFreeVersion = !getPackageName().substring(getPackageName().lastIndexOf("."))
                                        .contains(".lite") ? false : true;
        // The full build starts with the rate prompt armed; the free build arms it later from ad
        // callbacks or preview returns.
        mShowRateDialog = !mFreeVersion;

        // This package-named preferences file holds the gplus flag, the first-run flag, the +1
        // state and the never-show choice.
        mPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        mRemoveGPlusFeatures = mPrefs.getBoolean(PREF_KEY_REMOVE_GPLUS, false);
        if(!mRemoveGPlusFeatures) {
            // Inflating the +1 layout can throw; the failure is committed so that every later
            // launch skips this attempt.
            try {
                setContentView(R.layout.welcome);
            }
            catch (Exception e) {
                mRemoveGPlusFeatures = true;
                SharedPreferences.Editor prefsEditor = mPrefs.edit();
                prefsEditor.putBoolean(PREF_KEY_REMOVE_GPLUS, mRemoveGPlusFeatures);
                prefsEditor.commit();
            }
        }
        // Reached either through the saved flag or through the failure just recorded.
        if (mRemoveGPlusFeatures) {
            setContentView(R.layout.welcome_withoutgplus);
        }
        try { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
        catch (Exception e) {  }

        // Target of the +1 button: the store details page of this package.
        PLUSONE_URL =
                "https://play.google.com/store/apps/details?id=" +
                getPackageName();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);
        setSupportActionBar(toolbar);

        CollapsingToolbarLayout collapsingToolbar =
                (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        // This is null under the fallback layout, so onResume touches it only while
        // mRemoveGPlusFeatures is false.
        mPlusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);

        // The free build hides the color settings, promotes the free apps, adds a banner and
        // requests an interstitial. Each ad step has its own try, so an ad failure still leaves a
        // usable screen.
        if (mFreeVersion)
        {
            findViewById(R.id.actionColors).setVisibility(View.GONE);
            findViewById(R.id.cardContainerColors).setVisibility(View.GONE);
            mPromoAppsHelper = new PromoAppsHelper(this,
                    new PromoAppsHelper.AppName[] { PromoAppsHelper.AppName.FIREWORKS,
                            PromoAppsHelper.AppName.NEW_YEAR_COUNTDOWN,
                            PromoAppsHelper.AppName.NEW_YEAR_COUNTDOWN_SNOW,
                            PromoAppsHelper.AppName.CHRISTMAS_SANTA,
                            PromoAppsHelper.AppName.HEARTS } );
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.mainAdLayout);
            try {
                adView = new AdView(this);
                adView.setAdUnitId(getAdsCode(0));
                adView.setAdSize(AdSize.g);
                adLayout.addView(adView);

                AdRequest adRequest = getNewAdRequest();
                adView.loadAd(adRequest);
            } catch (Exception e) { }
            try {
                interstitialAd = new com.google.android.gms.ads.k(this);
                interstitialAd.a(getAdsCodeF(0));
                InterstitialListener interstitialListener = new InterstitialListener(this);
                // The listener is attached before the first request is passed, so its callbacks
                // are in place for every response.
                interstitialAd.a(interstitialListener);

                AdRequest adRequest = getNewAdRequest();
                interstitialAd.a(adRequest);
            } catch (Exception e) { }
        }
        else {
            // The full build hides the premium upsell and the ad container, and promotes the full
            // editions of other apps.
            findViewById(R.id.actionPremium).setVisibility(View.GONE);
            findViewById(R.id.cardContainerPremium).setVisibility(View.GONE);
            findViewById(R.id.mainAdLayout).setVisibility(View.GONE);
            mPromoAppsHelper = new PromoAppsHelper(this,
                    new PromoAppsHelper.AppName[] { PromoAppsHelper.AppName.NEW_YEAR_COUNTDOWN_FULL,
                    PromoAppsHelper.AppName.CHRISTMAS_SANTA_FULL,
                    PromoAppsHelper.AppName.HEARTS_FULL,
                    PromoAppsHelper.AppName.FIREWORKS} );
        }

        // Shows the version as "( vX )"; if the lookup fails, the text stays as laid out.
        try {
            String verName = WelcomeActivity.this.getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            ( (TextView) findViewById(R.id.welcomeVersion) ).setText("( v" + verName + " )");
        }
        catch (Exception e) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    public void actionOpen(View view)
    {
        // Incremented before the launch is attempted; onActivityResult uses it to space
        // interstitials.
        mInertialshowsCount++;
        try {
            Intent intent = new Intent();
            // From Jelly Bean on, the preview opens directly on this app's wallpaper service. Older
            // versions only have the generic chooser, so a toast tells the user what to pick.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The wallpaper service class is expected at this class's package plus
                // .wallpaper.WS, inside this package.
                ComponentName componentName = new ComponentName(
                        getPackageName(),
                        this.getClass().getPackage().getName() + ".wallpaper.WS");
                intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra( WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);
            }
            else {
                intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                String app_name = getString(R.string.app_name);
                // Duration 1 equals Toast.LENGTH_LONG; the chooser path needs this hint because it
                // cannot preselect the wallpaper.
                Toast.makeText(this, (
                (((("Please, choose \"") + app_name)
                + (((((("\" from the list and tap \"Set Wallpaper\"."))))))))), 1).show();
            }
            startActivityForResult(intent, OPEN_PREVIEW_REQUEST_CODE);
        }
        catch (Exception e) {
            if (DEBUG) e.printStackTrace();
            // If the direct preview intent fails, the code falls back to the generic chooser with
            // the same hint.
            try {
                Intent intent = new Intent();
                intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                String app_name = getString(R.string.app_name);
                Toast.makeText(this, (
                        (((("Please, choose \"") + app_name)
                                + (((((("\" from the list and tap \"Set Wallpaper\"."))))))))), 1).show();
                startActivityForResult(intent, OPEN_PREVIEW_REQUEST_CODE);
            }
            catch (Exception ee) { }
        }
    }

    public void actionPremium(View view)
    {
        // The full edition's store id is this package name with .lite removed; in the full build
        // the name comes back unchanged.
        StoreConfig.openStore(this, StoreConfig.store, getPackageName().replace(".lite", ""));
    }

    public void actionFeatured(View view)
    {
        StoreConfig.openStore(this, StoreConfig.store, mPromoAppsHelper);
    }

    public void actionSettings(View view)
    {
        startSettingsActivity(null);
    }

    public void actionSettingsHologram(View view)
    {
        startSettingsActivity("INTENT_EXTRA_HOLOGRAM");
    }
    public void actionSettingsColors(View view)
    {
        startSettingsActivity("INTENT_EXTRA_COLORS");
    }
    public void actionSettingsSound(View view)
    {
        startSettingsActivity("INTENT_EXTRA_SOUND");
    }

    void startSettingsActivity(String parameterKey) {
        Intent intent = new Intent(this, Settings.class);
        // Only the full build forwards the section extra, so the free build opens Settings with no
        // extra whatever button was tapped.
        if (parameterKey != null && !mFreeVersion) {
            intent.putExtra(parameterKey, true);
        }
        startActivity(intent);
    }

    public void actionSupport(View view)
    {
        // The subject is the app name, then the store key, then " support", so replies show which
        // build and store they came from.
        String storeKey = StoreConfig.getStoreKey(StoreConfig.store);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"Apps Support <support@apps.example>"});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name)+storeKey+" support");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, "\n");
        try
        {
            // Prefers a handler whose package ends in .gm or whose activity name contains gmail;
            // with several matches the last one wins. With no match, the chooser lists every
            // handler.
            List<ResolveInfo> infos = getPackageManager().queryIntentActivities(intent, 0);
            ResolveInfo gmail_info = null;
            for (ResolveInfo info : infos) {
                if (info.activityInfo.packageName.endsWith(".gm") ||
                        info.activityInfo.name.toLowerCase().contains("gmail")) gmail_info = info;
            }
            if (gmail_info != null) {
                intent.setPackage(gmail_info.activityInfo.packageName);
            }
            startActivity(Intent.createChooser(
                    intent, this.getString(R.string.instr_sendsupport)));
        } catch (Exception e)
        { //FALLBACK
            try {
                // Rebuilds the intent without any package restriction and tries the chooser once
                // more; a second failure is ignored.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"Apps Support <support@apps.example>"});
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + storeKey + " support");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, "\n");

                startActivity(Intent.createChooser(
                        intent, WelcomeActivity.this.getString(R.string.instr_sendsupport)));
            } catch (Exception e2) {
            }
        }
    }

    public void actionVisitUs(View view)
    {
        try{
            {
                Uri uri = Uri.parse("http://www.apps.example/apps");
                startActivity( new Intent(Intent.ACTION_VIEW, uri) );
            }
        }
        catch (Exception e) {
        }
    }

    public void actionShare(View view)
    {
        try {
            // The shared text is the store URL prefix followed directly by the package name.
            String store_address = StoreConfig.getCurrentServiceURL(StoreConfig.store);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, store_address + getPackageName());
            startActivity(Intent.createChooser(
                    intent, this.getResources().getString(R.string.msg_share_choose)));
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns null if building throws; every caller passes the result on inside its own try block.
     */
    protected AdRequest getNewAdRequest() {
        AdRequest adRequest = null;
        try { adRequest = new AdRequest.Builder().build(); } catch (Exception e) { }
        return adRequest;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent)
    {
        // The plusone_clicked flag raises mPlusOneIsCLicked only for the first successful +1 ever,
        // so repeat +1s do not re-force the rate dialog.
        if (requestCode == PLUS_ONE_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            if (!mPrefs.getBoolean("plusone_clicked", false))
                mPlusOneIsCLicked = true;
            SharedPreferences.Editor prefsEditor = mPrefs.edit();
            prefsEditor.putBoolean("plusone_clicked", true);
            prefsEditor.commit();
        }

        if (requestCode == OPEN_PREVIEW_REQUEST_CODE)
        {
            // In the free build, when interstitialAd.a() is true, interstitialAd.b() runs only on
            // counts 1, 5, 9 and so on. Otherwise the tap is uncounted, and landing on a multiple
            // of 4 arms the rate dialog. Example: the first preview makes the count 1. If a() is
            // true, b() runs. If a() is false, the count drops to 0, 0 % 4 == 0, and the dialog is
            // armed.
            if (mFreeVersion) {
                try {
                    if (interstitialAd.a()) {
                        if (mInertialshowsCount % 4 == 1) {
                            interstitialAd.b();
                        }
                    }
                    else {
                        mInertialshowsCount--;
                        if (mInertialshowsCount % 4 == 0) {
                            mShowRateDialog = true;
                        }
                    }
                }
                catch (Exception e) {  }
            }
            else {
                // The full build arms the rate dialog after every preview return.
                mShowRateDialog = true;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings menu item opens the support mail, not the Settings screen.
            actionSupport(null);
            return true;
        } else if (id == R.id.action_share) {
            actionShare(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refresh the state of the +1 button each time the activity receives focus.
        if (!mRemoveGPlusFeatures) {
            try {
                if (com.google.android.gms.common.e.a(this) == 0) {
                    mPlusOneButton.a(PLUSONE_URL, new PlusOneCallback(this));
                }
            } catch (Exception e) {  }
        }

        // The featured card is refreshed from the promo helper on every resume.
        ImageView imageViewF = (ImageView) findViewById(R.id.imageViewFeatured);
        imageViewF.setImageResource(mPromoAppsHelper.getCurrentAppIconResource());
        TextView textViewF = (TextView) findViewById(R.id.textViewFeaturedTitle);
        textViewF.setText(mPromoAppsHelper.getCurrentAppName());

        TextView textViewS = (TextView) findViewById(R.id.textViewFeaturedSummary);
        textViewS.setText(mPromoAppsHelper.getCurrentAppSummary());


        // In the free build, onResume, onPause and onDestroy call the banner's a(), b() and c()
        // respectively.
        if (mFreeVersion) {
            try {
                if (adView != null)
                    adView.a();
            } catch (Exception e) {  }
        }

        // On first launch, the flag is committed as false before the install dialog is shown, so
        // the dialog appears only once; the rate logic waits for a later resume.
        if (mPrefs.getBoolean("launchinstalldialog", true))
        {
            SharedPreferences.Editor prefsEditor = mPrefs.edit();
            prefsEditor.putBoolean("launchinstalldialog", false);
            prefsEditor.commit();
            showInstallDialog();
        }
        else {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
            // Rate prompting is considered only when this package's wallpaper is the active live
            // wallpaper, or a +1 has just completed.
            if ((wallpaperInfo != null && wallpaperInfo.getPackageName().equals(getPackageName()))
                    || mPlusOneIsCLicked) {
                // Showing the dialog needs Honeycomb, no never-show choice, and either an armed
                // flag with DialogRate.waitTimeEnd() true or a +1. Both flags are cleared first,
                // so the next resume does not repeat the dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                        !mPrefs.getBoolean("nosomore", false) &&
                        ((mShowRateDialog && DialogRate.waitTimeEnd()) || mPlusOneIsCLicked)) {
                    mShowRateDialog = false;
                    mPlusOneIsCLicked = false;
                    showRateDialog();
                }
                // Cleared even when the dialog was not shown, so a +1 only counts for the resume
                // that follows it.
                mPlusOneIsCLicked = false;
            }
            else {
                // While the wallpaper is not set, an armed free build instead collapses the app
                // bar and scrolls to the featured card after 100 ms. The delay lets the title's
                // position reflect the collapsed bar.
                if (mFreeVersion && mShowRateDialog) {
                    mShowRateDialog = false;
                    AppBarLayout bar = (AppBarLayout) findViewById(R.id.appbar);
                    bar.setExpanded(false);
                    (new android.os.Handler()).postDelayed(new ScrollToFeaturedRunnable(this), 100);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mFreeVersion){
            try {
                if (adView != null)
                    adView.b();
            } catch (Exception e) { }
        }
    }

    @Override
    protected void onDestroy() {
        if (mFreeVersion){
            try {
                adView.c();
            } catch (Exception e) { }
        }
        super.onDestroy();
    }

    @Override
    public void doOpenClick() {
        // The install dialog's open button runs the same launch as the screen button, including
        // the interstitial count.
        actionOpen(null);
    }

    @Override
    public void doRateClick() {
        // Rating also records nosomore before the store opens, so the rate dialog never returns.
        doNeverShowClick();
        StoreConfig.openStore(this, StoreConfig.store, getPackageName());
        mDialogFragment = null;
    }
    @Override
    public void doMaybeClick() {
        // Clearing the reference lets showRateDialog create a new dialog on a later resume.
        mDialogFragment = null;
    }
    @Override
    public void doNeverShowClick() {
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        // Once committed, the nosomore check in onResume blocks the rate dialog for good.
        prefsEditor.putBoolean("nosomore", true);
        prefsEditor.commit();
        mDialogFragment = null;
    }
    @Override
    public void doInstructionsClick() {
    }

    void showInstallDialog() {
        // The install dialog uses the support fragment manager, while the rate dialog uses the
        // platform one.
        mDialogFragmentInstall = DialogInstall.newInstance(R.string.app_name);
        mDialogFragmentInstall.show(getSupportFragmentManager(), "installdialog");
    }

    void showRateDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Keeps one rate dialog at a time: the reference stays set until a rate, maybe or
            // never-show callback clears it.
            if (mDialogFragment == null) {
                mDialogFragment = DialogRate.newInstance(R.string.take_a_moment);
                mDialogFragment.show(getFragmentManager(), "ratedialog");
            }
        }
    }
}
