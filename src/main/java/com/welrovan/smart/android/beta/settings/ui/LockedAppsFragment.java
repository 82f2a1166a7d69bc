/*
 * Lists every launcher activity except this app's own, sorted by label, as rows with an icon, a
 * name and a checkbox. The list is rebuilt on each resume. Each checkbox reads and writes through
 * isChecked and setChecked, which HiddenAppsFragment overrides to switch the list from locked to
 * hidden. The shared layout's lock row is hidden here; the subclass shows it again after calling
 * super.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.androidx.CMMAppFilter;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

/**
 * The installed apps, each with a check that tells whether the app lock guards it.
 */
public class LockedAppsFragment extends BaseSettingFragment {

    /**
     * One row's data; the key pairs the component with the current user.
     */
    private static class App {
        final ComponentKey key;
        final CharSequence label;
        final Drawable icon;

        App(ComponentKey key, CharSequence label, Drawable icon) {
            this.key = key;
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * Filled only by loadApps and read by the adapter by position, so it must not change between a
     * clear and the notify.
     */
    private final List<App> apps = new ArrayList<>();
    /**
     * Created with the fragment, so it survives view recreation and is attached again to each new
     * RecyclerView.
     */
    private final AppsAdapter adapter = new AppsAdapter();

    public static LockedAppsFragment getInstance() {
        return new LockedAppsFragment();
    }

    @Override
    public int getTitleRes() {
        return com.welrovan.smart.android.beta.snakegame.R.string.setting_title_locked_apps;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hidden_apps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.activity_hide_apps_recycler_view);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        list.setAdapter(adapter);
        view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_hidden).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up apps installed or removed while the page was away.
        loadApps();
    }

    /** The launchable apps other than this launcher, by label. */
    protected void loadApps() {
        Context context = getContext();
        // Detached: the old rows stay as they are.
        if (context == null) return;
        PackageManager pm = context.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        apps.clear();
        for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
            // Skips every activity of this launcher's own package.
            if (info.activityInfo.packageName.equals(context.getPackageName())) continue;
            // The key is built the same way in SearchFragment, so both pages address the same
            // component and user.
            ComponentKey key = new ComponentKey(new android.content.ComponentName(info.activityInfo.packageName,
                    info.activityInfo.name), Process.myUserHandle());
            apps.add(new App(key, info.loadLabel(pm), info.loadIcon(pm)));
        }
        // A locale-aware Collator orders labels as the user's language does, not by raw character
        // codes.
        Collator collator = Collator.getInstance();
        apps.sort((a, b) -> collator.compare(String.valueOf(a.label), String.valueOf(b.label)));
        adapter.notifyDataSetChanged();
    }

    /**
     * Hook for the row's checked state; the subclass points it at the hidden-app list.
     */
    protected boolean isChecked(Context context, ComponentKey key) {
        return CMMAppFilter.isLockedApp(context, key);
    }

    protected void setChecked(Context context, ComponentKey key, boolean checked) {
        CMMAppFilter.lockComponent(context, key, checked);
    }

    private class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView name;
            final CheckBox check;

            /**
             * Tapping anywhere on the row toggles the box, which fires the listener that
             * onBindViewHolder set for this row's current app.
             */
            Holder(View item) {
                super(item);
                icon = item.findViewById(R.id.hide_app_icon);
                name = item.findViewById(R.id.hide_app_name);
                check = item.findViewById(R.id.hide_app_checkbox);
                item.findViewById(R.id.hide_app_container).setOnClickListener(v -> check.toggle());
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lean_item_hide_app, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            App app = apps.get(position);
            Context context = holder.itemView.getContext();
            holder.icon.setImageDrawable(app.icon);
            holder.name.setText(app.label);
            // Cleared first so that setChecked on a recycled holder does not fire the old listener
            // and write this row's state onto the previous app's key.
            holder.check.setOnCheckedChangeListener(null);
            holder.check.setChecked(isChecked(context, app.key));
            // Captures this row's key; a change writes at once through the setChecked hook.
            holder.check.setOnCheckedChangeListener((button, checked) -> setChecked(context, app.key, checked));
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    }
}
