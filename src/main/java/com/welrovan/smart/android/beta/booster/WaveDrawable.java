/*
 * Wraps another drawable and paints it twice. The first pass is at low alpha over the whole
 * bounds; the second is at full alpha, clipped to a path whose top edge is an eight-segment wave
 * at the progress height. updateProgress clamps the level and asks for a redraw, and bounds
 * changes are passed on to the inner drawable.
 */
package com.welrovan.smart.android.beta.booster;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Shows a drawable faded, filled with its full colours from the bottom up to the progress
 * (0-100), under a wavy edge.
 */
public class WaveDrawable extends Drawable {
    private final Drawable drawable;
    private final Path wave = new Path();
    private int progress;

    public WaveDrawable(Drawable drawable) {
        // Mutated so the alpha changes made while drawing do not reach other users of the same
        // drawable state.
        this.drawable = drawable.mutate();
    }

    public void updateProgress(int progress) {
        // Clamped to 0..100, so 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        drawable.setAlpha(70);
        drawable.draw(canvas);
        if (progress == 0)
            return;
        // For bounds 0..300 high and progress 40, level is 300 - 120 = 180.
        float level = b.bottom - b.height() * progress / 100f;
        // A full fill gets a flat top; otherwise a height of 300 gives amp 10, and each curve's
        // control point sits amp above or below the line.
        float amp = progress == 100 ? 0 : b.height() / 30f;
        float step = b.width() / 8f;
        wave.reset();
        wave.moveTo(b.left, level);
        for (int i = 0; i < 8; i++)
            wave.quadTo(b.left + step * i + step / 2, level + (i % 2 == 0 ? -amp : amp), b.left + step * (i + 1), level);
        wave.lineTo(b.right, b.bottom);
        wave.lineTo(b.left, b.bottom);
        wave.close();
        // The clip is undone by restore, so it does not affect later drawing on the canvas.
        canvas.save();
        canvas.clipPath(wave);
        drawable.setAlpha(255);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        drawable.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
