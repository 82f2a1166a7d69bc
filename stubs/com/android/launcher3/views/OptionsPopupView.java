// Replaces part of the launcher framework the app is built on: the home screen's options.
package com.android.launcher3.views;

import com.android.launcher3.Launcher;
import com.android.launcher3.widget.picker.WidgetsFullSheet;

public class OptionsPopupView {

    /** Opens the widgets sheet over the home screen. */
    public static WidgetsFullSheet openWidgets(Launcher launcher) {
        return WidgetsFullSheet.show(launcher);
    }
}
