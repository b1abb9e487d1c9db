/*
 * Maps each settings category key to the list of preference keys it contains. It mirrors
 * LockedPrefsMap category for category, where each list holds the locked variant of the key. For
 * example, key_cat_hologram maps to pref_key_3d_mode here and to pref_key_locked_3d_mode there.
 */
package com.norlano.lw.xmastree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

class PrefsKeyMap extends HashMap {

    final Settings settings;

    PrefsKeyMap(Settings settings) {
        super();
        this.settings = settings;

        put ("key_cat_hologram",
                new ArrayList(
                        Arrays.asList(new String[]{
                                "pref_key_3d_mode"
                        }))
        );

        put ("key_cat_set_color",
                new ArrayList(
                        Arrays.asList(new String[]{
                                "pref_key_colors"
                        }))
        );

        put ("key_cat_snow",
                new ArrayList(
                        Arrays.asList(new String[]{
                                "pref_key_snow"
                        }))
        );
    }
}
