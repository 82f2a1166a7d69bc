// Replaces part of the launcher framework the app is built on: a view shown over the home screen (folder, sheet).
package com.android.launcher3;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.android.launcher3.dragndrop.DragLayer;

/** Fills the drag layer; a tap outside its content closes it. */
public abstract class AbstractFloatingView extends FrameLayout {

    public static final int TYPE_FOLDER = 1;
    public static final int TYPE_WIDGETS_FULL_SHEET = 1 << 1;

    protected boolean mIsOpen;

    public AbstractFloatingView(Context context) {
        super(context);
        setClickable(true);
        setOnClickListener(v -> close(false));
    }

    protected abstract boolean isOfType(int type);

    /**
     * In the launcher framework handleClose is abstract and each floating view closes itself; this
     * stub gives it a body that only removes the view from its drag layer, with no animation.
     */
    protected void handleClose(boolean animate) {
        if (getParent() != null) {
            ((DragLayer) getParent()).removeView(this);
        }
    }

    public final void close(boolean animate) {
        if (mIsOpen) {
            mIsOpen = false;
            handleClose(animate);
        }
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    /** Adds the view on top of the launcher's drag layer. */
    public void open(Launcher launcher) {
        if (getParent() == null) {
            launcher.getDragLayer().addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mIsOpen = true;
    }

    @SuppressWarnings("unchecked")
    public static <T extends AbstractFloatingView> T getOpenView(Launcher launcher, int type) {
        DragLayer dragLayer = launcher.getDragLayer();
        if (dragLayer == null) {
            return null;
        }
        for (int i = dragLayer.getChildCount() - 1; i >= 0; i--) {
            View child = dragLayer.getChildAt(i);
            if (child instanceof AbstractFloatingView) {
                AbstractFloatingView view = (AbstractFloatingView) child;
                if (view.isOfType(type) && view.isOpen()) {
                    return (T) view;
                }
            }
        }
        return null;
    }

    public static AbstractFloatingView getTopOpenView(Launcher launcher) {
        return getOpenView(launcher, ~0);
    }

    public static void closeAllOpenViews(Launcher launcher) {
        AbstractFloatingView view;
        while ((view = getTopOpenView(launcher)) != null) {
            view.close(false);
        }
    }
}
