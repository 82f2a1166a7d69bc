// Stand-in for the Taboola SDK's classic feed unit (not served here): an empty view; fetches and updates fail with no items.
package com.taboola.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.taboola.android.listeners.TBLClassicListener;

import java.util.HashMap;
import java.util.Map;

public class TBLClassicUnit extends FrameLayout {
    private final String placementName;
    private final Map<String, String> extraProperties = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TBLClassicListener listener;

    TBLClassicUnit(Context context, String placementName, TBLClassicListener listener) {
        super(context);
        this.placementName = placementName;
        this.listener = listener;
    }

    // No content ever loads, so there is no loading progress to show.
    public void setProgressBarEnabled(boolean enabled) {
    }

    public void setProgressBarDuration(float seconds) {
    }

    public void setProgressBarColor(int color) {
    }

    public void setUnitExtraProperties(Map<String, String> properties) {
        // Stored but never read here, unlike Taboola, which applies them to the unit.
        extraProperties.putAll(properties);
    }

    /**
     * Always answers onAdReceiveFail, where Taboola would fetch and render items; clear drops a
     * pending answer.
     */
    public void fetchContent() {
        answerNoItems();
    }

    public void updateContent() {
        answerNoItems();
    }

    public void clear() {
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }

    public void onDestroy() {
        clear();
        listener = null;
    }

    private void answerNoItems() {
        handler.post(() -> {
            if (listener != null) listener.onAdReceiveFail(Taboola.noItemsReason() + " for " + placementName);
        });
    }
}
