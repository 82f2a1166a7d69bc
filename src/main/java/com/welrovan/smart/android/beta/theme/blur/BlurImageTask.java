/*
 * Marks a blur as running, then renders the wallpaper on the io thread at a quarter of its size,
 * box-blurs it and writes it as PNG to ImageUtils' blur file. The main thread then always clears
 * the flag and sends a local broadcast, even after a failure. Only the application context is
 * captured, so the activity is not held by the queued work.
 */
package com.welrovan.smart.android.beta.theme.blur;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrovan.smart.android.beta.theme.api.AppExecutors;

import java.io.FileOutputStream;

/**
 * Builds the blurred copy of the current wallpaper that the launcher's background and scrim show,
 * then tells the launcher that the theme wallpaper changed.
 */
public class BlurImageTask {
    public static final String ACTION_THEME_WALLPAPER_CHANGED =
            "com.welrovan.smart.android.beta.action.ACTION_THEME_WALLPAPER_CHANGED";
    /**
     * Each side is divided by 4. For example, 1080×2340 draws as 270×585, which cuts blur work
     * about 16-fold and widens the blur's reach on screen.
     */
    private static final int SCALE = 4;
    /**
     * The window spans 2×6+1 = 13 pixels in each pass.
     */
    private static final int RADIUS = 6;

    public static void fetchAndUpdateWallpaper(Activity activity) {
        Context context = activity.getApplicationContext();
        // Set on the caller's thread before queuing, so readers see it at once; it is cleared only
        // on the main thread.
        ImageUtils.isWallpaperBlurInProgress = true;
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            try {
                Drawable wallpaper = WallpaperManager.getInstance(context).getDrawable();
                if (wallpaper != null) {
                    // getIntrinsicWidth returns -1 when the drawable has no intrinsic size, and
                    // -1/4 is 0, so max keeps the bitmap at least 1×1.
                    int w = Math.max(1, wallpaper.getIntrinsicWidth() / SCALE);
                    int h = Math.max(1, wallpaper.getIntrinsicHeight() / SCALE);
                    Bitmap small = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(small);
                    wallpaper.setBounds(0, 0, w, h);
                    wallpaper.draw(canvas);
                    Bitmap blurred = ImageUtils.blur(small, RADIUS);
                    // The file is overwritten each time, so only the last blur is kept.
                    try (FileOutputStream out = new FileOutputStream(ImageUtils.getBlurFile(context))) {
                        blurred.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
            } catch (Exception e) {
                Log.e("BlurImageTask", "wallpaper blur failed", e);
            } finally {
                // Runs on every path, including a null wallpaper or an exception, so listeners are
                // always told to reload whatever file is there.
                AppExecutors.INSTANCE.executeOnMainThread(() -> {
                    ImageUtils.isWallpaperBlurInProgress = false;
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(new Intent(ACTION_THEME_WALLPAPER_CHANGED));
                });
            }
        });
    }
}
