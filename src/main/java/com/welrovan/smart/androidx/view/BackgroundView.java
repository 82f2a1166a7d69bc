/*
 * An ImageView that shows the blurred wallpaper copy from ImageUtils, center-cropped, and fades
 * with setProgress. updateBitmap shows the current copy; onWallpaperColorsChanged only asks for a
 * new copy to be made, so updateBitmap must run again once it is ready.
 */
package com.welrovan.smart.androidx.view;

import android.app.Activity;
import android.app.WallpaperColors;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welrovan.smart.android.beta.theme.blur.BlurImageTask;
import com.welrovan.smart.android.beta.theme.blur.ImageUtils;

/**
 * The blurred wallpaper behind the left page; progress 0..1 fades it in.
 */
public class BackgroundView extends ImageView {

    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        setProgress(0f);
    }

    public void setProgress(float progress) {
        // Alpha is clamped to 0..1, e.g. 1.4 shows fully opaque; at 0 or below the view is
        // INVISIBLE, not drawn but keeping its layout space.
        setAlpha(Math.max(0f, Math.min(1f, progress)));
        setVisibility(progress > 0f ? VISIBLE : INVISIBLE);
    }

    public void updateBitmap() {
        setImageBitmap(ImageUtils.loadBlurredWallpaper(getContext()));
    }

    /**
     * A new wallpaper needs a new blurred copy; the task broadcasts when it is ready.
     */
    public void onWallpaperColorsChanged(WallpaperColors colors) {
        // Outside an activity context no new blurred copy is requested.
        if (getContext() instanceof Activity) {
            BlurImageTask.fetchAndUpdateWallpaper((Activity) getContext());
        }
    }
}
