// Stand-in: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class, which the
// SDK 35 android-all jar lacks, so WallpaperManager fails to load without it. Nothing uses it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
