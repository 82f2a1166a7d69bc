/*
 * Hosts a pattern-drawing view and runs a state machine over Stage values for two flows: setting a
 * new pattern (draw it, then redraw it to confirm) and unlocking against a stored hash. Strokes
 * from the view arrive through the OnPatternListener callbacks. onPatternDetected picks the next
 * stage from the current one, and updateStage applies that stage's message, input flag and display
 * mode, then reports results to the registered IOnPatternListener. Failed attempts schedule one
 * shared runnable that clears the drawing after a delay. The constructor runs initView while
 * forHidden is still false, so a flag set afterwards only takes effect on a later initView or
 * loadTheme call.
 */
package com.welrovan.smart.android.beta.screenlock.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.beta.lock.pattern.LockPatternUtils;
import com.welrovan.smart.android.beta.lock.pattern.LockPatternView;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.settings.ThemeSettings;
import com.welrovan.smart.android.beta.theme.LockInterface;
import com.welrovan.smart.android.beta.widget.R;

import java.util.ArrayList;
import java.util.List;

public class PatternLockLayout extends FrameLayout implements LockPatternView.OnPatternListener {
    protected TextView mMessageText;
    protected LockPatternView mPatternView;
    /**
     * The first accepted pattern of the Draw flow, kept as a copy so later changes to the view's
     * list cannot alter it; the Confirm stages compare against it.
     */
    private List<LockPatternView.Cell> mPattern;

    /**
     * Current stage. It decides how onPatternDetected treats a finished stroke and whether the
     * clear runnable returns to Unlock.
     */
    private Stage mStage = Stage.Draw;
    /**
     * Minimum number of cells. initView sets it to 4; shorter strokes are rejected while drawing
     * and go unreported while unlocking.
     */
    private int mMinPatternSize;
    private IOnPatternListener listener;
    /**
     * Selects which stored settings (stealth, vibration, recovery hash) are read.
     */
    private boolean forHidden = false;

    public PatternLockLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PatternLockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PatternLockLayout(Context context) {
        super(context);
        init();
    }

    public void setForHidden(boolean forHidden) {
        this.forHidden = forHidden;
    }

    private void init() {
        // Inflated without attaching, then added, so the layout root becomes this frame's child.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_patternlock, this, false));
        initView(Stage.Draw);
    }

    public void initView(Stage stage) {
        mMinPatternSize = 4;
        mMessageText = findViewById(R.id.pattern_lock_title);
        mPatternView = findViewById(R.id.pattern_view);
        mMessageText.setText(com.welrovan.smart.android.beta.snakegame.R.string.lock_draw_pattern_to_unlock);
        // Stealth mode is read from settings only when unlocking; while drawing or confirming a
        // new pattern, the stroke always stays visible.
        if (stage == Stage.Unlock) {
            mPatternView.setInStealthMode(LockSetting.get().isPatternHidden(forHidden));
        } else {
            mPatternView.setInStealthMode(false);
        }
        // Skips the settings lookup when the view is rendered as a layout preview.
        if (!isInEditMode()) {
            mPatternView.setTactileFeedbackEnabled(LockSetting.get().isVibrationEnabled(forHidden));
        }
        mPatternView.setOnPatternListener(this);

        updateStage(stage);
    }

    protected boolean isStealthModeEnabled() {
        return false;
    }

    /**
     * Unlike initView, this applies the stored stealth setting whatever the current stage is. It
     * only recolors the view and title when a lock pack is returned.
     */
    public void loadTheme() {
        mPatternView.setTactileFeedbackEnabled(LockSetting.get().isVibrationEnabled(forHidden));
        mPatternView.setInStealthMode(LockSetting.get().isPatternHidden(forHidden));
        LockInterface lockInterface = ThemeSettings.get(getContext()).getLockPack();
        if (lockInterface != null) {
            mPatternView.loadTheme(lockInterface);
            int color = lockInterface.getColor("pattern_title", -1);
            mMessageText.setTextColor(color);
        }
    }

    protected void removeClearPatternRunnable() {
        mPatternView.removeCallbacks(clearPatternRunnable);
    }

    /**
     * Removing first keeps at most one clear pending, so a repeated failure restarts the
     * two-second timer instead of stacking clears.
     */
    protected void postClearPatternRunnable() {
        removeClearPatternRunnable();
        mPatternView.postDelayed(clearPatternRunnable, CLEAR_PATTERN_DELAY_MILLI);
    }

    private static final int CLEAR_PATTERN_DELAY_MILLI = 2000;

    @Override
    public void onPatternStart() {
        // Cancels a pending clear so it cannot wipe the stroke now being drawn, and drops any
        // Wrong coloring left from the last attempt.
        removeClearPatternRunnable();
        mPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCleared() {
        removeClearPatternRunnable();
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        switch (mStage) {
            case DrawTooShort:
            case Draw:
                if (pattern.size() < mMinPatternSize) {
                    updateStage(Stage.DrawTooShort);
                } else {
                    mPattern = new ArrayList<>(pattern);
                    updateStage(Stage.DrawValid);
                }
                break;
            case Confirm:
            case ConfirmWrong:
                if (pattern.equals(mPattern))
                    updateStage(Stage.ConfirmCorrect);
                else
                    updateStage(Stage.ConfirmWrong);
                break;
            case Unlock:
                if (isPatternCorrect(pattern))
                    onSuccess(pattern);
                else {
                    mMessageText.setText(com.welrovan.smart.android.beta.snakegame.R.string.msg_try_again);
                    mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    postClearPatternRunnable();
                    updateStage(Stage.UnlockWrong);
                    // A stroke below the minimum still shows as wrong but is not reported to the
                    // listener.
                    if (pattern.size() >= mMinPatternSize) {
                        if (listener != null)
                            listener.onPatternWrong(Stage.Unlock);
                    }
                }
                break;
            case ConfirmCorrect:
                break;
            case DrawValid:
                break;
        }
    }

    protected boolean isPatternCorrect(List<LockPatternView.Cell> detectedPattern) {
        // Only the hash of the drawn cells is compared with the recovery value stored for the
        // selected settings.
        String pattern = LockPatternUtils.patternToSha1(detectedPattern);
        String recoveryPattern = AppSettings.get().getRecoveryPattern(forHidden);
        return pattern.equals(recoveryPattern);
    }

    protected void onSuccess(List<LockPatternView.Cell> pattern) {
        if (listener != null)
            listener.onPatternSuccess(mStage, pattern);
    }

    protected void onForgotPassword() {

    }

    protected void onCancel() {

    }

    protected void onWrongPattern() {
        if (listener != null)
            listener.onPatternWrong(mStage);
    }

    public void setMessage(String msg) {
        mMessageText.setText(msg);
    }

    public void updateStage(Stage stage) {
        mStage = stage;
        // The too-short message takes the minimum as a format argument, for example 4.
        if (mStage == Stage.DrawTooShort) {
            mMessageText.setText(getContext().getString(mStage.messageId, mMinPatternSize));
        } else {
            mMessageText.setText(mStage.messageId);
        }
        // Input follows the stage's flag. setEnable can override it only until the next stage
        // change.
        mPatternView.setInputEnabled(mStage.patternEnabled);
        switch (mStage) {
            case Draw:
            case Confirm:
                mPatternView.clearPattern();
                break;
            case DrawTooShort:
                mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                postClearPatternRunnable();
                break;
            case DrawValid:
                // Recursing here means DrawValid never stays the current stage: Confirm's message
                // and cleared pattern replace it at once.
                updateStage(Stage.Confirm);
                break;
            case ConfirmWrong:
                mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                postClearPatternRunnable();
                if (listener != null)
                    listener.onPatternWrong(mStage);
                break;
            case ConfirmCorrect:
                if (listener != null)
                    listener.onPatternSuccess(mStage, mPattern);
                break;
            case UnlockWrong:
                // Unlock comes back with the pattern cleared.
                postClearPatternRunnable();
                mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                break;
        }
    }

    public void setIOnPatternListener(IOnPatternListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the pattern view's thread after the delay. It clears the stroke and resets the
     * coloring. Only UnlockWrong moves back to Unlock; DrawTooShort and ConfirmWrong keep their
     * stage, and input stays enabled for another try.
     */
    private final Runnable clearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            mPatternView.clearPattern();
            mPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
            if (mStage == Stage.UnlockWrong)
                updateStage(Stage.Unlock);
        }
    };

    public void setViewPager(ViewPager viewPager) {
        mPatternView.setViewPager(viewPager);
    }

    /**
     * Directly toggles input without changing the stage.
     */
    public void setEnable(boolean enable) {
        mPatternView.setInputEnabled(enable);
    }

    /**
     * Each stage carries its message resource and whether the view accepts strokes while in it.
     */
    public enum Stage {
        Draw(com.welrovan.smart.android.beta.snakegame.R.string.lock_draw_an_unlock_pattern, true),
        DrawTooShort(com.welrovan.smart.android.beta.snakegame.R.string.apmsg_connect_4_dots, true),
        DrawValid(com.welrovan.smart.android.beta.snakegame.R.string.lock_pattern_recorded, false),
        Confirm(com.welrovan.smart.android.beta.snakegame.R.string.lock_redraw_pattern_to_confirm, true),
        ConfirmWrong(com.welrovan.smart.android.beta.snakegame.R.string.msg_try_again, true),
        ConfirmCorrect(com.welrovan.smart.android.beta.snakegame.R.string.lock_your_new_unlock_pattern, false),
        Unlock(com.welrovan.smart.android.beta.snakegame.R.string.lock_draw_pattern_to_unlock, true),
        UnlockWrong(com.welrovan.smart.android.beta.snakegame.R.string.msg_try_again, false),
        Wait(com.welrovan.smart.android.beta.snakegame.R.string.wait_sec, false);

        public final int messageId;
        public final boolean patternEnabled;

        Stage(int messageId, boolean patternEnabled) {
            this.messageId = messageId;
            this.patternEnabled = patternEnabled;
        }
    }

    /**
     * onPatternSuccess receives ConfirmCorrect with the confirmed pattern, or Unlock with the
     * drawn one. onPatternWrong receives ConfirmWrong, or Unlock for a full-length wrong stroke.
     */
    public interface IOnPatternListener {
        void onPatternSuccess(Stage state, List<LockPatternView.Cell> pattern);

        void onPatternWrong(Stage state);
    }
}
