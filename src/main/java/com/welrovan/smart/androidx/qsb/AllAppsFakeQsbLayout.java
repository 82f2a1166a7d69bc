/*
 * Long-pressing the bar builds a popup menu whose choices call the NexusLauncherActivity hosting
 * it. The open menu is kept in a static field so dismissOptions can close it from anywhere.
 * Showing a new menu closes the old one first.
 */
package com.welrovan.smart.androidx.qsb;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.androidx.NexusLauncherActivity;

/**
 * The drawer's search bar. A long press opens the drawer options: effect, settings, hidden apps,
 * and the pager or list style.
 */
public class AllAppsFakeQsbLayout extends LinearLayout {
    private static PopupMenu sOptions;

    public AllAppsFakeQsbLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnLongClickListener(v -> {
            showOptions();
            return true;
        });
    }

    private void showOptions() {
        dismissOptions();
        // The view must sit in a NexusLauncherActivity; any other host makes this cast throw.
        NexusLauncherActivity launcher = (NexusLauncherActivity) getContext();
        boolean pager = AppSettings.get(getContext()).getDrawerStyle() == AppSettings.DrawerType.Pager;
        PopupMenu menu = new PopupMenu(getContext(), this);
        menu.getMenu().add(0, 1, 0, R.string.drawer_effect);
        menu.getMenu().add(0, 2, 1, R.string.drawer_settings);
        menu.getMenu().add(0, 3, 2, R.string.drawer_hidden_apps);
        // The fourth item names the style to switch to: list while in pager style, pager
        // otherwise.
        menu.getMenu().add(0, 4, 3, pager ? R.string.drawer_style_list : R.string.drawer_style_pager);
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    launcher.openDrawerEffect();
                    break;
                case 2:
                    launcher.openDrawerSettings();
                    break;
                case 3:
                    launcher.openHiddenApps("AppDrawerMenu");
                    break;
                // Only item 4 reaches here, flipping between pager and list.
                default:
                    launcher.changeDrawerStyle(!pager);
                    break;
            }
            return true;
        });
        // Clears the field however the menu closes, so dismissOptions does not dismiss a menu that
        // is already gone.
        menu.setOnDismissListener(m -> sOptions = null);
        sOptions = menu;
        menu.show();
    }

    public static void dismissOptions() {
        if (sOptions != null) {
            sOptions.dismiss();
            sOptions = null;
        }
    }
}
