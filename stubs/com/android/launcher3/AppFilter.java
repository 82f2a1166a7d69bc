// Replaces part of the launcher framework the app is built on: decides which apps the drawer shows.
package com.android.launcher3;

import android.content.ComponentName;
import android.content.Context;
import android.os.UserHandle;

public class AppFilter {

    public AppFilter(Context context) {
    }

    public boolean shouldShowApp(ComponentName app, UserHandle user) {
        return true;
    }

    /** The class named by R.string.app_filter_class (it takes a Context), else this base filter. */
    public static AppFilter newInstance(Context context) {
        String name = context.getString(R.string.app_filter_class);
        if (!name.isEmpty()) {
            try {
                return (AppFilter) Class.forName(name).getConstructor(Context.class).newInstance(context);
            } catch (ReflectiveOperationException e) {
                // A class that cannot be created throws here; Launcher3 logs it and falls back to
                // the base filter.
                throw new RuntimeException("Cannot create the app filter " + name, e);
            }
        }
        return new AppFilter(context);
    }
}
