/*
 * Blurs by two separable box passes and keeps the result in one fixed file in app storage, which
 * the writer and the loader both find through getBlurFile. The volatile flag, set and cleared by
 * BlurImageTask on different threads, tells readers that a new file is being made.
 */
package com.welrovan.smart.android.beta.theme.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Blur helpers and the blurred wallpaper kept in the app's files.
 */
public class ImageUtils {
    /**
     * True while BlurImageTask builds the blurred wallpaper.
     */
    public static volatile boolean isWallpaperBlurInProgress = false;

    /**
     * A fixed name, so each new blur replaces the last.
     */
    public static File getBlurFile(Context context) {
        return new File(context.getFilesDir(), "wallpaper_blur.png");
    }

    /**
     * The last blurred wallpaper, or null when none was made yet.
     */
    public static Bitmap loadBlurredWallpaper(Context context) {
        File file = getBlurFile(context);
        // decodeFile also returns null when the file is there but cannot be decoded.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * Box blur of the given radius, horizontal then vertical pass, on a mutable copy.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        int w = source.getWidth();
        int h = source.getHeight();
        // w*h ints per buffer, and two are needed: the first pass writes into the second array,
        // and the vertical pass writes back into the first.
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] blurredRows = new int[w * h];
        boxPass(pixels, blurredRows, w, h, radius, true);
        boxPass(blurredRows, pixels, w, h, radius, false);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * For each row (or column), every output pixel is the per-channel mean of the inputs within r
     * of it. The window is clipped at the edges, so with r = 6 the first pixel averages 7 inputs
     * and a middle one 13. Integer division truncates, and each pass costs about w·h·(2r+1) reads.
     */
    private static void boxPass(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int c = in[horizontal ? line * w + k : k * w + line];
                    // An unsigned shift keeps alpha in 0..255 even when its top bit makes the int
                    // negative.
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[horizontal ? line * w + i : i * w + line] =
                        (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
