// Host support: Robolectric 4.18.1's WallpaperManager shadow names this class, which SDK 35's
// android-all lacks; without it WallpaperManager cannot load under Robolectric at all.
package android.app.wallpaper;

/**
 * Only the class name must resolve, so it needs no members.
 */
public final class WallpaperDescription {
}
