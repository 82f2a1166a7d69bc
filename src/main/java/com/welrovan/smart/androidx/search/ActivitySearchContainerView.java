package com.welrovan.smart.androidx.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.Launcher;
import com.android.launcher3.model.data.AppInfo;
import com.welrovan.smart.android.beta.R;

import java.util.Locale;

import com.welrovan.smart.androidx.search.utils.DataHandler;

/**
 * The search screen of an activity: a query box and the launcher's apps whose name holds the
 * query; a result starts its app.
 */
public abstract class ActivitySearchContainerView<T extends Activity> extends LinearLayout {
    private static final int COLUMNS = 4;
    private final EditText mQuery;
    private final GridLayout mResults;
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
        mQuery.setHint(R.string.search_hint);
        mQuery.setTextColor(Color.WHITE);
        mQuery.setHintTextColor(0xB3FFFFFF);
        mQuery.setSingleLine();
        mQuery.addTextChangedListener(mWatcher);
        addView(mQuery, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mResults = new GridLayout(context);
        mResults.setColumnCount(COLUMNS);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(mResults);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        DataHandler.get(context).connect(this);
    }

    /**
     * Lists again the apps that match the current query.
     */
    public void resetBuildUI() {
        mResults.removeAllViews();
        String query = mQuery.getText().toString().trim().toLowerCase(Locale.getDefault());
        if (query.isEmpty()) {
            return;
        }
        int cellWidth = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        for (AppInfo app : Launcher.getLauncher(getContext()).getAppsView().getAppsStore().getApps()) {
            if (String.valueOf(app.title).toLowerCase(Locale.getDefault()).contains(query)) {
                mResults.addView(new BubbleTextView(getContext(), app, app.icon), cellWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * A permission the search asked for was answered: search again with what it now allows.
     */
    public void onRequestPermissionsResultHandle() {
        resetBuildUI();
    }

    public void reset() {
        mQuery.setText("");
    }

    public void destroy() {
        mQuery.removeTextChangedListener(mWatcher);
    }
}
