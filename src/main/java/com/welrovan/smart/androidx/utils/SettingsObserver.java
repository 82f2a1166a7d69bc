/*
 * Describes a settings watcher; Secure registers one main-thread ContentObserver on the
 * Settings.Secure URI of every given key and, on any of their changes, reads the first key and
 * passes the result to onSettingChanged, which subclasses supply.
 */
package com.welrovan.smart.androidx.utils;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/** Watches system settings and reports the first key's state on each change. */
public interface SettingsObserver {

    void register(String key, String... extraKeys);

    void unregister();

    /** keySettingEnabled: the first key read as a number is 1; a key that is not a number counts as on. */
    void onSettingChanged(boolean keySettingEnabled);

    /** For Settings.Secure keys. register reports the current state at once. */
    abstract class Secure extends ContentObserver implements SettingsObserver {
        private final ContentResolver resolver;
        /**
         * Only this first key is read; changes to the extra keys trigger a read of it too.
         */
        private String key;

        public Secure(ContentResolver resolver) {
            super(new Handler(Looper.getMainLooper()));
            this.resolver = resolver;
        }

        @Override
        public void register(String key, String... extraKeys) {
            this.key = key;
            resolver.registerContentObserver(Settings.Secure.getUriFor(key), false, this);
            for (String extra : extraKeys)
                resolver.registerContentObserver(Settings.Secure.getUriFor(extra), false, this);
            // This first report runs on the calling thread, not through the Handler.
            onChange(true);
        }

        @Override
        public void unregister() {
            // Removes every registration register made, since all of them use this one observer.
            resolver.unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange) {
            // A key with no usable value reads the default 1.
            onSettingChanged(Settings.Secure.getInt(resolver, key, 1) == 1);
        }
    }
}
