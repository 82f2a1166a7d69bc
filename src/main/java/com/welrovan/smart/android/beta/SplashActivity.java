/*
 * Decides which theme package to apply once the inherited splash flow finishes, then hands it to
 * the apply screen and closes.
 */
package com.welrovan.smart.android.beta;

import android.content.Intent;

/**
 * First-run screen: applies the queued theme package, or this app's own pack, once the splash
 * flow ends.
 */
public class SplashActivity extends BaseSplashActivity {
    private String type;

    @Override
    protected void onInit() {
        // With no package queued, this app's own package is used, so the apply screen always
        // receives a name.
        if (packageName == null || packageName.isEmpty())
            packageName = getPackageName();
        type = "package";
    }

    @Override
    protected void openApplyActivity() {
        startActivity(new Intent(this, ApplyThemeActivity.class)
                .putExtra("package", packageName)
                .putExtra("type", type)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        finish();
    }
}
