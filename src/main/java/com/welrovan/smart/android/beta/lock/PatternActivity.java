/*
 * Hosts a PatternLockLayout built in code and reacts to the stages it reports. An unlock either
 * finishes or switches to drawing a new pattern. A confirmed new pattern is stored as its SHA-1
 * hex before finishing. Any other path leaves the result cancelled.
 */
package com.welrovan.smart.android.beta.lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welrovan.smart.android.beta.lock.pattern.LockPatternUtils;
import com.welrovan.smart.android.beta.lock.pattern.LockPatternView;
import com.welrovan.smart.android.beta.screenlock.widget.PatternLockLayout;
import com.welrovan.smart.android.beta.settings.AppSettings;

import java.util.List;

/**
 * Pattern entry. With no pattern stored a new one is drawn and confirmed; otherwise the stored one
 * is checked, and with "verify_n_create" a new one is drawn after it. RESULT_OK once done.
 */
public class PatternActivity extends Activity implements PatternLockLayout.IOnPatternListener {

    private boolean forHidden;
    private boolean createAfterVerify;
    private PatternLockLayout mLock;

    public static Intent getIntent(Context context, boolean forHidden) {
        return new Intent(context, PatternActivity.class).putExtra(PasscodeActivity.EXTRA_FOR_HIDDEN, forHidden);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        // Reads the same extras as PasscodeActivity, so both activities are started the same way.
        forHidden = getIntent().getBooleanExtra(PasscodeActivity.EXTRA_FOR_HIDDEN, false);
        createAfterVerify = getIntent().getBooleanExtra(PasscodeActivity.EXTRA_VERIFY_N_CREATE, false);
        mLock = new PatternLockLayout(this);
        mLock.setForHidden(forHidden);
        mLock.setIOnPatternListener(this);
        mLock.loadTheme();
        // An empty stored value means no pattern exists, so drawing starts instead of unlocking.
        boolean stored = !AppSettings.get().getRecoveryPattern(forHidden).isEmpty();
        // The secret, listener and theme are all set on the layout before initView chooses the
        // starting stage.
        mLock.initView(stored ? PatternLockLayout.Stage.Unlock : PatternLockLayout.Stage.Draw);
        setContentView(mLock);
    }

    @Override
    public void onPatternSuccess(PatternLockLayout.Stage state, List<LockPatternView.Cell> pattern) {
        if (state == PatternLockLayout.Stage.Unlock) {
            if (createAfterVerify) {
                createAfterVerify = false;
                mLock.initView(PatternLockLayout.Stage.Draw);
                return;
            }
        } else if (state == PatternLockLayout.Stage.ConfirmCorrect) {
            // Only the LockPatternUtils hash is stored, never the cell list.
            AppSettings.get().setRecoveryPattern(forHidden, LockPatternUtils.patternToSha1(pattern));
        } else {
            // Any other stage, Draw included, returns without a result and leaves the layout to
            // carry on.
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Nothing is done on a wrong pattern, so the activity stays open for another attempt.
     */
    @Override
    public void onPatternWrong(PatternLockLayout.Stage state) {
    }
}
