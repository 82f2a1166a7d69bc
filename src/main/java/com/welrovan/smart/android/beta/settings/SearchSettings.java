/*
 * A thin view over AppSettings for the list of apps excluded from search, stored as a JSON string
 * list under its own key. get wraps the shared AppSettings in a new object on each call, setting
 * AppSettings up if needed, so instances hold no state of their own.
 */
package com.welrovan.smart.android.beta.settings;

import android.content.Context;

import java.util.ArrayList;

/** Search settings, kept with AppSettings. */
public class SearchSettings {

    private static final String EXCLUDED_APPS = "search_excluded_apps";
    private final AppSettings settings;

    private SearchSettings(AppSettings settings) {
        this.settings = settings;
    }

    public static SearchSettings get(Context context) {
        return new SearchSettings(AppSettings.get(context));
    }

    /** The apps left out of search as kept before they moved to the launcher's preferences. */
    public ArrayList<String> excludeAppInSearch() {
        return settings.getStringList(EXCLUDED_APPS);
    }

    public void excludeAppInSearch(ArrayList<String> apps) {
        settings.setStringList(EXCLUDED_APPS, apps);
    }
}
