/*
 * Exercises the launcher screen by calling its action handlers and feeding back activity results,
 * then checks the intents it starts, the views it shows and the preference flags it writes. start
 * picks the first-run path or the ordinary one, and it sets the controller and activity fields
 * that the helpers use. Static state on WelcomeActivity and DialogRate lasts across tests within
 * the JVM, so the interstitial counter is reset before each test.
 */
package com.norlano.lw.xmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlano.lw.xmastree.lite.R;
import com.norlano.ui.DialogRate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    ActivityController<WelcomeActivity> controller;
    WelcomeActivity activity;

    @Before
    public void resetCounters() {
        // The counter is static, so without this a count left by an earlier test would break the
        // exact counts asserted below.
        WelcomeActivity.mInertialshowsCount = 0;
    }

    SharedPreferences prefs() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Starts the screen as the launcher does; past the first run unless told otherwise. */
    void start(boolean firstRun) {
        if (!firstRun) {
            // Storing launchinstalldialog as false skips the first-run install dialog; leaving it
            // untouched lets the activity decide for itself.
            prefs().edit().putBoolean("launchinstalldialog", false).commit();
        }
        controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        activity = controller.get();
    }

    Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    Intent nextChosen() {
        Intent chooser = next();
        // Share and support go through a chooser, so the action is checked first and then the real
        // intent is unwrapped from EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    void resume() {
        // A pause and resume is how the screen notices a return from another activity; idling then
        // runs what onResume posted.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensAsTheFreeBuild() {
        start(false);
        assertEquals(View.GONE, activity.findViewById(R.id.cardContainerColors).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardContainerPremium).getVisibility());
        assertEquals("Fireworks", ((TextView) activity.findViewById(R.id.textViewFeaturedTitle)).getText().toString());
        assertEquals("Fireworks over the city at night",
                ((TextView) activity.findViewById(R.id.textViewFeaturedSummary)).getText().toString());
        assertEquals(R.drawable.ic_app_fireworks,
                shadowOf(((ImageView) activity.findViewById(R.id.imageViewFeatured)).getDrawable()).getCreatedFromResId());
        assertEquals("( v1.0 )", ((TextView) activity.findViewById(R.id.welcomeVersion)).getText().toString());
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.mainAdLayout)).getChildCount());
    }

    @Test
    public void previewNamesTheWallpaperServiceAndArmsTheRatePromptOnReturn() {
        start(false);
        activity.actionOpen(null);
        Intent preview = next();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.getAction());
        // The preview must name the wallpaper service as the live wallpaper component, and opening
        // it counts one interstitial show.
        assertEquals(new ComponentName(activity, "com.norlano.lw.xmastree.wallpaper.WS"),
                preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertEquals(1, WelcomeActivity.mInertialshowsCount);
        shadowOf(activity).receiveResult(preview, Activity.RESULT_CANCELED, null);
        // No interstitial is ever loaded: the open is uncounted again and the rate prompt is armed.
        assertEquals(0, WelcomeActivity.mInertialshowsCount);
        assertTrue(activity.mShowRateDialog);
    }

    @Test
    public void ratePromptWithoutActiveWallpaperScrollsToTheFeaturedCard() {
        start(false);
        activity.actionOpen(null);
        shadowOf(activity).receiveResult(next(), Activity.RESULT_OK, null);
        controller.pause().resume();
        // Idling one second of looper time lets delayed work posted by onResume run: here, the
        // scrolling that follows a return with no active wallpaper.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(activity.mShowRateDialog);
        AppBarLayout bar = activity.findViewById(R.id.appbar);
        // A top equal to minus the total scroll range means the app bar is fully collapsed, and
        // the scroll view must stand exactly at the featured card's title.
        assertEquals(-bar.getTotalScrollRange(), bar.getTop());
        int featuredTop = activity.findViewById(R.id.actionTitleFeatured).getTop();
        assertTrue(featuredTop > 0);
        assertEquals(featuredTop, activity.findViewById(R.id.scrollView).getScrollY());
        assertNull(activity.getFragmentManager().findFragmentByTag("ratedialog"));
    }

    @Test
    public void actionsOpenTheirPages() {
        start(false);
        activity.actionPremium(null);
        assertEquals("market://details?id=com.norlano.lw.xmastree", next().getDataString());

        activity.actionFeatured(null);
        assertEquals("market://details?id=com.norlano.lw.newyears.lite", next().getDataString());
        resume();
        // The card now shows the next featured app, and a click opens that one.
        String shown = ((TextView) activity.findViewById(R.id.textViewFeaturedTitle)).getText().toString();
        activity.actionFeatured(null);
        String[][] featured = { { "Fireworks", "newyears.lite" }, { "New Year Countdown", "newyearscountdown.free" },
                { "New Year Countdown Snow", "clockdown.lite.gle" }, { "Christmas Santa", "santami.lite.gle" },
                { "Hearts", "valentines.gle.lite" } };
        String opened = next().getDataString();
        // For each known app, its title matching the shown one must coincide with its page being
        // the one opened, so only the shown app's page opens, whichever app came up.
        for (String[] app : featured) {
            assertEquals(app[0].equals(shown), opened.equals("market://details?id=com.norlano.lw." + app[1]));
        }

        activity.actionSettingsColors(null);
        Intent settings = next();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        // The colours action opens the settings with no extras at all.
        assertNull(settings.getExtras());

        activity.actionVisitUs(null);
        assertEquals(Intent.ACTION_VIEW, next().getAction());

        activity.actionSupport(null);
        Intent mail = nextChosen();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Christmas Tree Lite support", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.actionShare(null);
        assertEquals("https://play.google.com/store/apps/details?id=com.norlano.lw.xmastree.lite",
                nextChosen().getStringExtra(Intent.EXTRA_TEXT));

        // The menu's settings item sends a mail through a chooser, just as the support action
        // does.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        assertEquals(Intent.ACTION_SEND, nextChosen().getAction());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share)));
        assertTrue(nextChosen().hasExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void installDialogShowsOnceAndOpensThePreview() {
        // On a first run the install dialog fragment is added during setup; the looper is idled so
        // its dialog exists before the open button is clicked.
        start(true);
        Fragment install = activity.getSupportFragmentManager().findFragmentByTag("installdialog");
        assertNotNull(install);
        ShadowLooper.idleMainLooper();
        ((android.support.v4.app.DialogFragment) install).getDialog().findViewById(R.id.buttonOpen).performClick();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, next().getAction());

        // This start stores the flag as false, so the first-run start after it also finds the flag
        // off and shows no dialog.
        start(false);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("installdialog"));
        start(true);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("installdialog"));
    }

    AlertDialog rateDialogAfterPlusOne() {
        // The plus-one button starts an activity for a result; returning RESULT_OK and then
        // resuming is what brings up the rate dialog.
        activity.findViewById(R.id.plus_one_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent plusOne = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(plusOne, Activity.RESULT_OK, null);
        resume();
        DialogFragment rate = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ratedialog");
        assertNotNull(rate);
        return (AlertDialog) rate.getDialog();
    }

    @Test
    public void plusOneOffersTheRateDialogWhoseRateOpensTheStoreAndStopsIt() {
        start(false);
        // nosomore is set to false explicitly so the prompt is allowed to appear.
        prefs().edit().putBoolean("nosomore", false).commit();
        AlertDialog dialog = rateDialogAfterPlusOne();
        assertTrue(prefs().getBoolean("plusone_clicked", false));
        // Rating opens this build's store page and stores nosomore, so the prompt does not come
        // back.
        dialog.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=com.norlano.lw.xmastree.lite", next().getDataString());
        assertTrue(prefs().getBoolean("nosomore", false));
    }

    @Test
    public void maybeLaterWaitsAndNeverStopsThePrompt() {
        start(false);
        prefs().edit().putBoolean("nosomore", false).commit();
        // The positive button starts a wait, so DialogRate.waitTimeEnd is false; it leaves
        // nosomore unset, and the activity drops its dialog fragment reference.
        rateDialogAfterPlusOne().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(DialogRate.waitTimeEnd());
        assertFalse(prefs().getBoolean("nosomore", false));
        assertNull(activity.mDialogFragment);

        // Clearing plusone_clicked lets the plus-one path raise the dialog a second time; this
        // time its negative button does set nosomore.
        prefs().edit().putBoolean("plusone_clicked", false).commit();
        rateDialogAfterPlusOne().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs().getBoolean("nosomore", false));
    }
}
