/*
 * Base for home-screen tests: startHome clears the first-launch flag, installs Mail and Maps,
 * starts the launcher with an explicit-component HOME intent and keeps the controller. Subclasses
 * can then drive the lifecycle through that controller. The other helpers poll for work done off
 * the main thread, switch the shadow network on or off, read started activities, find views by
 * text and send synthetic one- or multi-finger drags to the drag layer.
 */
package com.welrovan.smart.androidx;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovan.smart.android.beta.Launcher;
import com.welrovan.smart.android.beta.ServerTestBase;
import com.welrovan.smart.android.beta.settings.AppSettings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** Starts the HOME activity as the system does, with first launch done and a few launchable apps installed. */
abstract class HomeTestBase extends ServerTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until startHome runs; it then holds the controller of the last activity started.
     */
    ActivityController<Launcher> controller;

    Launcher startHome() {
        AppSettings.get(app).setAppFirstLaunch(false);
        install("com.example.mail", "Mail");
        install("com.example.maps", "Maps");
        // Unlike HomeScreenTest, the intent names the Launcher component explicitly.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setComponent(new ComponentName(app, Launcher.class));
        controller = Robolectric.buildActivity(Launcher.class, home).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Idles the main looper until the condition holds (work done on the app's IO thread), 5 s at most. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 250 tries of 20 ms, 5 s in all. When time runs out it returns quietly, so
        // callers must assert the condition themselves.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * On gives the active network capabilities with INTERNET; off sets its capabilities to null.
     */
    void setNetwork(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = null;
        if (on) {
            capabilities = ShadowNetworkCapabilities.newInstance();
            Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        Shadows.shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    void install(String pkg, String label) {
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        pm.installPackage(pi);
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        // The activity gets the same label and ApplicationInfo as the package, so lookups through
        // the activity see the label too.
        ActivityInfo info = pm.addActivityIfNotPresent(cn);
        info.nonLocalizedLabel = label;
        info.applicationInfo = ai;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // addIntentFilterForActivity declares a checked NameNotFoundException; it is rethrown
        // unchecked so install needs no throws clause.
        try {
            pm.addIntentFilterForActivity(cn, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Intent nextStarted(Launcher launcher) {
        return Shadows.shadowOf(launcher).getNextStartedActivity();
    }

    /** The first view under root that shows text, clicked as a user taps it. */
    static View withText(View root, CharSequence text) {
        // Depth-first and pre-order. It returns the first TextView whose text equals the given
        // text exactly, or null when there is none.
        if (root instanceof TextView && text.toString().contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A straight drag on the launcher's root view from (x, y) by dy, with the given number of fingers. */
    static void drag(Launcher launcher, float x, float y, float dy, int fingers) {
        View root = launcher.getDragLayer();
        // Every event shares this down time and is timed from it: moves 10 ms apart and the up at
        // 60 ms.
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, x, y, 1));
        // The second finger's down carries pointer index 1 in the action's index bits.
        if (fingers > 1) root.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 2));
        // Five moves, each adding a fifth of dy: with dy = 500, y steps through +100, +200 … +500.
        for (int i = 1; i <= 5; i++) {
            root.dispatchTouchEvent(event(t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 5, fingers));
        }
        root.dispatchTouchEvent(event(t + 60, MotionEvent.ACTION_UP, x, y + dy, fingers));
    }

    /**
     * Pointer i gets id i, a finger tool type and x + i * 100 at the same y, so two fingers sit
     * 100 px apart. The trailing arguments to obtain are zero, with 1 for both precisions.
     */
    private static MotionEvent event(long t, int action, float x, float y, int fingers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + i * 100;
            coords[i].y = y;
        }
        return MotionEvent.obtain(t, t, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
