// Replaces part of the launcher framework the app is built on: the sheet listing the installed widgets.
package com.android.launcher3.widget.picker;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.launcher3.AbstractFloatingView;
import com.android.launcher3.Launcher;
import com.android.launcher3.R;

import java.util.List;

@SuppressLint("ViewConstructor")
public class WidgetsFullSheet extends AbstractFloatingView {

    private WidgetsFullSheet(Launcher launcher) {
        super(launcher);
        setBackgroundColor(0x99000000);
        float density = launcher.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout list = new LinearLayout(launcher);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(pad, pad, pad, pad);
        list.addView(label(launcher, launcher.getString(R.string.l3_widgets), 20));
        List<AppWidgetProviderInfo> providers = AppWidgetManager.getInstance(launcher).getInstalledProviders();
        if (providers.isEmpty()) {
            list.addView(label(launcher, launcher.getString(R.string.l3_no_widgets), 14));
        }
        // Each provider is only a text label here, with no preview and no way to drag it onto
        // home; the launcher's sheet shows previews that can be placed.
        for (AppWidgetProviderInfo info : providers) {
            list.addView(label(launcher, info.loadLabel(launcher.getPackageManager()), 14));
        }

        ScrollView sheet = new ScrollView(launcher);
        sheet.setClickable(true);
        sheet.setBackgroundColor(0xFF37474F);
        sheet.addView(list);
        addView(sheet, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (360 * density), Gravity.BOTTOM));
    }

    private static TextView label(Launcher launcher, CharSequence text, int sp) {
        TextView view = new TextView(launcher);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setPadding(0, sp / 2, 0, sp / 2);
        return view;
    }

    public static WidgetsFullSheet show(Launcher launcher) {
        WidgetsFullSheet sheet = new WidgetsFullSheet(launcher);
        sheet.open(launcher);
        return sheet;
    }

    @Override
    protected boolean isOfType(int type) {
        return (type & TYPE_WIDGETS_FULL_SHEET) != 0;
    }
}
