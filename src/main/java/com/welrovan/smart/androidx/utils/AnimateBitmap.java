/*
 * Steps an ImageView through numbered logo drawables on a main-thread Handler. start queues tick;
 * each tick moves one frame in the current direction, shows it, and either schedules the next tick
 * after frameMs or, at the end, calls the listener. start and tick share current, so turning round
 * mid-run continues from the frame on screen.
 */
package com.welrovan.smart.androidx.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Plays the logo frames animation_logo_1..animation_logo_N on an ImageView, one every frameMs,
 * forwards or (setReversing) backwards, then tells the listener.
 */
public class AnimateBitmap {
    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    private final Activity activity;
    private final ImageView imageView;
    private final int frames;
    private final int frameMs;
    /**
     * Indexed 1 to frames, index 0 unused; a drawable missing from the package gets id 0.
     */
    private final int[] frameIds;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnAnimationEndListener listener;
    private boolean reversing;
    /**
     * Index of the frame shown last; 0 before any frame.
     */
    private int current;

    public AnimateBitmap(Activity activity, ImageView imageView, int frames, int frameMs) {
        this.activity = activity;
        this.imageView = imageView;
        this.frames = frames;
        this.frameMs = frameMs;
        frameIds = new int[frames + 1];
        for (int i = 1; i <= frames; i++)
            frameIds[i] = activity.getResources().getIdentifier("animation_logo_" + i, "drawable", activity.getPackageName());
    }

    public void setOnAnimationEndListener(OnAnimationEndListener listener) {
        this.listener = listener;
    }

    public void setReversing(boolean reversing) {
        this.reversing = reversing;
    }

    /**
     * Starts, or turns a running animation round from its current frame.
     */
    public void start() {
        // Drops a pending tick so two tick chains never run at once.
        handler.removeCallbacks(tick);
        // Only a run already at its end restarts from the far side; e.g. with 10 frames, forward
        // at current 10 resets to 0 so the first tick shows frame 1, while reversing at current 6
        // carries on to frame 5.
        if (reversing ? current <= 1 : current >= frames)
            current = reversing ? frames + 1 : 0;
        handler.post(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Stops the chain once the activity is destroyed, without calling the listener.
            if (activity.isDestroyed())
                return;
            current += reversing ? -1 : 1;
            imageView.setImageResource(frameIds[current]);
            // At the last frame in the current direction the chain stops and the listener fires
            // once.
            if (reversing ? current <= 1 : current >= frames) {
                if (listener != null)
                    listener.onAnimationEnd();
            } else
                handler.postDelayed(this, frameMs);
        }
    };
}
