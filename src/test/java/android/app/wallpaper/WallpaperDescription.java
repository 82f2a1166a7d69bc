package android.app.wallpaper;

/** Test host shim: Robolectric 4.18.1's wallpaper shadow names this API 36 type, absent from the SDK 35 jar. */
public final class WallpaperDescription {
}
