package com.welrovan.smart.android.beta.applock;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;

/**
 * Asks for the app-lock secret before a locked app (extra "cmp") opens: the passcode in mode 1,
 * the pattern in mode 2. RESULT_OK once the right one is entered.
 */
public class AppLockActivity extends Activity {
    private EditText mInput;
    private TextView mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        mMessage = new TextView(this);
        mMessage.setText(R.string.applock_enter_secret);
        mInput = new EditText(this);
        mInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button unlock = new Button(this);
        unlock.setText(R.string.applock_unlock);
        unlock.setOnClickListener(v -> check(mInput.getText().toString()));
        root.addView(mMessage);
        root.addView(mInput);
        root.addView(unlock);
        setContentView(root);
    }

    private void check(String entered) {
        String secret = LockSetting.get().getLockMode(true) == 2
                ? AppSettings.get().getRecoveryPattern(true)
                : AppSettings.get().getRecoveryPasscode(true);
        if (!secret.isEmpty() && secret.equals(entered)) {
            setResult(RESULT_OK);
            finish();
        } else {
            mInput.setText("");
            mMessage.setText(R.string.applock_wrong_secret);
        }
    }
}
