/*
 * Splits the app store's list into pages of columns × rows apps and shows each page as a
 * GridLayout in a horizontal RecyclerView that snaps one page at a time. The pages are rebuilt
 * when the view is first attached and whenever the store reports an update. On every scroll step,
 * each visible page's offset goes to EffectAdapter.transform with the chosen effect.
 */
package com.welrovan.smart.androidx.apps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.DeviceProfile;
import com.android.launcher3.Launcher;
import com.android.launcher3.model.data.AppInfo;
import com.welrovan.smart.androidx.EffectAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's apps in pages of one grid each, swiped sideways (pager drawer style).
 */
public class AppsPagedView extends RecyclerView {
    private final ArrayList<List<AppInfo>> mPages = new ArrayList<>();
    /**
     * Guards the store listener, so it is added once however often the view is reattached.
     */
    private boolean mListening;
    private int mEffect;

    public AppsPagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
        // PagerSnapHelper makes a fling or drag settle on a whole page.
        new PagerSnapHelper().attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                applyEffect();
            }
        });
        setAdapter(new Adapter<ViewHolder>() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                GridLayout page = new GridLayout(parent.getContext());
                page.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                return new ViewHolder(page) { };
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                DeviceProfile profile = Launcher.getLauncher(getContext()).getDeviceProfile();
                GridLayout page = (GridLayout) holder.itemView;
                // A recycled page still holds the previous page's icons, so it is emptied first.
                page.removeAllViews();
                page.setColumnCount(profile.numColumns);
                // Cells split the screen width evenly, e.g. 1080 px over 5 columns gives 216 px.
                int cellWidth = getResources().getDisplayMetrics().widthPixels / profile.numColumns;
                for (AppInfo app : mPages.get(position)) {
                    page.addView(new BubbleTextView(getContext(), app, app.icon), cellWidth,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }

            @Override
            public int getItemCount() {
                return mPages.size();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mListening) {
            mListening = true;
            Launcher.getLauncher(getContext()).getAppsView().getAppsStore()
                    .addUpdateListener(() -> resetAppList(false));
            resetAppList(false);
        }
    }

    /** The page-transition effect (an EffectAdapter position) drawn while the pages scroll. */
    public void setEffect(int effect) {
        mEffect = effect;
        applyEffect();
    }

    private void applyEffect() {
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            // A page's offset is its left edge over the view's width: in a 1080 px wide view, a
            // page whose left edge is at 540 gets 0.5. Before layout the width is 0, and every
            // page is treated as centred.
            EffectAdapter.transform(page, getWidth() == 0 ? 0f : (page.getLeft() - getPaddingLeft()) / (float) getWidth(), mEffect);
        }
    }

    /**
     * Lays the store's apps out again; toFirstPage also goes back to the first page.
     */
    public void resetAppList(boolean toFirstPage) {
        Launcher launcher = Launcher.getLauncher(getContext());
        DeviceProfile profile = launcher.getDeviceProfile();
        List<AppInfo> apps = launcher.getAppsView().getAppsStore().getApps();
        int perPage = profile.numColumns * profile.numRows;
        mPages.clear();
        for (int i = 0; i < apps.size(); i += perPage) {
            // Each page copies its slice, so later changes to the store's list don't alter the
            // pages. For example, 65 apps at 5 × 6 give pages of 30, 30 and 5, and no apps give no
            // pages.
            mPages.add(new ArrayList<>(apps.subList(i, Math.min(apps.size(), i + perPage))));
        }
        getAdapter().notifyDataSetChanged();
        if (toFirstPage) {
            scrollToPosition(0);
        }
    }
}
