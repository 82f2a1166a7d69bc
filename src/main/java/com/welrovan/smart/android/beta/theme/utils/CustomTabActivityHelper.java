/*
 * Custom Tab launching: one method checks that a link starts with "http" and that CustomTabsHelper
 * finds a browser package. The other pins the intent to that package and launches the link.
 */
package com.welrovan.smart.android.beta.theme.utils;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import org.chromium.customtabsclient.shared.CustomTabsHelper;

public class CustomTabActivityHelper {
    /**
     * True when a browser that serves Custom Tabs is installed and the link is a web link.
     */
    public static boolean canChromeTabOpen(Activity activity, CustomTabsIntent intent, String url) {
        // startsWith("http") also accepts https links.
        return url != null && url.startsWith("http") && CustomTabsHelper.getPackageNameToUse(activity) != null;
    }

    /**
     * Opens the link in a Custom Tab; true when one was launched.
     */
    public static boolean openCustomTab(Activity activity, CustomTabsIntent intent, Uri uri) {
        String packageName = CustomTabsHelper.getPackageNameToUse(activity);
        if (packageName == null) return false;
        // Setting the package makes the link open in the chosen Custom Tabs browser.
        intent.intent.setPackage(packageName);
        intent.launchUrl(activity, uri);
        return true;
    }
}
