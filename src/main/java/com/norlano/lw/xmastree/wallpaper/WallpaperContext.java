package com.norlano.lw.xmastree.wallpaper;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The context the wallpaper's engine, renderer and scene work in: the service's own.
 */
class WallpaperContext extends ContextWrapper {

    /**
     * Every call goes straight to the service it wraps.
     */
    WallpaperContext(Context service) {
        super(service);
    }
}
