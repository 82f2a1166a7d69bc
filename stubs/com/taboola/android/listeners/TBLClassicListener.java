// Stand-in for the Taboola SDK's classic unit listener (not served here).
package com.taboola.android.listeners;

public abstract class TBLClassicListener {
    /** True lets the SDK open the clicked item itself. */
    public boolean onItemClick(String placementName, String itemId, String clickUrl, boolean isOrganic,
            String customData) {
        return true;
    }

    public void onUpdateContentCompleted() {
    }

    public void onAdReceiveSuccess() {
    }

    public void onAdReceiveFail(String error) {
    }

    public void onEvent(int actionType, String data) {
    }

    public void onTaboolaWidgetOnTop() {
    }

    public void onResize(int height) {
    }
}
