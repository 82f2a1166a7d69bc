/*
 * Loads every launcher activity once when the view is created, sorted by label ignoring case, and
 * shows them in a ListView. Each row's checkbox mirrors CMMAppFilter.isExcludedSearch. Tapping a
 * row writes the opposite of that state. The hide-hidden row and the reset row change settings and
 * then refresh the adapter, which reads each row's state again from CMMAppFilter. The list itself
 * is loaded only here; onResume only rebinds rows.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.widget.R;
import com.welrovan.smart.androidx.CMMAppFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Search settings: whether hidden apps are left out of search (the exclusions then follow the
 * hidden apps), and the installed apps, each with a check that leaves it out of search results.
 */
public class SearchFragment extends BaseSettingFragment {

    /**
     * ResolveInfo is kept, so labels and icons are loaded again each time a row is bound.
     */
    private final List<ResolveInfo> apps = new ArrayList<>();
    private AppsAdapter adapter;

    @Override
    public int getTitleRes() {
        return com.welrovan.smart.android.beta.snakegame.R.string.setting_title_search;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PackageManager pm = requireContext().getPackageManager();
        apps.clear();
        // Unlike LockedAppsFragment, this app's own launcher activities stay in the list.
        apps.addAll(pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0));
        // Each comparison loads both labels again; ties keep the query's order because the sort is
        // stable.
        Collections.sort(apps, (a, b) -> String.valueOf(a.loadLabel(pm)).compareToIgnoreCase(String.valueOf(b.loadLabel(pm))));
        adapter = new AppsAdapter();
        ListView list = view.findViewById(R.id.list_search_apps);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) -> {
            Context context = requireContext();
            ComponentKey key = keyOf(apps.get(position));
            // Reads the current exclusion and writes its opposite, so two taps restore the first
            // state.
            CMMAppFilter.hideComponentSearch(context, key, !CMMAppFilter.isExcludedSearch(context, key));
            adapter.notifyDataSetChanged();
        });
        CheckBox hideHidden = view.findViewById(R.id.cb_search_hide_hidden);
        hideHidden.setChecked(AppSettings.get().hideHiddenAppInSearch());
        view.findViewById(R.id.lin_search_hide_hidden).setOnClickListener(v -> {
            // The box is toggled first and its new state is what gets stored.
            hideHidden.toggle();
            AppSettings.get().setHideHiddenAppInSearch(hideHidden.isChecked());
            adapter.notifyDataSetChanged();
        });
        view.findViewById(R.id.lin_search_reset).setOnClickListener(v -> {
            CMMAppFilter.resetAppFilterSearch(requireContext());
            adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null before the first view exists; rebinding shows changes to exclusions made while the
        // page was away.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private static ComponentKey keyOf(ResolveInfo info) {
        // The same user-scoped key as in LockedAppsFragment, so CMMAppFilter sees the same
        // component from both pages.
        return new ComponentKey(new ComponentName(info.activityInfo.packageName, info.activityInfo.name),
                Process.myUserHandle());
    }

    private class AppsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row view is rebound instead of inflated again.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.layout_item_search_app, parent, false);
            }
            ResolveInfo info = apps.get(position);
            PackageManager pm = parent.getContext().getPackageManager();
            ((ImageView) view.findViewById(R.id.search_app_icon)).setImageDrawable(info.loadIcon(pm));
            ((TextView) view.findViewById(R.id.search_app_name)).setText(info.loadLabel(pm));
            ((CheckBox) view.findViewById(R.id.search_app_check))
                    .setChecked(CMMAppFilter.isExcludedSearch(parent.getContext(), keyOf(info)));
            return view;
        }
    }
}
