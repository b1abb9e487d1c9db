/*
 * Enumerates the settings screens: main, camera scenes, colors, advanced and debug.
 */
package com.norlano.lw.xmastree;

public enum SettingsPage {
    MAIN,
    CAMERA_SCENES,
    COLORS,
    ADVANCED,
    DEBUG
}
