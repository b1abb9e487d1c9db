/*
 * Maps preference category keys to lists of the locked preference keys shown under each category.
 * The categories match PrefsKeyMap's, so for example key_cat_snow yields pref_key_locked_snow here
 * and pref_key_snow there. The first entry maps the localized pref_cat_morelws string to null
 * rather than a list, so a caller reading values must handle null.
 */
package com.norlano.lw.xmastree;

import com.norlano.lw.xmastree.lite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

class LockedPrefsMap extends HashMap {

    final Settings settings;

    LockedPrefsMap(Settings settings) {
        super();
        this.settings = settings;

        put (settings.getResources().getString(R.string.pref_cat_morelws), null );

        // Each list holds exactly one key, the locked counterpart of the key the same category
        // holds in PrefsKeyMap.
        put ("key_cat_hologram",
                new ArrayList(
                        Arrays.asList(new String[]{
                                "pref_key_locked_3d_mode"
                        }))
        );

        put ("key_cat_set_color",
                new ArrayList(
                        Arrays.asList(new String[]{
                                "pref_key_locked_colors"
                        }))
        );

        put ("key_cat_snow",
                new ArrayList(
                        Arrays.asList(new String[]{
                                "pref_key_locked_snow"
                        }))
        );
    }
}
