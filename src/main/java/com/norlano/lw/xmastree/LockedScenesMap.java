/*
 * Maps camera-scene category keys to lists of locked scene keys, in parallel with ScenesKeyMap.
 * For example, pref_cat_camerasscene_static yields pref_key_locked_scene_static_top here and
 * key_pref_scene_static_top there. The localized pref_cat_morelws string maps to null, not to a
 * list.
 */
package com.norlano.lw.xmastree;

import com.norlano.lw.xmastree.lite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

class LockedScenesMap extends HashMap {

    final Settings settings;

    LockedScenesMap(Settings settings) {
        super();
        this.settings = settings;

        put (settings.getResources().getString(R.string.pref_cat_morelws), null );

        put ("pref_cat_camerasscene_onepass",
                new ArrayList(
                        Arrays.asList(new String[]{
                                "pref_key_locked_scene_fly_bottom_top"
                        }))
        );

        put ("pref_cat_camerasscene_static",
                new ArrayList(
                        Arrays.asList(new String[]{
                                "pref_key_locked_scene_static_top"
                        }))
        );
    }
}
