/*
 * Splash and onboarding screen that plays the logo animation and gates launch behind an agreement
 * checkbox, a consent form and permissions. It then reverses the animation and hands off to
 * openApplyActivity, which a subclass supplies along with onInit. A Launch press goes through
 * onLaunch and postConsent. That flow starts right away when permissions are held; otherwise the
 * first press reveals the permission panel and the next presses request permissions. The Skip
 * button and start() lead to startAnimate. Flags shared across callbacks track whether a request
 * round or storage dialog has happened and whether the start sequence has begun.
 */
package com.welrovan.smart.android.beta;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.welrovan.smart.android.beta.common.ServerSetting;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils;
import com.welrovan.smart.android.beta.utils.ConsentHelper;
import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.android.news.FullNewsActivity;
import com.welrovan.smart.androidx.utils.AnimateBitmap;

import kotlin.Pair;

public abstract class BaseSplashActivity extends LocalizationFragmentActivity implements PermissionUtils.IOnPermissionActivity, PermissionUtils.SplashCallback {
    /**
     * Set when the storage dialog sent the user to a permission request. onResume then checks the
     * grant once the user is back.
     */
    private boolean permissionRequested = false;
    /**
     * Set by the first startAnimate and never cleared. It blocks any later start and the Back key.
     */
    private boolean starting = false;
    /**
     * Once set, later Launch presses skip the consent form and go straight to postConsent.
     */
    private boolean hasConsentDone = false;
    private ImageView imageLogo;
    protected String packageName;
    private CheckBox checkBoxAgreement, checkBoxLockscreen;
    private AnimateBitmap animateBitmap;
    private View btnSkip, permissionLayout;
    private Button btnLaunch;

    /**
     * Called in onCreate after the queued package is read and before the views are looked up.
     */
    protected abstract void onInit();

    @Override
    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    /**
     * Only shown on Android M and above. On Continue, a true result from onWallpaperPermission
     * means a request is pending: the lock-screen box is unchecked and permissionRequested is set
     * for onResume. Otherwise the start goes ahead.
     */
    public void alertStoragePermission() {
        if (!PermissionUtils.ATLEAST_M)
            return;

        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.ConsentDialogTheme))
                .setTitle(getString(R.string.permission_dialog_title) + " " + getString(R.string.permission_title_storage))
                .setMessage(R.string.permission_desc_storage)
                .setPositiveButton(R.string.btn_continue, (dialog, which) -> {
                    if (PermissionUtils.onWallpaperPermission(this)) {
                        permissionRequested = true;
                        ((CheckBox) findViewById(R.id.cb_lock_screen)).setChecked(false);
                    } else
                        startAnimate();
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (permissionRequested) {
            permissionRequested = false;
            // Marks that a round of permission requests has happened. This changes how
            // PermissionUtils checks and requests behave in later calls.
            requested = true;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                startAnimate();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        updateThemeMode(ThemeUtils.isDark);
        super.onCreate(savedInstanceState);
        setTheme(R.style.ThemeCenter_Light);
        AppSettings.init(getApplicationContext());
        setContentView(R.layout.activity_splash);
        packageName = ThemeUtils.get().getQueuePackage(this);
        // With no queued package, the app's own package becomes the icon pack.
        if (packageName == null || packageName.isEmpty()) {
            AppSettings.get().setIconPack(getPackageName());
        }
        onInit();
        checkBoxAgreement = findViewById(R.id.cb_agr);
        imageLogo = findViewById(R.id.splash_image);
        permissionLayout = findViewById(R.id.permission_layout);
        permissionLayout.setVisibility(View.GONE);
        btnLaunch = findViewById(R.id.btn_launch);
        btnLaunch.setOnClickListener(this::onLaunch);
        checkBoxLockscreen = findViewById(R.id.cb_lock_screen);
        // The lock-screen option is shown only above Lollipop.
        checkBoxLockscreen.setVisibility(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ? View.VISIBLE : View.GONE);
        BaseApplicationKt.makeLinks(findViewById(R.id.textview_agreement),
                new Pair<>("Privacy Policy"
                        , (View.OnClickListener) (view) ->
                        FullNewsActivity.openLink(this, getString(R.string.privacy_policy), ServerSetting.url("https://launcher-maker.example/privacy-policy/"))
                )
                , new Pair<>("Terms of Services"
                        , (View.OnClickListener) (view) ->
                        FullNewsActivity.openLink(this, getString(R.string.about_terms_of_sevices), ServerSetting.url("https://launcher-maker.example/terms-of-service/"))
                )
        );
        findViewById(R.id.btn_permission_read).setOnClickListener(v -> PermissionUtils.showReadMoreDialog(this, this));
        btnSkip = findViewById(R.id.btn_skip);
        btnSkip.setVisibility(View.INVISIBLE);
        // On Android 13 and above, the storage check is skipped. From M up to 12, missing
        // read-storage access opens the dialog instead. The lock box is cleared when canDrawLock
        // is false, so startAnimate will not turn the lock screen on.
        btnSkip.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkBoxLockscreen.isChecked() && !PermissionUtils.canDrawLock(this)) {
                    checkBoxLockscreen.setChecked(false);
                }
                startAnimate();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                alertStoragePermission();
                return;
            }
            if (checkBoxLockscreen.isChecked() && !PermissionUtils.canDrawLock(this))
                checkBoxLockscreen.setChecked(false);
            startAnimate();
        });

        animateBitmap = new AnimateBitmap(this, imageLogo, 67, 35);
        animateBitmap.setOnAnimationEndListener(new AnimateBitmap.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                Log.e("Splash", "AnimationStopped");
                // Leaves the logo on its final image once the forward run ends; startAnimate later
                // replaces this listener.
                imageLogo.setImageResource(R.drawable.animation_logo_67);
            }
        });
        animateBitmap.start();
    }

    private boolean needStorage() {
        // False on Android 13 and above and below M. From M up to 12, true only when the
        // read-storage state is DISABLE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? false : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionUtils.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PermissionUtils.PermissionState.DISABLE);
    }

    @Override
    public void onBackPressed() {
        if (starting)
            return;
        super.onBackPressed();
    }

    private void onLaunch(View v) {
        // Nothing goes ahead until the agreement box is ticked.
        if (!checkBoxAgreement.isChecked()) {
            Toast.makeText(this, "To use Example Launcher 2.0, You must read and agree our Privacy Policy & TOS", Toast.LENGTH_SHORT).show();
            return;
        }

        if (hasConsentDone)
            postConsent();
        else
            ConsentHelper.initConsentForm(this, consent -> postConsent());
    }

    /**
     * Three stages: with permissions held, it starts. On the first pass without them, it reveals
     * the permission panel and Skip and relabels the button. Later passes request the permissions.
     */
    private void postConsent() {
        hasConsentDone = true;
        if (hasPermissions()) {
            startAnimate();
        } else if (permissionLayout.getVisibility() == View.GONE) {
            permissionLayout.setVisibility(View.VISIBLE);
            btnSkip.setVisibility(View.VISIBLE);
            btnLaunch.setText(R.string.btn_continue);
        } else {
            requestSplashPermissions();
        }
    }

    /**
     * Same checks as the Skip button, but without adjusting the lock-screen box.
     */
    @Override
    public void start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            startAnimate();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            alertStoragePermission();
            return;
        }
        startAnimate();
    }

    protected void startAnimate() {
        if (starting)
            return;
        starting = true;
        btnLaunch.animate().alpha(0).setDuration(300).start();
        // Runs the logo animation backwards. The new end listener opens the apply screen only
        // after the reverse run finishes.
        animateBitmap.setReversing(true);
        // The lock screen is enabled only when the box is ticked and canDrawLock allows it.
        if (checkBoxLockscreen.isChecked() && PermissionUtils.canDrawLock(this)) {
            LockSetting.init(getApplicationContext());
            LockSetting.get().setLockScreenEnable(true);
        }
        animateBitmap.setOnAnimationEndListener(() -> {
            Log.e("Splash", "AnimationStopped");
            imageLogo.setImageResource(R.drawable.animation_logo_1);
            openApplyActivity();
        });
        animateBitmap.start();
    }

    private boolean requested = false;

    @Override
    public void requestSplashPermissions() {
        // With the lock box ticked, the skip callback is passed only once a round has already
        // happened. On the first round no callback is passed, so the flow does not skip past the
        // request.
        if (checkBoxLockscreen.isChecked()) {
            if (!PermissionUtils.hasAllPermissionEnabled(this, requested))
                PermissionUtils.requestAllNormalPermissions(this, requested, requested ? () -> btnSkip.performClick() : null);
            else
                PermissionUtils.openOtherPermissionAlert(this, () -> btnSkip.performClick());
        } else {
            // The callback is null while storage is still needed, so a grant round cannot
            // auto-skip without it.
            PermissionUtils.onApplyAllPermissionRequestNoLock(this, requested, needStorage() ? null : () -> btnSkip.performClick());
        }
        // Set after the call, so the first request in this method always runs with requested
        // false.
        requested = true;
    }

    public boolean hasPermissions() {
        boolean allGranted;
        if (checkBoxLockscreen.isChecked())
            allGranted = PermissionUtils.hasAllPermission(this, requested);
        else {
            allGranted = PermissionUtils.hasAllPermissionNoLock(this, requested);
        }
        return allGranted;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean allGranted;
        // With the lock box ticked and something still missing, the steps go in order: overlay,
        // then write settings, then notification access. Each step is opened only for a
        // requestCode below that step's own constant. The method returns without relabelling the
        // button.
        if (checkBoxLockscreen.isChecked()) {
            allGranted = PermissionUtils.hasAllPermission(this, true);
            if (!allGranted) {
                if (!PermissionUtils.canDraw(this) && requestCode < PermissionUtils.REQUEST_OVERLAY) {
                    PermissionUtils.startOverdraw(this);
                    return;
                }
                if (!PermissionUtils.canWrite(this) && requestCode < PermissionUtils.REQUEST_WRITE_SETTINGS) {
                    PermissionUtils.startWrite(this);
                    return;
                }
                if (!PermissionUtils.hasNotification(this) && requestCode < PermissionUtils.REQUEST_NOTIFICATION_ACCESS) {
                    PermissionUtils.showNotificationDialog(this);
                }
                return;
            }

        }
        // Reached when the lock box is unticked or all lock permissions are held.
        btnLaunch.setText(R.string.btn_splash);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stops here when PermissionUtils returns false for this result.
        if (!PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults))
            return;
        // A storage grant from the dialog path starts directly. Any other outcome returns without
        // re-requesting.
        if (PermissionUtils.REQUEST_STORAGE == requestCode) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                permissionRequested = false;
                startAnimate();
            }
            return;
        }
        requested = true;
        boolean allGranted;
        // Stops re-requesting when the last request was under 500 ms ago and at least three have
        // been made. This keeps requests from being reissued back to back.
        if ((System.currentTimeMillis() - PermissionUtils.requestPermissionTime) < 500 && PermissionUtils.requestPermissionCounter >= 3)
            return;
        // With the lock box ticked, this either requests the remaining normal permissions or opens
        // the alert for the others. Both routes end in a Skip click.
        if (checkBoxLockscreen.isChecked()) {
            if (!PermissionUtils.hasAllPermissionEnabled(this, true))
                PermissionUtils.requestAllNormalPermissions(this, true, () -> btnSkip.performClick());
            else
                PermissionUtils.openOtherPermissionAlert(this, () -> btnSkip.performClick());
            return;
        }
        allGranted = PermissionUtils.hasAllPermissionNoLock(this, true);
        if (!allGranted) {
            requested = true;
            PermissionUtils.onApplyAllPermissionRequestNoLock(this, true, needStorage() ? null : () -> btnSkip.performClick());
            return;
        }
        // All no-lock permissions are granted, so the button returns to its splash label.
        btnLaunch.setText(R.string.btn_splash);
    }

    protected abstract void openApplyActivity();
}
