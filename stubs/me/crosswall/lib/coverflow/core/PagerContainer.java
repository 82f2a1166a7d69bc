// Stand-in for the coverflow library's PagerContainer (library not served here): holds a narrower ViewPager as its
// first child, shows the neighbouring pages beside it, and passes swipes anywhere on it to the pager.
package me.crosswall.lib.coverflow.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {
    private ViewPager pager;
    private boolean needsRedraw;

    public PagerContainer(Context context) {
        this(context, null);
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!(getChildAt(0) instanceof ViewPager)) {
            throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
        }
        pager = (ViewPager) getChildAt(0);
        pager.setClipChildren(false);
        pager.addOnPageChangeListener(this);
    }

    public ViewPager getViewPager() {
        return pager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The library's PagerContainer shifts touches by the gap between the container centre and
        // the initial down point, while this stub shifts every event by the pager's left and top
        // offset.
        if (pager == null) return super.onTouchEvent(ev);
        // Swipes beside the pager move it, as if made on the pager itself.
        ev.offsetLocation(-pager.getLeft(), -pager.getTop());
        return pager.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The side pages lie outside the pager's bounds, so they are redrawn from here while it scrolls.
        if (needsRedraw) invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        needsRedraw = state != ViewPager.SCROLL_STATE_IDLE;
    }
}
