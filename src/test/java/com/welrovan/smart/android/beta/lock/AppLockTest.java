package com.welrovan.smart.android.beta.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.applock.AppLockActivity;
import com.welrovan.smart.android.beta.lock.pattern.LockPatternUtils;
import com.welrovan.smart.android.beta.lock.pattern.LockPatternView;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.widget.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The lock screens: passcode and pattern entry, creation, change and their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppLockTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppSettings.init(app);
    }

    /** Presses the keys of the passcode pad whose labels spell code. */
    static void type(Activity activity, String code) {
        ViewGroup keys = activity.findViewById(R.id.passcode_keys);
        for (char c : code.toCharArray()) {
            for (int i = 0; i < keys.getChildCount(); i++) {
                if (String.valueOf(c).equals(keys.getChildAt(i).getTag())) keys.getChildAt(i).performClick();
            }
        }
    }

    /** Draws a stroke through the cells numbered row * 3 + column. */
    static void draw(Activity activity, int... cells) {
        draw(activity.getWindow().getDecorView(), cells);
    }

    static void draw(View root, int... cells) {
        LockPatternView view = root.findViewById(R.id.pattern_view);
        float w = view.getWidth() / 3f, h = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = (cells[i] % 3 + 0.5f) * w, y = (cells[i] / 3 + 0.5f) * h;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            if (i == cells.length - 1) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    static String sha1(int... cells) {
        LockPatternView.Cell[] list = new LockPatternView.Cell[cells.length];
        for (int i = 0; i < cells.length; i++) list[i] = LockPatternView.Cell.of(cells[i] / 3, cells[i] % 3);
        return LockPatternUtils.patternToSha1(Arrays.asList(list));
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.passcode_title)).getText().toString();
    }

    @Test
    public void lockScreenOpensOnlyForTheRightPasscode() {
        LockSetting.get().setAppLockEnabled(true);
        LockSetting.get().setLockMode(1, true);
        AppSettings.get().setRecoveryPasscode(true, "1357");
        ComponentKey key = new ComponentKey(new ComponentName("com.example.mail", "com.example.mail.Main"), Process.myUserHandle());
        Activity lock = Robolectric.buildActivity(AppLockActivity.class,
                new Intent(app, AppLockActivity.class).putExtra("cmp", key.toString())).setup().get();
        assertEquals(View.GONE, lock.findViewById(com.welrovan.smart.android.beta.R.id.pattern_layout).getVisibility());

        type(lock, "1111");
        assertFalse(lock.isFinishing());
        assertEquals(app.getString(com.welrovan.smart.android.beta.snakegame.R.string.msg_try_again), title(lock));

        type(lock, "1357");
        ShadowActivity shadow = Shadows.shadowOf(lock);
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
    }

    @Test
    public void lockScreenInPatternModeAndBack() {
        LockSetting.get().setLockMode(2, true);
        AppSettings.get().setRecoveryPattern(true, sha1(0, 1, 2, 5));
        Activity lock = Robolectric.buildActivity(AppLockActivity.class, new Intent(app, AppLockActivity.class)).setup().get();
        draw(lock, 0, 3, 6, 7);
        assertFalse(lock.isFinishing());
        lock.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(lock).getResultCode());

        lock = Robolectric.buildActivity(AppLockActivity.class, new Intent(app, AppLockActivity.class)).setup().get();
        draw(lock, 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(lock).getResultCode());
    }

    @Test
    public void createThenChangeAPattern() {
        Activity create = Robolectric.buildActivity(PatternActivity.class, PatternActivity.getIntent(app, true)).setup().get();
        draw(create, 0, 4, 8);
        assertEquals(app.getString(com.welrovan.smart.android.beta.snakegame.R.string.apmsg_connect_4_dots, 4),
                ((TextView) create.findViewById(R.id.pattern_lock_title)).getText().toString());
        draw(create, 0, 4, 8, 5);
        draw(create, 0, 4, 8, 2);
        assertFalse(create.isFinishing());
        draw(create, 0, 4, 8, 5);
        draw(create, 0, 4, 8, 5);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(create).getResultCode());
        assertEquals(sha1(0, 4, 8, 5), AppSettings.get().getRecoveryPattern(true));
        assertEquals("", AppSettings.get().getRecoveryPattern(false));

        Activity change = Robolectric.buildActivity(PatternActivity.class,
                PatternActivity.getIntent(app, true).putExtra("verify_n_create", true)).setup().get();
        draw(change, 6, 7, 8, 5);
        // A wrong pattern holds the input until it is cleared.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        draw(change, 0, 4, 8, 5);
        assertFalse(change.isFinishing());
        draw(change, 6, 7, 8, 5);
        draw(change, 6, 7, 8, 5);
        assertTrue(change.isFinishing());
        assertEquals(sha1(6, 7, 8, 5), AppSettings.get().getRecoveryPattern(true));
    }

    @Test
    public void patternHashFollowsTheOrderAndTakesJumpedDots() {
        assertEquals(40, sha1(0, 1, 2, 5).length());
        assertNotEquals(sha1(0, 1, 2, 5), sha1(5, 2, 1, 0));
        Activity create = Robolectric.buildActivity(PatternActivity.class, PatternActivity.getIntent(app, false)).setup().get();
        // 0 to 2 passes over 1, 2 to 8 over 5: four dots.
        draw(create, 0, 2, 8);
        draw(create, 0, 2, 8);
        assertEquals(sha1(0, 1, 2, 5, 8), AppSettings.get().getRecoveryPattern(false));
    }

    @Test
    public void passcodeOfANewLengthIsCreatedAndItsLengthReturned() {
        AppSettings.get().setRecoveryPasscode(true, "1234");
        Activity activity = Robolectric.buildActivity(PasscodeActivity.class,
                PasscodeActivity.getIntent(app, true).putExtra("length", 6)).setup().get();
        type(activity, "123456");
        type(activity, "123450");
        assertFalse(activity.isFinishing());
        type(activity, "246802");
        type(activity, "246802");
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(6, shadow.getResultIntent().getIntExtra("length", 0));
        assertEquals("246802", AppSettings.get().getRecoveryPasscode(6, true));
        assertEquals("1234", AppSettings.get().getRecoveryPasscode(true));
    }

    @Test
    public void changingThePasscodeAsksForTheOldOneFirst() {
        AppSettings.get().setRecoveryPasscode(true, "1234");
        LockSetting.get().setRandomKeyboardEnabled(true, true);
        Activity activity = Robolectric.buildActivity(PasscodeActivity.class,
                PasscodeActivity.getIntent(app, true).putExtra("verify_n_create", true)).setup().get();
        type(activity, "4321");
        type(activity, "9999");
        type(activity, "9999");
        assertFalse(activity.isFinishing());
        assertEquals("1234", AppSettings.get().getRecoveryPasscode(true));
        type(activity, "1234");
        type(activity, "9999");
        type(activity, "9999");
        assertTrue(activity.isFinishing());
        assertEquals("9999", AppSettings.get().getRecoveryPasscode(true));
        assertFalse(Shadows.shadowOf(activity).getResultIntent() != null
                && Shadows.shadowOf(activity).getResultIntent().hasExtra("length"));
    }
}
