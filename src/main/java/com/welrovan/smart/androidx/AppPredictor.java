/*
 * Keeps the 12 most recently launched components as newline-joined ComponentKey strings in private
 * preferences. addToRecent rewrites that string, and getRecentApps parses it back.
 */
package com.welrovan.smart.androidx;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.launcher3.model.data.ItemInfo;
import com.android.launcher3.util.ComponentKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Recently launched apps, latest first, kept across restarts.
 */
public class AppPredictor {
    private static final String PREFS = "app_predictor";
    private static final String KEY_RECENT = "recent_apps";
    private static final int MAX_RECENT = 12;
    private final Context mContext;
    private final SharedPreferences mPrefs;

    public AppPredictor(Context context) {
        // The application context is kept, so a predictor never holds the caller's activity.
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void addToRecent(ItemInfo info) {
        ComponentKey key = info == null ? null : info.getComponentKey();
        if (key == null) {
            return;
        }
        List<String> recent = readRecent();
        String id = key.toString();
        // Removing first keeps each app once: with [A, B, C] stored, adding B gives [B, A, C].
        recent.remove(id);
        recent.add(0, id);
        while (recent.size() > MAX_RECENT) {
            recent.remove(recent.size() - 1);
        }
        mPrefs.edit().putString(KEY_RECENT, TextUtils.join("\n", recent)).apply();
    }

    public List<ComponentKey> getRecentApps() {
        List<ComponentKey> keys = new ArrayList<>();
        for (String id : readRecent()) {
            // Strings that no longer parse into a key come back null and are skipped.
            ComponentKey key = ComponentKey.fromString(id, mContext);
            if (key != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    private List<String> readRecent() {
        String stored = mPrefs.getString(KEY_RECENT, "");
        List<String> recent = new ArrayList<>();
        // An empty preference splits into one empty string, which is skipped, so nothing stored
        // gives an empty list.
        for (String id : stored.split("\n")) {
            if (!id.isEmpty()) {
                recent.add(id);
            }
        }
        return recent;
    }
}
