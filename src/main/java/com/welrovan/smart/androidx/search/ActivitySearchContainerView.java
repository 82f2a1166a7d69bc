/*
 * Builds its whole layout in code: a bar with the query box above a scroll view that holds a
 * four-column result grid and a contact list. For a LauncherGestureCallback host, the bar also
 * gets a settings link. Every text change runs resetBuildUI, which clears both lists and fills
 * them again from the current query. The constructor registers with DataHandler and asks
 * SearchFactory to reload the contacts that resetBuildUI later reads. Permission answers come back
 * through onRequestPermissionsResultHandle, and destroy detaches the text watcher.
 */
package com.welrovan.smart.androidx.search;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.Launcher;
import com.android.launcher3.model.data.AppInfo;
import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LauncherAction;
import com.welrovan.smart.androidx.CMMAppFilter;
import com.welrovan.smart.androidx.NexusLauncherActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.welrovan.smart.androidx.search.utils.DataHandler;
import com.welrovan.smart.androidx.search.utils.SearchFactory;

/**
 * The search screen of an activity: a query box with a link to the search settings, the
 * launcher's apps whose name holds the query (less those left out of search; a result starts its
 * app) or, before a query, the recent apps, then the matching contacts, or a request for the contacts permission (answered with
 * request code 988).
 */
public abstract class ActivitySearchContainerView<T extends Activity> extends LinearLayout {
    private static final int COLUMNS = 4;
    private static final int REQUEST_CONTACTS = 988;
    private final EditText mQuery;
    private final GridLayout mResults;
    private final LinearLayout mContacts;
    private final TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            resetBuildUI();
        }
    };

    public ActivitySearchContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xF0212121);
        mQuery = new EditText(context);
        mQuery.setHint(R.string.search_apps_hint);
        mQuery.setTextColor(Color.WHITE);
        mQuery.setHintTextColor(0xB3FFFFFF);
        mQuery.setSingleLine();
        mQuery.addTextChangedListener(mWatcher);
        LinearLayout bar = new LinearLayout(context);
        bar.addView(mQuery, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // The settings link is added only when the context implements LauncherGestureCallback,
        // which opens the search settings with the source "Search".
        if (context instanceof LauncherAction.LauncherGestureCallback) {
            TextView settings = row(context, context.getString(R.string.search_settings));
            settings.setOnClickListener(v -> ((LauncherAction.LauncherGestureCallback) context).openSearchSettings("Search"));
            bar.addView(settings);
        }
        addView(bar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mResults = new GridLayout(context);
        mResults.setColumnCount(COLUMNS);
        mContacts = new LinearLayout(context);
        mContacts.setOrientation(VERTICAL);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.addView(mResults);
        content.addView(mContacts);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(content);
        // Weight 1 with zero height lets the results take all the space under the bar.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        DataHandler.get(context).connect(this);
        SearchFactory.Companion.getInstance(context).reloadAllContacts();
    }

    private static TextView row(Context context, CharSequence text) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextColor(Color.WHITE);
        // 12 dp turned into pixels, e.g. 36 px at density 3.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        return row;
    }

    /**
     * Lists again the apps that match the current query; with no query, the recently launched
     * apps, latest first.
     */
    public void resetBuildUI() {
        mResults.removeAllViews();
        mContacts.removeAllViews();
        // Trimmed and lower-cased in the default locale, so "  Cam " matches an app titled
        // "Camera".
        String query = mQuery.getText().toString().trim().toLowerCase(Locale.getDefault());
        Context context = getContext();
        // Four equal cells across the screen, e.g. 270 px each on a 1080 px screen.
        int cellWidth = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        if (query.isEmpty()) {
            if (context instanceof NexusLauncherActivity) {
                for (AppInfo app : ((NexusLauncherActivity) context).getRecentAppsList()) {
                    addResult(app, cellWidth);
                }
            }
            // An empty query returns before the contact step, so no contacts and no permission
            // request are shown.
            return;
        }
        for (AppInfo app : searchableApps(context)) {
            if (String.valueOf(app.title).toLowerCase(Locale.getDefault()).contains(query)) {
                addResult(app, cellWidth);
            }
        }
        // Without READ_CONTACTS, only the one request row is shown. Tapping it asks the Activity
        // host for the permission, and contacts are never matched in this state.
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            TextView ask = row(context, context.getString(R.string.search_contacts_permission));
            ask.setOnClickListener(v -> ((Activity) context).requestPermissions(
                    new String[] {Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS));
            mContacts.addView(ask);
            return;
        }
        // Contact names are matched the same way as app titles, by lowercase substring.
        for (String name : SearchFactory.Companion.getInstance(context).getContacts()) {
            if (name.toLowerCase(Locale.getDefault()).contains(query)) {
                mContacts.addView(row(context, name));
            }
        }
    }

    /** Lists the app as a result, unless it is left out of search. */
    private void addResult(AppInfo app, int cellWidth) {
        // Applies to recents and matches alike, so an app left out of search never appears here.
        if (!CMMAppFilter.isExcludedSearch(getContext(), app.getComponentKey())) {
            mResults.addView(new BubbleTextView(getContext(), app, app.icon), cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** The drawer's apps, and the hidden ones the model loaded too unless hidden apps are left out of search. */
    private static List<AppInfo> searchableApps(Context context) {
        Launcher launcher = Launcher.getLauncher(context);
        // Copied, so adding hidden apps does not change the store's own list.
        List<AppInfo> apps = new ArrayList<>(launcher.getAppsView().getAppsStore().getApps());
        if (!AppSettings.get(context).hideHiddenAppInSearch()) {
            // Only apps the model loaded that CMMAppFilter marks hidden are added. With
            // hideHiddenAppInSearch on, only the drawer's apps are searched.
            for (AppInfo app : launcher.getModel().getFilteredApps()) {
                if (CMMAppFilter.isHiddenApp(context, app.getComponentKey())) {
                    apps.add(app);
                }
            }
        }
        return apps;
    }

    /**
     * A permission the search asked for was answered: search again with what it now allows.
     */
    public void onRequestPermissionsResultHandle() {
        // Contacts are reloaded first, so the rebuilt list can use a newly granted permission.
        SearchFactory.Companion.getInstance(getContext()).reloadAllContacts();
        resetBuildUI();
    }

    public void reset() {
        // Clearing the text fires the watcher, so the view falls back to the recent apps.
        mQuery.setText("");
    }

    public void destroy() {
        // After this, edits to the box no longer rebuild the results.
        mQuery.removeTextChangedListener(mWatcher);
    }
}
