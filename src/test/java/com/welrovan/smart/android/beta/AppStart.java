/*
 * Drives the app's start-up under Robolectric against the test server of ServerTestBase. It
 * resolves the HOME activity the manifest declares in this package, builds it through setup, then
 * follows a chain of at most five activities, each the next one the previous screen started within
 * this package. Every screen is logged with whether it is finishing and drawn to a PNG by
 * snapshot.
 */
package com.welrovan.smart.android.beta;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start (README): online, with the local server up and the host setting on it, Robolectric creates
 * LauncherApplication from the manifest; this then starts the HOME activity and follows the activities the
 * app itself starts, printing each screen and writing a PNG of it to target/start/.
 * Not a test: run with mvn -q test -Dtest=AppStart (-Dstart.firstLaunchDone=true for a later start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi", shadows = ShadowOnlineNetwork.class)
public class AppStart extends ServerTestBase {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName() + ", server " + server.baseUrl());
        // Set before any activity is built, so the first screen already sees the first launch as
        // done.
        if (Boolean.getBoolean("start.firstLaunchDone")) {
            com.welrovan.smart.android.beta.settings.AppSettings.get(app).setAppFirstLaunch(false);
        }
        // setPackage limits resolution to this app's own activities.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(home, 0);
        // With no HOME activity there is nothing to start, so the run ends without failing.
        if (info == null) {
            System.out.println("No HOME activity in the manifest: the home screen is not built yet.");
            return;
        }
        Intent next = home.setComponent(new ComponentName(app, info.activityInfo.name));
        // The hop limit bounds a chain of activities that keep starting one another; e.g. A
        // starting B starting C takes three hops.
        for (int hop = 0; next != null && hop < 5; hop++) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start and resume and makes it visible;
            // idling the main looper then runs the work it posted, so the screen is captured
            // settled.
            Activity activity = Robolectric.buildActivity(cls, next).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("Screen: " + cls.getSimpleName() + (activity.isFinishing() ? " (finished)" : " (showing)"));
            snapshot(activity, cls.getSimpleName());
            // Only the next activity this one started is followed, and only when its explicit
            // component is in this package; an implicit or other-app intent ends the chain.
            Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
            next = started != null && started.getComponent() != null
                    && app.getPackageName().equals(started.getComponent().getPackageName()) ? started : null;
        }
    }

    private static void snapshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A decor view not yet laid out has zero width and cannot back a bitmap, so no picture is
        // written.
        if (root.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A window that shows the wallpaper is drawn over it, as the system composes it (black when none is set).
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0) {
            canvas.drawColor(Color.BLACK);
            Drawable wallpaper = WallpaperManager.getInstance(activity).getDrawable();
            if (wallpaper != null) {
                // The wallpaper is stretched to the window's size, not cropped.
                wallpaper.setBounds(0, 0, root.getWidth(), root.getHeight());
                wallpaper.draw(canvas);
            }
        }
        // Drawn last so the window's content covers the wallpaper.
        root.draw(canvas);
        File dir = new File("target/start");
        // A relative path, so the folder is made under the working directory.
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: " + png.getPath());
    }
}
