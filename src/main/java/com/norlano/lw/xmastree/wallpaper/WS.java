package com.norlano.lw.xmastree.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import com.norlano.lw.xmastree.lite.R;

import java.util.LinkedHashMap;

/**
 * The live wallpaper service that the wallpaper picker binds.
 */
public class WS extends WallpaperService {

    /** Each colour preference key and the tree it pins; multicolour pins none (100). */
    static final LinkedHashMap<String, Integer> colorSchemes = new LinkedHashMap<String, Integer>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The keys are multicolour first, then the trees in the scene's palette order.
        String[] keys = getResources().getStringArray(R.array.resources_colors_keys);
        // The map is static and refilled on each onCreate. put replaces existing keys, so nothing
        // is duplicated.
        for (int i = 0; i < keys.length; i++) {
            // Key 0 maps to 100 and key i to tree i - 1, so four keys give 100, 0, 1, 2.
            colorSchemes.put(keys[i], i == 0 ? 100 : i - 1);
        }
    }

    @Override
    public Engine onCreateEngine() {
        return new SnowTreeEngine(this, new WallpaperContext(this));
    }

    /**
     * Writes the settings screens' defaults where nothing is stored yet, and the values the lite
     * build fixes.
     */
    static void initPreferences(Context context, SharedPreferences prefs, boolean lite) {
        for (int screen : new int[] { R.xml.preference_camera_scenes, R.xml.preference_scene_colors,
                R.xml.preference_advanced }) {
            // Defaults are written only for keys with no stored value, into the private file named
            // after the package.
            PreferenceManager.setDefaultValues(context, context.getPackageName(), Context.MODE_PRIVATE, screen, true);
        }
        if (lite) {
            // This overwrites these three stored choices every time; commit writes them before
            // returning.
            prefs.edit().putString("pref_key_3d_mode", "0").putString("pref_key_colors", "key_pref_colors_multicolor")
                    .putString("pref_key_snow", "2").commit();
        }
    }
}
