/*
 * Shows a radio group for the drawer style and checks the button matching the stored value. On a
 * change, it writes the new style and flags the launcher to restart.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.widget.R;

/**
 * App drawer settings: the drawer style, paged or vertical, stored as the launcher's
 * changeDrawerStyle stores it. The launcher restarts on return to apply it.
 */
public class AppDrawerFragment extends BaseSettingFragment {

    @Override
    public int getTitleRes() {
        return com.welrovan.smart.android.beta.snakegame.R.string.setting_title_drawer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_drawer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RadioGroup group = view.findViewById(R.id.rg_drawer_style);
        // Any value other than Pager checks the vertical button, matching getDrawerStyle's
        // fallback to Drawer.
        group.check(AppSettings.get().getDrawerStyle() == AppSettings.DrawerType.Pager
                ? R.id.rb_drawer_pager : R.id.rb_drawer_vertical);
        group.setOnCheckedChangeListener((g, checkedId) -> {
            AppSettings.get().setDrawerStyle(checkedId == R.id.rb_drawer_pager
                    ? AppSettings.DrawerType.Pager : AppSettings.DrawerType.Drawer);
            // Nothing is rebuilt here; this flag is what makes the launcher restart and apply the
            // new style.
            SharedValues.mShouldRestart = true;
        });
    }
}
