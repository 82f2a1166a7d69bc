/*
 * Shows a keypad built in code and takes one entry at a time through the Verify, Create and
 * Confirm stages. Every stage change clears the entry and resets the title and dots. Digits build
 * up to the set length, then onEntered checks them against, or stores them as, the AppSettings
 * recovery passcode for the chosen secret. In the Verify stage a fingerprint prompt can run beside
 * the keypad and ends in the same onVerified path as a typed code. The result stays cancelled
 * until a verification or a confirmed new code sets it to OK.
 */
package com.welrovan.smart.android.beta.lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.widget.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Passcode entry. With no passcode stored (or with the extra "length") a new one is created and
 * confirmed; otherwise the stored one is checked, and with "verify_n_create" a new one is created
 * after it. RESULT_OK once done; a result started with "length" carries it back.
 */
public class PasscodeActivity extends Activity {

    /**
     * Package-private because PatternActivity reads the same key, so both lock activities take the
     * same secret selector.
     */
    static final String EXTRA_FOR_HIDDEN = "for_hidden";
    public static final String EXTRA_VERIFY_N_CREATE = "verify_n_create";
    /**
     * When present, it sets the digit count and forces creation even if a code is stored.
     * getIntExtra falls back to 4 only when the value is not an int.
     */
    public static final String EXTRA_LENGTH = "length";

    /**
     * Verify leads to onVerified or a retry. Create leads to Confirm. Confirm either saves and
     * finishes or goes back to Create.
     */
    private enum Stage {Verify, Create, Confirm}

    /** true: the app-lock and hidden-apps secret; false: the lock-screen secret. */
    protected boolean forHidden;
    /**
     * Cleared on first use, so a new code is created only once after a verification.
     */
    private boolean createAfterVerify;
    /**
     * Digits per code; an entry is handed over the moment it reaches this count.
     */
    private int length;
    private Stage stage;
    /**
     * The code typed in the Create stage, kept for the Confirm comparison.
     */
    private String firstEntry;
    /**
     * Digits typed in the current stage; setStage empties it.
     */
    private final StringBuilder entry = new StringBuilder();
    private TextView mTitle, mDots;
    /**
     * Non-null only while a prompt runs, which also stops a second prompt from starting.
     */
    private CancellationSignal fingerprintSignal;

    /**
     * A static overload; the no-argument getIntent() calls in onCreate still return the launching
     * intent.
     */
    public static Intent getIntent(Context context, boolean forHidden) {
        return new Intent(context, PasscodeActivity.class).putExtra(EXTRA_FOR_HIDDEN, forHidden);
    }

    /** Fingerprint hardware is there and a finger is enrolled. */
    @SuppressWarnings("deprecation")
    public static boolean hasFingerMode(Context context) {
        if (context == null) return false;
        // From Q the no-argument BiometricManager check is used. Before that, FingerprintManager's
        // hardware and enrolment checks are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricManager manager = context.getSystemService(BiometricManager.class);
            return manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving by Back, or any other way before success, reports cancelled.
        setResult(RESULT_CANCELED);
        setContentView(getLayoutRes());
        // With no extra, the field keeps whatever value it already holds.
        forHidden = getIntent().getBooleanExtra(EXTRA_FOR_HIDDEN, forHidden);
        createAfterVerify = getIntent().getBooleanExtra(EXTRA_VERIFY_N_CREATE, false);
        boolean newLength = getIntent().hasExtra(EXTRA_LENGTH);
        // Example: a length extra of 6 gives six digits and the Create stage. With no extra, the
        // stored digit count for this secret is used.
        length = newLength ? getIntent().getIntExtra(EXTRA_LENGTH, 4)
                : AppSettings.get().getRecoveryPasscodeDigit(forHidden);
        // The layout must hold these views and the GridLayout. setStage writes to mTitle and
        // mDots, so they are found before it runs.
        mTitle = findViewById(R.id.passcode_title);
        mDots = findViewById(R.id.passcode_dots);
        buildKeys(findViewById(R.id.passcode_keys));
        // An empty stored code means none exists, which forces creation.
        boolean stored = !AppSettings.get().getRecoveryPasscode(forHidden).isEmpty();
        setStage(newLength || !stored ? Stage.Create : Stage.Verify);
        // Fingerprint is offered only when an existing code is being checked, never while a new
        // one is created.
        if (stage == Stage.Verify) startFingerprint();
    }

    /**
     * A subclass may return another layout, which must still hold the passcode_title,
     * passcode_dots and passcode_keys views.
     */
    protected int getLayoutRes() {
        return R.layout.layout_passcode;
    }

    /** Digits 1-9, then 0 and delete; in random order when the random keypad is on. */
    private void buildKeys(GridLayout keys) {
        List<String> digits = new ArrayList<>();
        for (int i = 1; i <= 9; i++) digits.add(String.valueOf(i));
        digits.add("0");
        // Only the ten digits are shuffled. The blank and delete keys are added after, so they
        // keep their places.
        if (LockSetting.get().isRandomKeyboardEnabled(forHidden)) Collections.shuffle(digits);
        // Inserting at index 9 pushes the tenth digit to index 10. With 12 keys in three columns,
        // the last row becomes blank, digit, delete.
        digits.add(9, "");
        digits.add("\u232B");
        for (int i = 0; i < digits.size(); i++) {
            Button key = new Button(this);
            String label = digits.get(i);
            key.setText(label);
            key.setTag(label);
            // The blank key is invisible but still takes its grid cell. The last key deletes, and
            // every other key types its label.
            if (label.isEmpty()) key.setVisibility(View.INVISIBLE);
            else if (i == digits.size() - 1) key.setOnClickListener(v -> onDelete());
            else key.setOnClickListener(v -> onDigit(label));
            // Row is i / 3 and column is i % 3, each with weight 1; for example, i = 10 lands in
            // row 3, column 1. A zero width lets the weights share the grid's width evenly.
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                    GridLayout.spec(i / 3, 1f), GridLayout.spec(i % 3, 1f));
            lp.width = 0;
            keys.addView(key, lp);
        }
    }

    /**
     * Every stage change clears the entry and shows that stage's default title, so a caller
     * wanting another title must set it after this call.
     */
    private void setStage(Stage stage) {
        this.stage = stage;
        entry.setLength(0);
        mTitle.setText(stage == Stage.Verify ? com.welrovan.smart.android.beta.snakegame.R.string.lock_enter_passcode
                : stage == Stage.Create ? com.welrovan.smart.android.beta.snakegame.R.string.lock_create_passcode
                : com.welrovan.smart.android.beta.snakegame.R.string.lock_confirm_passcode);
        showDots();
    }

    private void showDots() {
        StringBuilder dots = new StringBuilder();
        // One mark for each typed digit, then another mark for each place left. Length 4 with 2
        // typed shows two of each.
        for (int i = 0; i < length; i++) dots.append(i < entry.length() ? '\u25CF' : '\u25CB');
        mDots.setText(dots);
    }

    private void onDigit(String digit) {
        // The vibration comes before the length check, so a press on a full entry still vibrates.
        // The flag ignores the system touch-feedback setting, so the app's own option decides.
        if (LockSetting.get().isVibrationEnabled(forHidden)) {
            mDots.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        // A full entry takes no more digits. This matters after success, where finish leaves the
        // entry full.
        if (entry.length() >= length) return;
        entry.append(digit);
        showDots();
        // The last digit hands the code over at once; there is no enter key.
        if (entry.length() == length) onEntered(entry.toString());
    }

    private void onDelete() {
        // Delete on an empty entry does nothing but redraw.
        if (entry.length() > 0) entry.setLength(entry.length() - 1);
        showDots();
    }

    private void onEntered(String code) {
        switch (stage) {
            case Verify:
                // Compared as plain strings with the stored value for this secret.
                if (code.equals(AppSettings.get().getRecoveryPasscode(forHidden))) {
                    onVerified();
                } else {
                    onWrong();
                }
                break;
            case Create:
                firstEntry = code;
                setStage(Stage.Confirm);
                break;
            case Confirm:
                if (code.equals(firstEntry)) {
                    // Saved only after both entries match. When the activity was started with a
                    // length, the new length goes back in the result.
                    AppSettings.get().setRecoveryPasscode(forHidden, code);
                    Intent data = new Intent();
                    if (getIntent().hasExtra(EXTRA_LENGTH)) data.putExtra(EXTRA_LENGTH, length);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // A mismatch restarts from Create. The mismatch title is set after setStage,
                    // which would otherwise overwrite it.
                    setStage(Stage.Create);
                    mTitle.setText(com.welrovan.smart.android.beta.snakegame.R.string.lock_passcode_mismatch);
                }
                break;
        }
    }

    private void onWrong() {
        // Clears the wrong code and stays in Verify. The retry title is set after setStage for the
        // same reason, and no fingerprint prompt is restarted.
        setStage(Stage.Verify);
        mTitle.setText(com.welrovan.smart.android.beta.snakegame.R.string.msg_try_again);
    }

    /** The stored secret was given: a new one follows for "verify_n_create", else done. */
    protected void onVerified() {
        // Stops a running prompt whether the code was typed or the finger matched.
        cancelFingerprint();
        if (createAfterVerify) {
            createAfterVerify = false;
            setStage(Stage.Create);
            return;
        }
        // No data here; only a Confirm started with a length returns one.
        setResult(RESULT_OK);
        finish();
    }

    /** With the fingerprint option on, a known finger counts as the secret. */
    protected void startFingerprint() {
        // BiometricPrompt needs P or later. The early return also covers a prompt already running,
        // the option being off, or no usable hardware.
        if (fingerprintSignal != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                || !LockSetting.get().isFingerprintEnabled() || !hasFingerMode(this)) {
            return;
        }
        fingerprintSignal = new CancellationSignal();
        // Cancel closes only the prompt and leaves the keypad for typing. Only success is handled,
        // so failures and errors also fall back to the keypad.
        new BiometricPrompt.Builder(this)
                .setTitle(getString(com.welrovan.smart.android.beta.snakegame.R.string.lock_fingerprint_title))
                .setNegativeButton(getString(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel),
                        getMainExecutor(), (dialog, which) -> {
                        })
                .build()
                .authenticate(fingerprintSignal, getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        // Delivered on the main executor, so onVerified can change views.
                        onVerified();
                    }
                });
    }

    private void cancelFingerprint() {
        if (fingerprintSignal != null) fingerprintSignal.cancel();
        // Cleared so a later startFingerprint may begin a new prompt.
        fingerprintSignal = null;
    }

    @Override
    protected void onDestroy() {
        // Cancels a running prompt so no success callback reaches the finished activity.
        cancelFingerprint();
        super.onDestroy();
    }
}
