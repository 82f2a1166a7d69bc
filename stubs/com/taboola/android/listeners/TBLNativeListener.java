// Stand-in for the Taboola SDK's native unit listener (not served here).
package com.taboola.android.listeners;

public class TBLNativeListener {
    /** True lets the SDK open the clicked item itself. */
    public boolean onItemClick(String placementName, String itemId, String clickUrl, boolean isOrganic,
            String customData) {
        return true;
    }
}
