/*
 * Paints a translucent tint over the BackgroundView image, recomputed from the wallpaper's primary
 * colour whenever the colours change.
 */
package com.welrovan.smart.androidx.view;

import android.app.WallpaperColors;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * The scrim behind the app drawer: the blurred wallpaper under a tint taken from the wallpaper's
 * colours, faded in with the drawer's progress 0..1.
 */
public class ScrimView extends BackgroundView {
    /**
     * 0x99 is 153 of 255, about 60 percent opaque.
     */
    private static final int SCRIM_ALPHA = 0x99;
    private int mScrimColor = Color.argb(SCRIM_ALPHA, 0, 0, 0);

    public ScrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onWallpaperColorsChanged(WallpaperColors colors) {
        // Unlike BackgroundView, no new blurred copy is requested here; null colours keep the
        // previous tint.
        if (colors != null) {
            Color primary = colors.getPrimaryColor();
            // Each channel of the primary colour, a float from 0 to 1, scales to 0..96 so the tint
            // stays dark; e.g. pure white gives 96, 96, 96.
            mScrimColor = Color.argb(SCRIM_ALPHA, (int) (primary.red() * 96),
                    (int) (primary.green() * 96), (int) (primary.blue() * 96));
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after the image so the tint covers it.
        canvas.drawColor(mScrimColor);
    }
}
