/*
 * Maps each camera-scene category key to its list of scene preference keys, parallel to
 * LockedScenesMap. For example, pref_cat_camerasscene_onepass maps to
 * key_pref_scene_fly_bottom_top here and to pref_key_locked_scene_fly_bottom_top there.
 */
package com.norlano.lw.xmastree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

class ScenesKeyMap extends HashMap {

    final Settings settings;

    ScenesKeyMap(Settings settings) {
        super();
        this.settings = settings;

        put ("pref_cat_camerasscene_onepass",
                new ArrayList(
                        Arrays.asList(new String[]{
                                "key_pref_scene_fly_bottom_top"
                        }))
        );

        put ("pref_cat_camerasscene_static",
                new ArrayList(
                        Arrays.asList(new String[]{
                                "key_pref_scene_static_top"
                        }))
        );
    }
}
