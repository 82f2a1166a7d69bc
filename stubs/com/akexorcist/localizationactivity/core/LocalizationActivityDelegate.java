// Stand-in for the Localization library's activity delegate (library not served here): the chosen language is kept in
// the app's preferences, the activity's base context and resources are given that locale, and a change tells the
// listeners before and after the activity is recreated with it.
package com.akexorcist.localizationactivity.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalizationActivityDelegate {
    private static final String PREFS = "localization_language";
    private static final String KEY_LANGUAGE = "language";

    private final Activity activity;
    private final List<OnLocaleChangedListener> listeners = new ArrayList<>();
    private Locale createdWith;
    /** The chosen language, null while none has been chosen (the device's then applies untouched). */
    private Locale current;
    private Context localizedSource;
    private Context localizedContext;
    private Resources localizedResources;

    public LocalizationActivityDelegate(Activity activity) {
        this.activity = activity;
    }

    public void addOnLocaleChangedListener(OnLocaleChangedListener listener) {
        listeners.add(listener);
    }

    public void onCreate() {
        createdWith = getLanguage(activity);
    }

    /** Another screen may have changed the language meanwhile: this one is then recreated with it. */
    public void onResume(Context context) {
        if (createdWith != null && !createdWith.equals(getLanguage(context))) {
            notifyAndRecreate();
        }
    }

    public Context attachBaseContext(Context context) {
        current = storedLanguage(context);
        return localized(context);
    }

    public Context getApplicationContext(Context context) {
        if (context == null) return null;
        if (context == localizedSource && localizedContext != null) return localizedContext;
        Context result = localized(context);
        if (result != context) {
            localizedSource = context;
            localizedContext = result;
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public Resources getResources(Resources resources) {
        if (current == null || current.equals(localeOf(resources.getConfiguration()))) return resources;
        if (localizedResources == null || !current.equals(localeOf(localizedResources.getConfiguration()))) {
            localizedResources = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                    withLocale(resources.getConfiguration(), current));
        }
        return localizedResources;
    }

    public void setLanguage(Context context, String language) {
        setLanguage(context, new Locale(language));
    }

    public void setLanguage(Context context, String language, String country) {
        setLanguage(context, new Locale(language, country));
    }

    public void setLanguage(Context context, Locale locale) {
        if (locale.equals(getLanguage(context))) return;
        store(context, locale);
        notifyAndRecreate();
    }

    public void setLanguageWithoutNotification(Context context, String language) {
        store(context, new Locale(language));
    }

    public void setLanguageWithoutNotification(Context context, String language, String country) {
        store(context, new Locale(language, country));
    }

    public void setLanguageWithoutNotification(Context context, Locale locale) {
        store(context, locale);
    }

    /** The chosen language, or the device's while none has been chosen. */
    public Locale getLanguage(Context context) {
        Locale stored = storedLanguage(context);
        return stored != null ? stored : Locale.getDefault();
    }

    private void notifyAndRecreate() {
        for (OnLocaleChangedListener l : new ArrayList<>(listeners)) l.onBeforeLocaleChanged();
        createdWith = getLanguage(activity);
        activity.recreate();
        // This stub tells the listeners onAfterLocaleChanged on this same delegate right after
        // recreate() is requested. In the Localization library, the activity is instead marked
        // through an intent extra, and the recreated instance's delegate sends
        // onAfterLocaleChanged when it resumes.
        for (OnLocaleChangedListener l : new ArrayList<>(listeners)) l.onAfterLocaleChanged();
    }

    private void store(Context context, Locale locale) {
        prefs(context).edit().putString(KEY_LANGUAGE, locale.toLanguageTag()).apply();
        current = locale;
        localizedContext = null;
        Locale.setDefault(locale);
    }

    private Context localized(Context context) {
        if (current == null || current.equals(localeOf(context.getResources().getConfiguration()))) return context;
        Locale.setDefault(current);
        return context.createConfigurationContext(withLocale(context.getResources().getConfiguration(), current));
    }

    private static Locale storedLanguage(Context context) {
        String tag = prefs(context).getString(KEY_LANGUAGE, null);
        return tag == null ? null : Locale.forLanguageTag(tag);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Locale localeOf(Configuration config) {
        return config.getLocales().isEmpty() ? null : config.getLocales().get(0);
    }

    private static Configuration withLocale(Configuration base, Locale locale) {
        Configuration config = new Configuration(base);
        config.setLocales(new LocaleList(locale));
        return config;
    }
}
