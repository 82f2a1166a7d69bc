// Test host only: Robolectric 4.18.1's WallpaperManager shadow names this API 36 type, which android-all 35 lacks.
package android.app.wallpaper;

public final class WallpaperDescription {
}
