// Replaces part of the launcher framework the app is built on: the app drawer.
package com.android.launcher3.allapps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.DragSource;
import com.android.launcher3.Launcher;
import com.android.launcher3.R;
import com.android.launcher3.model.data.AppInfo;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.androidx.apps.AppsPagedView;

/**
 * The installed apps as icons, in a vertical grid or (pager mode) in the app's AppsPagedView; a
 * click on an app goes through Launcher.startActivitySafely.
 */
public class LauncherAllAppsContainerView extends LinearLayout implements DragSource {

    private static final float OVERVIEW_SCALE = 0.8f;

    private final AllAppsStore mAppsStore = new AllAppsStore();
    private Launcher mLauncher;
    private View mHeader;
    private RecyclerView mAppsList;
    private boolean mPagerMode;
    private boolean mOverviewMode;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout cell = new FrameLayout(parent.getContext());
            cell.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(cell) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AppInfo app = mAppsStore.getApps().get(position);
            FrameLayout cell = (FrameLayout) holder.itemView;
            cell.removeAllViews();
            cell.addView(new BubbleTextView(cell.getContext(), app, app.icon));
        }

        @Override
        public int getItemCount() {
            return mAppsStore.getApps().size();
        }
    };

    public LauncherAllAppsContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLauncher = Launcher.getLauncher(getContext());
        mHeader = findViewById(R.id.search_container_all_apps);
        mHeader.setOnClickListener(mLauncher::openSearchFromDrawer);
        mAppsList = findViewById(R.id.apps_list_view);
        mAppsList.setLayoutManager(new GridLayoutManager(getContext(), mLauncher.getDeviceProfile().numColumns));
        mAppsList.setAdapter(mAdapter);
        mAppsStore.addUpdateListener(this::onAppsUpdated);
        // The style the user chose (NexusLauncherActivity.changeDrawerStyle, drawer settings).
        setDrawerMode(AppSettings.get(getContext()).getDrawerStyle() == AppSettings.DrawerType.Pager);
    }

    private void onAppsUpdated() {
        mAdapter.notifyDataSetChanged();
    }

    public AllAppsStore getAppsStore() {
        return mAppsStore;
    }

    public AppsPagedView getPagedView() {
        return findViewById(R.id.apps_paged_view);
    }

    /** Pager mode shows the AppsPagedView instead of the vertical grid. */
    public void setDrawerMode(boolean pager) {
        mPagerMode = pager;
        mAppsList.setVisibility(pager ? GONE : VISIBLE);
        getPagedView().setVisibility(pager ? VISIBLE : GONE);
    }

    /** Rebinds the apps (suggestions come from the same store). */
    public void updateSuggestions() {
        onAppsUpdated();
    }

    public void updateHeader() {
        mHeader.requestLayout();
        mHeader.invalidate();
    }

    /** Shrinks the drawer so the effect picker shows beside it. */
    public void enterOverviewMode() {
        mOverviewMode = true;
        View content = mPagerMode ? getPagedView() : mAppsList;
        content.setScaleX(OVERVIEW_SCALE);
        content.setScaleY(OVERVIEW_SCALE);
        mLauncher.updateEffectsPanel();
    }

    public boolean isInOverviewMode() {
        return mOverviewMode;
    }

    public void exitOverviewMode(boolean animate) {
        mOverviewMode = false;
        for (View content : new View[] {mAppsList, getPagedView()}) {
            content.setScaleX(1f);
            content.setScaleY(1f);
        }
        mLauncher.updateEffectsPanel();
    }
}
