package com.welrovan.smart.android.beta.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovan.smart.android.beta.ServerTestBase;
import com.welrovan.smart.android.beta.applock.AppLockActivity;
import com.welrovan.smart.android.beta.lock.pattern.LockPatternUtils;
import com.welrovan.smart.android.beta.lock.pattern.LockPatternView;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.widget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;

/** The lock screen in pattern mode and the rules of pattern entry. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest extends ServerTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Presses the keys of the passcode pad whose labels spell code. */
    public static void type(Activity activity, String code) {
        ViewGroup keys = activity.findViewById(R.id.passcode_keys);
        for (char c : code.toCharArray()) {
            for (int i = 0; i < keys.getChildCount(); i++) {
                if (String.valueOf(c).equals(keys.getChildAt(i).getTag())) keys.getChildAt(i).performClick();
            }
        }
    }

    /** Draws a stroke through the cells numbered row * 3 + column. */
    public static void draw(Activity activity, int... cells) {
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

    public static String sha1(int... cells) {
        LockPatternView.Cell[] list = new LockPatternView.Cell[cells.length];
        for (int i = 0; i < cells.length; i++) list[i] = LockPatternView.Cell.of(cells[i] / 3, cells[i] % 3);
        return LockPatternUtils.patternToSha1(Arrays.asList(list));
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
    public void patternRules() {
        assertEquals(40, sha1(0, 1, 2, 5).length());
        assertNotEquals(sha1(0, 1, 2, 5), sha1(5, 2, 1, 0));
        Activity create = Robolectric.buildActivity(PatternActivity.class, PatternActivity.getIntent(app, false)).setup().get();
        // Fewer than 4 dots are refused.
        draw(create, 0, 4, 8);
        assertEquals(app.getString(com.welrovan.smart.android.beta.snakegame.R.string.apmsg_connect_4_dots, 4),
                ((TextView) create.findViewById(R.id.pattern_lock_title)).getText().toString());
        // A confirmation that differs starts over.
        draw(create, 0, 4, 8, 5);
        draw(create, 0, 4, 8, 2);
        assertFalse(create.isFinishing());
        // 0 to 2 passes over 1, 2 to 8 over 5: four dots.
        draw(create, 0, 2, 8);
        draw(create, 0, 2, 8);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(create).getResultCode());
        assertEquals(sha1(0, 1, 2, 5, 8), AppSettings.get().getRecoveryPattern(false));
        assertEquals("", AppSettings.get().getRecoveryPattern(true));
    }
}
