/*
 * Fades the view between fully opaque and gone. It tracks the intended state in mShown rather than
 * reading visibility, so repeated calls return at once. Each call first cancels any running fade,
 * so a hide followed quickly by a show stops the fade-out before its end action can set the view
 * gone.
 */
package com.welrovan.smart.android.beta.theme.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A round floating button that fades out and back in; hide/show do nothing when already in that
 * state, so they can be called on every scroll event.
 */
public class FloatingActionButton extends AppCompatImageView {
    private boolean mShown = true;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hide(boolean animate) {
        if (!mShown) return;
        mShown = false;
        animate().cancel();
        if (animate) {
            animate().alpha(0f).setDuration(200).withEndAction(() -> setVisibility(GONE));
        } else {
            setAlpha(0f);
            setVisibility(GONE);
        }
    }

    public void show(boolean animate) {
        if (mShown) return;
        mShown = true;
        animate().cancel();
        // The view is made visible before the fade-in starts, because a gone view would not draw
        // the animation.
        setVisibility(VISIBLE);
        if (animate) {
            animate().alpha(1f).setDuration(200);
        } else {
            setAlpha(1f);
        }
    }
}
