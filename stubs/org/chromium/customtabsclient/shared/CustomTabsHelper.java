// Stand-in for the Custom Tabs client helper (not served here): picks an installed browser that serves Custom Tabs.
package org.chromium.customtabsclient.shared;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

import java.util.ArrayList;
import java.util.List;

public final class CustomTabsHelper {
    private CustomTabsHelper() {
    }

    /**
     * The package of a browser that can open a Custom Tab: the default browser when it can, else the first one that
     * can; null when none is installed (the link then opens without a Custom Tab).
     */
    public static String getPackageNameToUse(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultInfo = pm.resolveActivity(view, 0);
        String defaultPackage = defaultInfo == null || defaultInfo.activityInfo == null
                ? null : defaultInfo.activityInfo.packageName;
        List<String> supporting = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(view, 0)) {
            Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
                    .setPackage(info.activityInfo.packageName);
            if (pm.resolveService(service, 0) != null) supporting.add(info.activityInfo.packageName);
        }
        if (supporting.isEmpty()) return null;
        // This stub looks the package up again on every call and falls back to the first
        // supporting package, while the real helper caches its result and prefers Chrome builds.
        return supporting.contains(defaultPackage) ? defaultPackage : supporting.get(0);
    }
}
