/*
 * Resolves the icon pack in use, reads its appfilter into a map from component to drawable name,
 * and hands out icons and the pack's wallpaper from that map. The name comes from AppSettings;
 * load opens it with openPack, fills it with readAppFilter and publishes it in the shared volatile
 * currentPack, setting loaded. Loading runs on the single worker of applyIconPackAsync or on the
 * first getIcon; load is synchronized on the class, so the two never interleave. onTerminate stops
 * the worker and clears the shared state, so the next getIcon reads the pack again.
 */
package com.welrovan.smart.androidx.themepack;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.ThemeSettings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The icon pack in use. A pack is an installed app (or this app) with an appfilter (res/xml or
 * assets) mapping components to its drawables, or a downloaded icon pack ("_" + uuid) or store theme
 * ("~" + package) whose folder holds appfilter.xml, icons/ and wallpaper.png. Its icons stand in for
 * the apps' own.
 */
public class CustomIconUtils {
    /**
     * Drawable name an installed pack uses for its wallpaper.
     */
    private static final String WALLPAPER = "theme_wallpaper";
    /**
     * Created on the first applyIconPackAsync and dropped by onTerminate, both under the class
     * lock.
     */
    private static ExecutorService executor;
    private static volatile IconPack currentPack;
    /**
     * Set by load even when reading fails, so getIcon does not retry the read on every call after
     * a failure.
     */
    private static volatile boolean loaded;

    /**
     * One opened pack: dir is set for a downloaded pack or theme folder; otherwise pkg and res
     * point at an app's resources.
     */
    private static class IconPack {
        final Map<ComponentName, String> icons = new HashMap<>();
        String pkg;
        Resources res;
        File dir;

        /**
         * A folder pack decodes icons/<name>.png from disk; an app pack looks the name up among
         * its drawables. A missing file or an unknown name gives null.
         */
        Drawable drawable(String name) {
            if (dir != null) {
                Bitmap b = BitmapFactory.decodeFile(new File(dir, "icons/" + name + ".png").getPath());
                return b == null ? null : new BitmapDrawable(Resources.getSystem(), b);
            }
            int id = res.getIdentifier(name, "drawable", pkg);
            return id == 0 ? null : res.getDrawable(id, null);
        }

        Bitmap wallpaper() {
            if (dir != null)
                return BitmapFactory.decodeFile(new File(dir, "wallpaper.png").getPath());
            int id = res.getIdentifier(WALLPAPER, "drawable", pkg);
            return id == 0 ? null : BitmapFactory.decodeResource(res, id);
        }
    }

    /**
     * Any failure while opening, such as a package that is not installed, counts as not a
     * provider.
     */
    public static boolean isPackProvider(Context context, String pkg) {
        try {
            return openPack(context, pkg) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static void setCurrentPack(Context context, String pkg, String type) {
        // Prefixes the name by type so openPack can tell the sources apart: dy_iconpack gives "_"
        // + pkg, dy_theme gives "~" + pkg, any other type the bare package. Only the choice is
        // stored; nothing is read until load runs.
        AppSettings.get(context).setIconPack(("dy_iconpack".equals(type) ? "_" : "dy_theme".equals(type) ? "~" : "") + pkg);
    }

    /**
     * Loads the pack named in the settings on a worker thread; the callback runs there afterwards,
     * whether or not the pack could be read.
     */
    public static void applyIconPackAsync(Context context, Runnable callback) {
        // The application context is captured so the queued task does not hold on to an activity.
        Context app = context.getApplicationContext();
        synchronized (CustomIconUtils.class) {
            if (executor == null)
                executor = Executors.newSingleThreadExecutor();
            // One thread runs requests in order, so when several are queued the pack named last in
            // the settings is what stays loaded; the callback runs in finally even if load throws.
            executor.execute(() -> {
                try {
                    load(app);
                } finally {
                    if (callback != null)
                        callback.run();
                }
            });
        }
    }

    /**
     * The current pack's icon for an app, or null when the pack has none for it. The stored pack
     * is read on first use.
     */
    public static Drawable getIcon(Context context, ComponentName component) {
        // The first call loads on the calling thread, waiting on the class lock if a worker load
        // is running.
        if (!loaded)
            load(context.getApplicationContext());
        // Read once into a local so a reload during the call cannot swap packs between lookup and
        // decode.
        IconPack p = currentPack;
        String name = p == null ? null : p.icons.get(component);
        // Decode or resource errors give null, the same as a component the pack does not map.
        try {
            return name == null ? null : p.drawable(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the current pack's wallpaper, when it has one, and tells the launcher.
     */
    public static void setWallpaper(Activity activity) {
        // Uses whatever pack is already loaded; nothing is read here, so before any load the call
        // does nothing.
        IconPack p = currentPack;
        Bitmap wallpaper = p == null ? null : p.wallpaper();
        if (wallpaper == null)
            return;
        try {
            WallpaperManager.getInstance(activity).setBitmap(wallpaper);
            // Sent only after setBitmap succeeds; a failure skips the broadcast.
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(
                    new Intent("com.welrovan.smart.android.beta.action.ACTION_THEME_WALLPAPER_CHANGED"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The system's own night mode: an activity's configuration holds the mode that a screen set. */
    public static boolean isDarkTheme(Context context) {
        return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void initThemeSettings(Context context) {
        // Initializes ThemeSettings once, with the theme built from the stored pack name.
        if (ThemeSettings.get() == null)
            ThemeSettings.init(context.getApplicationContext(), ThemeFactory.get(context.getApplicationContext()).getTheme());
    }

    /**
     * Falls back to this app's own pack when the stored pack is gone.
     */
    public static void updateShared(Context context) {
        // An unset or empty name is left alone, since load already falls back to this app's pack
        // for it.
        String pack = AppSettings.get(context).getIconPack();
        if (pack != null && !pack.isEmpty() && !isPackProvider(context, pack))
            AppSettings.get(context).setIconPack(context.getPackageName());
    }

    public static void onTerminate() {
        synchronized (CustomIconUtils.class) {
            // shutdownNow interrupts a running load and drops queued ones, so the callbacks of
            // dropped requests never run.
            if (executor != null)
                executor.shutdownNow();
            executor = null;
        }
        // Clearing loaded makes the next getIcon read the pack again.
        currentPack = null;
        loaded = false;
    }

    /** Reads the pack named in the settings (this app's own when none is). */
    private static synchronized void load(Context app) {
        try {
            String pack = AppSettings.get(app).getIconPack();
            // A name that openPack rejects leaves currentPack null, so getIcon then returns null
            // for every app.
            IconPack p = openPack(app, pack == null || pack.isEmpty() ? app.getPackageName() : pack);
            if (p != null)
                readAppFilter(p);
            currentPack = p;
        } catch (Exception e) {
            // Opening or parsing errors drop the pack entirely; a partly filled map is never
            // published, because currentPack is set only after readAppFilter returns.
            currentPack = null;
        }
        loaded = true;
    }

    private static IconPack openPack(Context context, String pack) throws Exception {
        IconPack p = new IconPack();
        // "~" selects the dy_theme folder and "_" the dy_iconpack folder, keyed by the rest of the
        // name; e.g. "~abc" looks for the dy_theme folder of abc. The folder counts only if it
        // holds appfilter.xml.
        if (pack.startsWith("_") || pack.startsWith("~")) {
            p.dir = DyLocalPrefRepository.packFolder(context, pack.startsWith("~") ? "dy_theme" : "dy_iconpack", pack.substring(1));
            return new File(p.dir, "appfilter.xml").isFile() ? p : null;
        }
        p.pkg = pack;
        // This app's resources come from the context; another package's come from PackageManager,
        // which throws when it is not installed.
        p.res = pack.equals(context.getPackageName()) ? context.getResources()
                : context.getPackageManager().getResourcesForApplication(pack);
        // A compiled res/xml appfilter is preferred; the assets copy is the fallback and is opened
        // here only to prove it exists.
        if (p.res.getIdentifier("appfilter", "xml", pack) != 0)
            return p;
        try (InputStream in = p.res.getAssets().open("appfilter.xml")) {
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    private static void readAppFilter(IconPack p) throws Exception {
        XmlPullParser parser;
        InputStream in = null;
        // Folder packs never use the resource route: id stays 0 and the file stream is read
        // instead.
        int id = p.dir == null ? p.res.getIdentifier("appfilter", "xml", p.pkg) : 0;
        if (id != 0) {
            // Resource XML comes with its own parser, so in stays null and there is no stream to
            // close.
            parser = p.res.getXml(id);
        } else {
            in = p.dir != null ? new FileInputStream(new File(p.dir, "appfilter.xml")) : p.res.getAssets().open("appfilter.xml");
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
        }
        try {
            // Walks every parser event; only item start tags with both a component and a drawable
            // attribute, and a component starting ComponentInfo{, are taken.
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG || !"item".equals(parser.getName()))
                    continue;
                String component = parser.getAttributeValue(null, "component");
                String drawable = parser.getAttributeValue(null, "drawable");
                if (component == null || drawable == null || !component.startsWith("ComponentInfo{"))
                    continue;
                // 14 is the length of "ComponentInfo{" and the last character is the closing
                // brace, so "ComponentInfo{a.b/a.b.Main}" becomes "a.b/a.b.Main". A value without
                // a slash unflattens to null and is skipped; a repeated component keeps the later
                // drawable.
                ComponentName cn = ComponentName.unflattenFromString(component.substring(14, component.length() - 1));
                if (cn != null)
                    p.icons.put(cn, drawable);
            }
        } finally {
            // Closes the file or asset stream whether or not parsing failed.
            if (in != null)
                in.close();
        }
    }
}
