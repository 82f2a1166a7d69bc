/*
 * Builds on the inherited passcode screen to gate the opening of a locked app. It shows the
 * target's icon and label, then either keeps the passcode layout or swaps in the pattern view with
 * fingerprint. A correct pattern in the Unlock stage calls the inherited onVerified. When the
 * screen was started without a caller, leaving by back, Home or Recents clears the launcher's temp
 * key first.
 */
package com.welrovan.smart.android.beta.applock;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.Launcher;
import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.lock.PasscodeActivity;
import com.welrovan.smart.android.beta.lock.pattern.LockPatternView;
import com.welrovan.smart.android.beta.screenlock.widget.PatternLockLayout;
import com.welrovan.smart.android.beta.settings.LockSetting;

import java.util.List;

/**
 * Asks for the app-lock secret before a locked app (extra "cmp", a ComponentKey) opens: the
 * passcode in lock mode 1, the pattern in mode 2. RESULT_OK once the right one is given; back
 * leaves the app closed.
 */
public class AppLockActivity extends PasscodeActivity implements PatternLockLayout.IOnPatternListener {

    public AppLockActivity() {
        // Set in the constructor so the field already holds when the inherited onCreate runs.
        forHidden = true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_applock;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no usable key, the icon and title keep the layout's defaults.
        ComponentKey key = ComponentKey.fromString(getIntent().getStringExtra("cmp"), this);
        if (key != null) {
            try {
                PackageManager pm = getPackageManager();
                // A target that is no longer installed throws NameNotFoundException, which leaves
                // those defaults in place.
                ActivityInfo info = pm.getActivityInfo(key.componentName, 0);
                ((ImageView) findViewById(R.id.applock_app_icon)).setImageDrawable(info.loadIcon(pm));
                ((TextView) findViewById(R.id.applock_app_title)).setText(info.loadLabel(pm));
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        PatternLockLayout pattern = findViewById(R.id.pattern_layout);
        // Lock mode 2 hides the passcode layout and runs the pattern view; any other mode keeps
        // the passcode and hides the pattern.
        if (LockSetting.get().getLockMode(true) == 2) {
            findViewById(R.id.passlock_layout).setVisibility(View.GONE);
            pattern.setForHidden(true);
            pattern.setIOnPatternListener(this);
            pattern.loadTheme();
            pattern.initView(PatternLockLayout.Stage.Unlock);
            // This class starts fingerprint only in pattern mode.
            startFingerprint();
        } else {
            pattern.setVisibility(View.GONE);
        }
    }

    /** Opened by the accessibility service over the app (no caller): back goes home, and the app stays locked. */
    @Override
    public void onBackPressed() {
        // A null calling activity means the screen was started without asking for a result, so
        // there is no caller to return to and home is opened instead.
        if (getCallingActivity() == null) {
            Launcher.Companion.setTempKey(null);
            startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        }
        super.onBackPressed();
    }

    /** Home or Recents on the service's lock screen: the app stays locked, as with back. */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (getCallingActivity() == null) {
            Launcher.Companion.setTempKey(null);
            finish();
        }
    }

    @Override
    public void onPatternSuccess(PatternLockLayout.Stage state, List<LockPatternView.Cell> pattern) {
        // Only a pattern completed in the Unlock stage counts as verification.
        if (state == PatternLockLayout.Stage.Unlock) onVerified();
    }

    /**
     * A wrong pattern leaves the screen open for another try.
     */
    @Override
    public void onPatternWrong(PatternLockLayout.Stage state) {
    }
}
