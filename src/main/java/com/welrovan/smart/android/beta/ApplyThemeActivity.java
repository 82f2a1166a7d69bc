/*
 * Applies the icon pack or theme named by the intent extras while a progress bar and wave logo
 * fill, then sends the user to this app's home screen. onCreate picks the package from the
 * "package" extra, then the queued package, then this app's own package. It sets the restart and
 * wallpaper flags to true and starts the static Applying task. That task clears the queue and sets
 * the current pack. It waits for the async icon apply to call back, sets the wallpaper unless the
 * type is "dy_iconpack", and then onPostExecute calls launchHome. Because the task is kept in a
 * static field, a recreated activity re-attaches to it instead of starting a second apply.
 */
package com.welrovan.smart.android.beta;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.welrovan.smart.android.beta.booster.WaveDrawable;
import com.welrovan.smart.android.beta.common.Crash;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils;
import com.welrovan.smart.android.beta.wizard.DialogUtils;
import com.welrovan.smart.androidx.search.utils.DataHandler;
import com.welrovan.smart.androidx.themepack.CustomIconUtils;

import java.lang.ref.WeakReference;

public class ApplyThemeActivity extends LocalizationActivity {
    /**
     * Package-private and static, so the value is shared with the task. The task clears it only
     * after both wait loops finish without an exception.
     */
    static boolean mShouldChangeWallpaper;
    private ProgressBar mProgress;
    private ImageView imgIcon;
    /**
     * Static so it outlives the activity instance across recreation. onCreate reuses it when
     * savedInstanceState is non-null.
     */
    private static Applying applyTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        updateThemeMode(false);
        AppSettings.get(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applytheme);
        mProgress = findViewById(R.id.progress_applying);
        imgIcon = findViewById(R.id.im_theme_icon);
        // On recreation with a task present, only the new activity is attached to it. Returning
        // here keeps the apply from running twice.
        if (savedInstanceState != null && applyTask != null) {
            applyTask.updateActivity(this);
            return;
        }
        String type = "package";
        String packagename = null;
        // isSet is true only when the intent has no "type" extra, in which case type stays
        // "package".
        boolean isSet = false;
        if (!getIntent().hasExtra("type"))
            isSet = true;
        else {
            type = getIntent().getStringExtra("type");
        }
        if (getIntent().hasExtra("package")) {
            packagename = getIntent().getStringExtra("package");
        }
        // Fallback order: with no "package" extra and an empty queue, the package resolves to this
        // app's own package name.
        if(packagename == null || packagename.isEmpty()){
            packagename = ThemeUtils.get().getQueuePackage(ApplyThemeActivity.this);
        }
        if(packagename == null || packagename.isEmpty()){
            packagename = getPackageName();
        }
        mShouldChangeWallpaper = true;
        SharedValues.mShouldRestart = true;
        // Only when no type was given: a resolved package that is not a pack provider is replaced
        // by the app id.
        if (isSet && !CustomIconUtils.isPackProvider(getApplicationContext(), packagename)) {
            packagename = "com.welrovan.smart.android.beta";
        }
        DialogUtils.launchTheme(this, packagename);
        applyTask = new Applying(this);
        applyTask.execute(packagename, type);
        Crash.logScreenView(Crash.Screens.ApplyTheme, type,ApplyThemeActivity.class);
    }

    private static class Applying extends AsyncTask<String, Integer, Void> {
        /**
         * Reaches 2 after two increments: one after setCurrentPack and one from the
         * applyIconPackAsync callback. Volatile, so the polling loops see an increment made on
         * another thread.
         */
        private volatile int counter = 0;

        private WeakReference<ApplyThemeActivity> activityWeakReference;
        final WaveDrawable drawable;

        Applying(ApplyThemeActivity activity) {
            drawable = new WaveDrawable(
                    ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.animation_logo_67)
            );
            // The constructor runs on the UI thread, from onCreate, so touching the view here is
            // allowed.
            activity.imgIcon.setImageDrawable(drawable);
            activityWeakReference = new WeakReference<>(activity);
        }

        void updateActivity(ApplyThemeActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
            if (drawable == null)
                return;
            activity.imgIcon.setImageDrawable(drawable);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... apps) {
            try {
                ApplyThemeActivity activity = activityWeakReference.get();
                if (activity == null) {
                    return null;
                }
                // Storing "" clears the queued package so the next getQueuePackage call does not
                // reuse it.
                ThemeUtils.get().addToQueueData(activity.getApplicationContext(), "");
                CustomIconUtils.setCurrentPack(activity.getApplicationContext(), apps[0], apps[1]);
                counter++;

                CustomIconUtils.applyIconPackAsync(activity.getApplicationContext(), () -> counter++);
                int i = 0;
                // Runs at least 60 ticks of 30 ms and keeps going until the callback has fired.
                // For example, a callback that arrives at tick 90 leaves i at 90.
                while (i < 60 || counter < 2) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    publishProgress(++i);
                }

                if (!apps[1].equals("dy_iconpack")) {
                    activity = activityWeakReference.get();
                    if (activity == null) {
                        SharedValues.mShouldRestart = true;
                        return null;
                    }
                    Log.e("Apply Theme", "Wallpaper =>" + apps[0]);
                    CustomIconUtils.setWallpaper(activity);
                }
                // Tops i up to 100. If i is already at or past 100, it exits as soon as counter is
                // at least 2.
                while (i < 100 || counter < 2) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                    }
                    publishProgress(++i);
                }
                // Reached only when no exception was thrown. Otherwise both flags keep their
                // earlier true values, and launchHome leaves them so.
                SharedValues.mShouldRestart = false;
                Log.e("Apply Theme", "counter =>" + counter + " =>" + i);
                mShouldChangeWallpaper = false;
            } catch (Exception e) {
                Log.e("Apply Theme", "apply failed", e);
            }
            return null;
        }

        protected void onProgressUpdate(Integer... value) {
            super.onProgressUpdate(value);
            // i can pass 100 when the callback is slow, so the value is clamped before it reaches
            // the bar and drawable.
            int v = Math.min(value[0], 100);
            Log.e("ApplyTheme", "onProgressUpdate =>" + v);
            ApplyThemeActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            activity.mProgress.setProgress(v);
            if (drawable != null)
                drawable.updateProgress(v);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ApplyThemeActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            // The first-launch flag is cleared only after an apply reaches onPostExecute with a
            // live activity.
            if(AppSettings.get().isAppFirstLaunch())
                AppSettings.get().setAppFirstLaunch(false);
            Log.e("Apply Theme", "onPostExecute =>");
            DataHandler.get(activity.getApplicationContext()).disconnectAll();
            activity.launchHome();
        }
    }

    /**
     * Starts a HOME intent in a cleared new task, then always ends every activity in this task
     * through finally.
     */
    private void launchHome() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // No user action: leaving for home after the apply sends no need-restart broadcast.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        try {
            // Limited to this app's own home activity. If it can't start, the restart flag is set.
            i.setPackage(BuildConfig.APPLICATION_ID);
            startActivity(i);
        }catch (Exception ex){
            SharedValues.mShouldRestart = true;
        }
        finally {
        finishAffinity();}
    }

    @Override
    protected void onUserLeaveHint() {
        // The broadcast is local, so only receivers registered in this process get it. It fires
        // when the user leaves by a user action such as Home.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BuildConfig.APPLICATION_ID + ".action.THEME_LOADED_NEED_RESTART").setPackage(getPackageName()));
        super.onUserLeaveHint();
    }

    /**
     * Left empty so Back cannot abandon the apply while it is running.
     */
    @Override
    public void onBackPressed() {
    }
}
