package com.welrovan.smart.android.beta.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The page to the left of the workspace. Its content (news, trends, games) comes with the left
 * page; until then it is an empty page.
 */
public class ContentLeftPage extends FrameLayout implements IContentLeftPage {

    public ContentLeftPage(Context context) {
        this(context, null);
    }

    public ContentLeftPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void resetScroll() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).scrollTo(0, 0);
        }
    }

    @Override
    public boolean isGamePlaying() {
        return false;
    }

    @Override
    public void resetWebView() {
    }
}
