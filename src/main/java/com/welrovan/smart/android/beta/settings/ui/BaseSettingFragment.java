/*
 * The base for settings pages: each subclass supplies a title resource. onResume puts that title
 * on the host activity and shows the up arrow when the activity has a support action bar.
 */
package com.welrovan.smart.android.beta.settings.ui;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A settings page shown over the main list. While it is on top, the activity shows its title and
 * the up arrow; SettingsActivity resets both when going back to the main list.
 */
public abstract class BaseSettingFragment extends Fragment {

    public abstract int getTitleRes();

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // A fragment that is no longer attached has no activity to update.
        if (activity == null) return;
        activity.setTitle(getTitleRes());
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
