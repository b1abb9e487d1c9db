/*
 * Chooses which store the inherited StoreSettings helpers target; public static, so any caller can
 * switch it.
 */
package com.norlano.lw.xmastree;

import com.norlano.ui.StoreSettings;

public class StoreConfig extends StoreSettings {
    public static Stores store = Stores.GOOGLE_PLAY;
}
