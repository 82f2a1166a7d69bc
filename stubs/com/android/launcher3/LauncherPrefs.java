// Replaces part of the launcher framework the app is built on: the launcher's own preferences.
package com.android.launcher3;

import android.content.Context;
import android.content.SharedPreferences;

public class LauncherPrefs {

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.android.launcher3.prefs", Context.MODE_PRIVATE);
    }
}
