// Replaces part of the launcher framework the app is built on: the home pages, with the app's custom content page on the left.
package com.android.launcher3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.launcher3.folder.FolderIcon;
import com.android.launcher3.model.data.FolderInfo;
import com.android.launcher3.model.data.ItemInfo;
import com.android.launcher3.model.data.WorkspaceItemInfo;
import com.android.launcher3.util.IntArray;
import com.android.launcher3.util.PackageUserKey;
import com.welrovan.smart.android.beta.widget.IContentLeftPage;
import com.welrovan.smart.androidx.callbacks.CustomContentCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * This pager is one flat page list that fills each page's grid in bind order, so saved cell
 * positions go unused; Launcher3's Workspace is a PagedView of CellLayouts that places each item
 * at its saved cell.
 */
public class Workspace extends ViewPager {

    private final ArrayList<View> mPages = new ArrayList<>();
    private final ArrayList<Integer> mScreenIds = new ArrayList<>();
    private Launcher mLauncher;
    private PageIndicatorDots mPageIndicator;
    private FrameLayout mCustomContent;
    private CustomContentCallbacks mCustomContentCallbacks;
    private boolean mCustomContentShown;
    private int mScrollState = SCROLL_STATE_IDLE;
    private float mScrollPosition;
    private float mTouchX, mTouchY;

    private final PagerAdapter mAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = mPages.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            int index = mPages.indexOf(object);
            return index < 0 ? POSITION_NONE : index;
        }
    };

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOffscreenPageLimit(8);
        setAdapter(mAdapter);
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                mScrollPosition = position + offset;
                if (mCustomContentCallbacks != null) {
                    mCustomContentCallbacks.onScrollProgressChanged(position == 0 ? 1f - offset : 0f);
                }
            }

            @Override
            public void onPageSelected(int position) {
                onPageChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mScrollState = state;
            }
        });
    }

    void setup(Launcher launcher, PageIndicatorDots pageIndicator) {
        mLauncher = launcher;
        mPageIndicator = pageIndicator;
    }

    /** Replaces all pages (the custom content page too) with one empty page per id. */
    void bindScreens(IntArray screenIds) {
        hideCustomContent();
        mPages.clear();
        mScreenIds.clear();
        mCustomContent = null;
        mCustomContentCallbacks = null;
        for (int i = 0; i < screenIds.size(); i++) {
            addScreen(screenIds.get(i));
        }
        mAdapter.notifyDataSetChanged();
        onPageChanged();
    }

    /** Puts each item in the next free cell of its page (the page is added if missing). */
    void bindItems(List<ItemInfo> items) {
        for (View page : mPages) {
            if (page != mCustomContent) {
                ((ViewGroup) page).removeAllViews();
            }
        }
        for (ItemInfo item : items) {
            int index = mScreenIds.indexOf(item.screenId);
            if (index < 0) {
                index = addScreen(item.screenId);
            }
            View view = item instanceof FolderInfo
                    ? new FolderIcon(mLauncher, (FolderInfo) item)
                    : new BubbleTextView(mLauncher, item, ((WorkspaceItemInfo) item).icon);
            ((GridLayout) mPages.get(index)).addView(view,
                    getResources().getDisplayMetrics().widthPixels / mLauncher.mDeviceProfile.numColumns,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mAdapter.notifyDataSetChanged();
        onPageChanged();
    }

    private int addScreen(int screenId) {
        GridLayout page = new GridLayout(getContext());
        page.setColumnCount(mLauncher.mDeviceProfile.numColumns);
        page.setOnLongClickListener(v -> {
            mLauncher.showDefaultOptions(mTouchX, mTouchY);
            return true;
        });
        int index = mCustomContent == null ? 0 : 1;
        while (index < mPages.size() && mScreenIds.get(index) < screenId) {
            index++;
        }
        mPages.add(index, page);
        mScreenIds.add(index, screenId);
        return index;
    }

    /** Adds the empty custom content page to the left of the home pages (once). */
    public void createCustomContentContainer() {
        if (mCustomContent == null) {
            mCustomContent = new FrameLayout(getContext());
            mPages.add(0, mCustomContent);
            mScreenIds.add(0, Integer.MIN_VALUE);
            mAdapter.notifyDataSetChanged();
            onPageChanged();
        }
    }

    /** Fills the custom content page with the app's left page, which is returned. */
    public IContentLeftPage addToCustomContentPage(CustomContentCallbacks callbacks, String description) {
        createCustomContentContainer();
        mCustomContent.removeAllViews();
        View page = LayoutInflater.from(getContext()).inflate(R.layout.left_page_launcher3, mCustomContent, false);
        mCustomContent.addView(page);
        mCustomContent.setContentDescription(description);
        mCustomContentCallbacks = callbacks;
        return (IContentLeftPage) page;
    }

    private int getDefaultPage() {
        return mCustomContent == null ? 0 : 1;
    }

    boolean isOnDefaultPage() {
        return getCurrentItem() == getDefaultPage();
    }

    public void moveToDefaultScreen() {
        setCurrentItem(getDefaultPage(), true);
    }

    public void moveToDefaultScreenNoAmin() {
        setCurrentItem(getDefaultPage(), false);
    }

    public boolean isOnOrMovingToCustomContent() {
        return mCustomContent != null && (getCurrentItem() == 0
                || mScrollState != SCROLL_STATE_IDLE && mScrollPosition < 1f);
    }

    /** True while the launcher applies a state change. */
    public boolean isSwitchingState() {
        return mLauncher.getStateManager().isApplyingState();
    }

    /** Icons take touches once the pages have settled. */
    public boolean canTouchIcons() {
        return !isSwitchingState() && mScrollState == SCROLL_STATE_IDLE;
    }

    /** Drops the gesture in progress (page drag and pending long press). */
    public void resetTouchState() {
        cancelLongPress();
        for (View page : mPages) {
            page.cancelLongPress();
        }
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    /** Refreshes the dots of the home icons whose package the predicate accepts. */
    public void updateNotificationDots(Predicate<PackageUserKey> updatedDots) {
        for (View page : mPages) {
            if (page == mCustomContent) {
                continue;
            }
            ViewGroup group = (ViewGroup) page;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof BubbleTextView) {
                    PackageUserKey key = ((BubbleTextView) child).getPackageUserKey();
                    if (key != null && updatedDots.test(key)) {
                        ((BubbleTextView) child).applyDotState();
                    }
                }
            }
        }
    }

    public PageIndicatorDots getPageIndicator() {
        return mPageIndicator;
    }

    private boolean isScrollingBlocked() {
        return isOnOrMovingToCustomContent() && mCustomContentCallbacks != null
                && !mCustomContentCallbacks.isScrollingAllowed();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchX = ev.getX();
            mTouchY = ev.getY();
        }
        return !isScrollingBlocked() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !isScrollingBlocked() && super.onTouchEvent(ev);
    }

    private void onPageChanged() {
        if (mPageIndicator != null) {
            mPageIndicator.setMarkers(mPages.size(), getCurrentItem());
        }
        boolean shown = mCustomContentCallbacks != null && getCurrentItem() == 0;
        if (shown != mCustomContentShown) {
            mCustomContentShown = shown;
            if (shown) {
                mCustomContentCallbacks.onShow(false);
            } else {
                mCustomContentCallbacks.onHide();
            }
        }
    }

    private void hideCustomContent() {
        if (mCustomContentShown) {
            mCustomContentShown = false;
            mCustomContentCallbacks.onHide();
        }
    }
}
