/*
 * A view with no drawing of its own that listens for the local ACTION_BOOST broadcast while
 * attached to a window. Each broadcast runs boost: on the IO executor it samples available memory,
 * asks the system to kill the background processes of every non-system app but this one, samples
 * again, and posts a message to the main thread, where a NexusLauncherActivity context receives it
 * through onBoostCompleted.
 */
package com.welrovan.smart.androidx.widget;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;
import com.welrovan.smart.androidx.NexusLauncherActivity;

/**
 * Frees memory on ACTION_BOOST: stops the background processes of the installed apps, then reports
 * how much memory came free to the launcher.
 */
public class BoosterView extends View {
    public static final String ACTION_BOOST = "com.welrovan.smart.android.beta.action.ACTION_BOOST";

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boost();
        }
    };

    public BoosterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so only an attached view reacts to
        // boosts.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, new IntentFilter(ACTION_BOOST));
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        super.onDetachedFromWindow();
    }

    private void boost() {
        Context context = getContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            ActivityManager.MemoryInfo before = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(before);
            for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
                // System apps and this app are left running.
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !app.packageName.equals(context.getPackageName())) {
                    am.killBackgroundProcesses(app.packageName);
                }
            }
            ActivityManager.MemoryInfo after = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(after);
            // Difference of two snapshots; other processes can change memory in between, so it may
            // be zero or negative.
            long freed = after.availMem - before.availMem;
            // E.g. 1,200 MB available before and 1,500 MB after reports 300 MB freed; no gain or a
            // loss gives the already-optimized message.
            boolean completed = freed > 0;
            String message = completed
                    ? context.getString(R.string.boost_freed, Formatter.formatShortFileSize(context, freed))
                    : context.getString(R.string.boost_already_optimized);
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                // Only a NexusLauncherActivity context is told; with any other context the result
                // is dropped.
                if (context instanceof NexusLauncherActivity) {
                    ((NexusLauncherActivity) context).onBoostCompleted(message, completed);
                }
            });
        });
    }
}
