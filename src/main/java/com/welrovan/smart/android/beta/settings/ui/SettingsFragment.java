/*
 * Wires each id in ROWS to openRow. Themes and About start activities from the host activity with
 * request codes it handles. The other rows add their page over the settings container, hide this
 * list, and push a back-stack entry whose name is the page's tag. When the activity is first
 * created with a non-zero SettingsActivity.EXTRA_ID, that row opens at once. The list title is set
 * only while the back stack is empty.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welrovan.smart.android.beta.R;

/**
 * Main settings list. Each row opens its page on top of this list (on the back stack, under the
 * tag SettingsActivity looks up) or its screen. SettingsActivity.EXTRA_ID opens a row's page
 * directly.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /** Request codes SettingsActivity.onActivityResult handles: theme change, ad trigger. */
    static final int REQUEST_THEMES = 4390;
    /**
     * Started through the activity, so the result reaches SettingsActivity rather than this
     * fragment.
     */
    static final int REQUEST_ABOUT = 51;

    /**
     * Only these ids get a click listener; a row left out does nothing when tapped.
     */
    private static final int[] ROWS = {R.id.lin_general, R.id.lin_applock, R.id.lin_hideapps,
            R.id.lin_locker, R.id.lin_permission, R.id.lin_search, R.id.lin_app_drawer,
            R.id.lin_themes, R.id.lin_about};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (int id : ROWS) {
            view.findViewById(id).setOnClickListener(this);
        }
        // Only on first creation, so restoring state does not push the same page a second time.
        if (savedInstanceState == null && getActivity() != null) {
            // 0 is the default and means no row was asked for.
            int id = getActivity().getIntent().getIntExtra(SettingsActivity.EXTRA_ID, 0);
            if (id != 0) {
                openRow(id);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only while no page is on top; a page sets its own title.
        if (getParentFragmentManager().getBackStackEntryCount() == 0 && getActivity() != null) {
            getActivity().setTitle(com.welrovan.smart.android.beta.snakegame.R.string.title_cmm_setting);
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        openRow(v.getId());
    }

    void openRow(int id) {
        if (id == R.id.lin_themes) {
            // Not a fragment page: the back stack stays empty and this list stays visible
            // underneath.
            requireActivity().startActivityForResult(new Intent(getActivity(), ThemesActivity.class), REQUEST_THEMES);
            return;
        }
        if (id == R.id.lin_about) {
            requireActivity().startActivityForResult(new Intent(getActivity(), WebActivity.class), REQUEST_ABOUT);
            return;
        }
        Fragment page;
        String tag;
        if (id == R.id.lin_general) {
            page = GeneralSettingFragment.getInstance();
            tag = "tag_general";
        } else if (id == R.id.lin_applock) {
            page = new AppLockSettingFragment();
            tag = "tag_applock";
        } else if (id == R.id.lin_hideapps) {
            page = new HiddenAppsFragment();
            tag = "tag_hiddenapps";
        } else if (id == R.id.lin_locker) {
            page = new LockSettingFragment();
            tag = "tag_lockscreen";
        } else if (id == R.id.lin_permission) {
            page = new PermissionsCheckFragment();
            tag = "tag_permission";
        } else if (id == R.id.lin_search) {
            page = new SearchFragment();
            tag = "tag_search";
        } else if (id == R.id.lin_app_drawer) {
            page = new AppDrawerFragment();
            tag = "tag_drawer";
        } else {
            // Unknown ids open nothing.
            return;
        }
        FragmentManager fm = getParentFragmentManager();
        // The page is added and this list only hidden, so the list keeps its state, and popping
        // the entry shows it again. Example: lin_search adds a SearchFragment under "tag_search",
        // and the entry carries the same name.
        fm.beginTransaction()
                .add(com.welrovan.smart.android.beta.widget.R.id.content_settings, page, tag)
                .hide(this)
                .addToBackStack(tag)
                .commit();
    }
}
