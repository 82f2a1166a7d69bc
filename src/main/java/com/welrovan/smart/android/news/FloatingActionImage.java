/*
 * A floating button that, when tapped, hands the link stored in its tag to
 * FullNewsActivity.openGameZop.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.welrovan.smart.android.beta.theme.view.FloatingActionButton;

/**
 * The game-zone banner: GameZopUtils.loadBanner puts the game link in the tag, and a tap opens it.
 */
public class FloatingActionImage extends FloatingActionButton {
    public FloatingActionImage(Context context) {
        this(context, null);
    }

    public FloatingActionImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            // A tag that is not a String, or a context that is not an Activity (such as a wrapped
            // context), makes the tap do nothing.
            if (getTag() instanceof String && getContext() instanceof Activity)
                FullNewsActivity.openGameZop((Activity) getContext(), (String) getTag());
        });
    }
}
