// Stand-in for the InMobi Ads SDK's init listener (not served here).
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
