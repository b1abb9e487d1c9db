/*
 * Drives the settings activity under Robolectric the way a user would, by tapping list rows and
 * dialog controls, and then checks what lands in shared preferences and on screen. Each test calls
 * start first, because start sets the activity field that click and next work on.
 */
package com.norlano.lw.xmastree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.norlano.lw.xmastree.lite.R;
import com.norlano.ui.DialogRate;
import com.norlano.ui.preferences.Seekbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    Settings activity;

    /**
     * Reads the same store the app writes, the private preferences file named after the package,
     * so values put here before start are what the activity loads.
     */
    SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    Settings start(Intent intent) {
        // setup runs create, start, post-create and resume and makes the window visible; idling
        // the main looper then runs whatever the activity posted during those steps.
        activity = Robolectric.buildActivity(Settings.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    Settings start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), Settings.class));
    }

    /** Taps the preference's row in the list, as a user does. */
    void click(String key) {
        Preference preference = activity.findPreference(key);
        // Rows are matched by identity against the root adapter's flattened list, so only a
        // preference shown on the current screen is found; one on a nested screen, or absent
        // altogether, ends in the AssertionError below.
        ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                activity.getListView().performItemClick(null, i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("not on screen: " + key);
    }

    Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainPageOpensAsTheFreeBuild() {
        start();
        // These are the full build's own controls; this build must leave them out and show locked
        // entries in their place.
        for (String key : new String[] { "pref_key_3d_mode", "pref_key_colors", "pref_key_snow" }) {
            assertNull(key, activity.findPreference(key));
        }
        for (String key : new String[] { "pref_key_locked_3d_mode", "pref_key_locked_colors", "pref_key_locked_snow",
                "key_pref_first_separator", "pref_cat_morelws_separator" }) {
            assertNotNull(key, activity.findPreference(key));
        }
        assertEquals(2, ((PreferenceCategory) activity.findPreference("pref_cat_morelws")).getPreferenceCount());
        assertEquals("( v1.0 )", activity.findPreference("pref_key_version").getSummary().toString());
        assertEquals("After 30 seconds", activity.findPreference("pref_key_sceneswitchtime").getSummary().toString());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.mainAdLayout)).getChildCount());
        assertTrue(activity.getListView().getHeight() > 0);
    }

    @Test
    public void subPagesOpenFromTheirEntries() {
        start();
        click("pref_screen_key_camerascenes");
        // The click does not switch screens by itself: it starts the same activity with an action
        // naming the sub-screen, and start then opens that intent.
        Intent scenes = next();
        assertEquals(Settings.SCREEN_ACTION_CAMERA_SCENES, scenes.getAction());
        start(scenes);
        assertNotNull(activity.findPreference("key_pref_scene_static_star"));
        assertNull(activity.findPreference("key_pref_scene_fly_bottom_top"));
        assertNotNull(activity.findPreference("pref_key_locked_scene_fly_bottom_top"));

        start();
        click("pref_screen_advanced");
        start(next());
        assertNotNull(activity.findPreference("pref_key_graphicsperformance"));
        assertNotNull(activity.findPreference("key_pref_32bitcolor"));
    }

    @Test
    public void cameraModesAreExclusiveAndHologramNeedsAGyroscope() {
        start();
        // Turning on manual camera must turn automatic motion off, both in the stored value and in
        // the checkbox, because the two modes exclude each other.
        click("key_pref_manualcamera");
        assertFalse(prefs().getBoolean("key_pref_automotion", true));
        assertTrue(prefs().getBoolean("key_pref_manualcamera", false));
        assertFalse(((CheckBoxPreference) activity.findPreference("key_pref_automotion")).isChecked());

        // Robolectric's sensor manager offers no gyroscope unless one is added, so hologram mode
        // is refused with a dialog and stays off, and manual camera keeps its value.
        click("key_pref_hologram");
        assertEquals("Gyro no detected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(prefs().getBoolean("key_pref_hologram", true));
        assertFalse(((CheckBoxPreference) activity.findPreference("key_pref_hologram")).isChecked());
        assertTrue(prefs().getBoolean("key_pref_manualcamera", false));
    }

    @Test
    public void slidersStoreTheIntTheEngineReads() {
        start();
        // Each slider dialog opens at 50; after it is moved to 80 and confirmed, the preference
        // must hold the int 80, the type the engine reads.
        for (String key : new String[] { "key_pref_camera_z", "key_pref_camera_y", "key_pref_brightness" }) {
            click(key);
            AlertDialog dialog = (AlertDialog) ((DialogPreference) activity.findPreference(key)).getDialog();
            SeekBar bar = dialog.findViewById(R.id.seek_bar);
            assertEquals(50, bar.getProgress());
            bar.setProgress(80);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(key, 80, prefs().getInt(key, 50));
        }
        assertEquals("Brightness: 80%", activity.findPreference("key_pref_brightness").getTitle().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSliderColourKeepsTheTargetsChannelOrder() {
        // Slider colour 0 is orange: red highest, green in between, blue lowest.
        Bitmap red = Bitmap.createBitmap(768, 768, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.rgb(200, 0, 0));
        // Only the channel order is checked, red above green above blue, at a point inside the 768
        // by 768 bitmap; getting real pixel values takes the native graphics mode set above.
        int pixel = Seekbar.updateColor(red, new int[] { 200, 0, 0 }, 0, 1, 1, 1).getPixel(600, 600);
        assertTrue(Color.red(pixel) > Color.green(pixel) && Color.green(pixel) > Color.blue(pixel));

        Bitmap grey = Bitmap.createBitmap(768, 768, Bitmap.Config.ARGB_8888);
        // A bitmap left with its initial pixels, tinted from mid grey, must still come back 768
        // pixels wide.
        assertEquals(768, Seekbar.updateColor(grey, new int[] { 128, 128, 128 }, 0, 1, 1, 1).getWidth());
    }

    @Test
    public void listEntryStoresItsValueAndTheSummaryFollows() {
        start();
        click("pref_key_sceneswitchtime");
        AlertDialog dialog = (AlertDialog) ((DialogPreference) activity.findPreference("pref_key_sceneswitchtime")).getDialog();
        // Row 2 of the list dialog is the 60-second choice; picking it stores the string "60", and
        // the summary is rebuilt from that value.
        dialog.getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("60", prefs().getString("pref_key_sceneswitchtime", null));
        assertEquals("After 60 seconds", activity.findPreference("pref_key_sceneswitchtime").getSummary().toString());
    }

    @Test
    public void uncheckingTheLastCameraSceneChecksItAgain() {
        SharedPreferences.Editor editor = prefs().edit();
        // Keys come from each ScenePreset name in lower case after key_pref_; every scene is
        // switched off first, and then only the static star scene is switched back on.
        for (com.norlano.lw.xmastree.wallpaper.ScenePreset scene : com.norlano.lw.xmastree.wallpaper.ScenePreset.values()) {
            editor.putBoolean("key_pref_" + scene.name().toLowerCase(), false);
        }
        editor.putBoolean("key_pref_scene_static_star", true).commit();
        start(new Intent(Settings.SCREEN_ACTION_CAMERA_SCENES).setClass(RuntimeEnvironment.getApplication(), Settings.class));
        // Unchecking the only scene still on must be undone, both in storage and on the checkbox,
        // so that at least one camera scene always stays on.
        click("key_pref_scene_static_star");
        assertTrue(prefs().getBoolean("key_pref_scene_static_star", false));
        assertTrue(((CheckBoxPreference) activity.findPreference("key_pref_scene_static_star")).isChecked());
        // Once another scene is on, the same click is allowed to clear the static star scene.
        prefs().edit().putBoolean("key_pref_scene_static_front_near", true).commit();
        click("key_pref_scene_static_star");
        assertFalse(prefs().getBoolean("key_pref_scene_static_star", true));
    }

    @Test
    public void lockedPromotedAndVisitEntriesOpenTheirPages() {
        start();
        // Each of these entries opens a store or web page through a view intent; the locked snow
        // entry points at the full build's page.
        click("pref_key_locked_snow");
        assertEquals("market://details?id=com.norlano.lw.xmastree", next().getDataString());
        click("pref_appkey_fireworks");
        assertEquals("market://details?id=com.norlano.lw.newyears.lite", next().getDataString());
        click("visitus");
        assertEquals("http://www.wallpaper.example/apps", next().getDataString());
    }

    @Test
    public void offersTheRateDialogWhenThisWallpaperIsActive() throws Exception {
        // A "maybe later" of another test in this JVM must not hold the dialog back.
        java.lang.reflect.Field wait = DialogRate.class.getDeclaredField("sWaitTime");
        wait.setAccessible(true);
        wait.setLong(null, 0);
        start();
        assertNull(activity.getFragmentManager().findFragmentByTag("ratedialog"));
        // With the permission granted, naming the wallpaper service makes it the active wallpaper,
        // and the next start has to notice that.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.SET_WALLPAPER_COMPONENT);
        WallpaperManager.getInstance(activity).setWallpaperComponent(
                new ComponentName(activity, "com.norlano.lw.xmastree.wallpaper.WS"));
        start();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("ratedialog"));
        // A stored nosomore of true keeps the dialog away even while the wallpaper is active.
        prefs().edit().putBoolean("nosomore", true).commit();
        start();
        assertNull(activity.getFragmentManager().findFragmentByTag("ratedialog"));
    }

    @Test
    public void menuSharesMailsSupportAndUpCloses() {
        start();
        // The share item starts a chooser whose wrapped EXTRA_INTENT carries the store link as
        // text; the settings item sends a support mail, and home finishes the activity.
        assertTrue(activity.onMenuItemSelected(0, new RoboMenuItem(R.id.action_share)));
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.norlano.lw.xmastree.lite",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.onMenuItemSelected(0, new RoboMenuItem(R.id.action_settings)));
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Christmas Tree Lite support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(activity.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }
}
