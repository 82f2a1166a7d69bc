// Replaces part of the launcher framework the app is built on: an app icon with its label and notification dot.
package com.android.launcher3;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;

import com.android.launcher3.model.data.ItemInfo;
import com.android.launcher3.util.PackageUserKey;
import com.welrovan.smart.android.beta.screenlock.NLService;
import com.welrovan.smart.android.beta.settings.AppSettings;

/** A click on an item that starts an activity goes through Launcher.startActivitySafely. */
@SuppressLint("ViewConstructor")
public class BubbleTextView extends android.widget.TextView {

    private final ItemInfo mInfo;
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCountPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mDotCount;

    public BubbleTextView(Context context, ItemInfo info, Drawable icon) {
        super(context);
        mInfo = info;
        Launcher launcher = Launcher.getLauncher(context);
        int pad = launcher.mDeviceProfile.iconSizePx / 8;
        setText(info.title);
        setGravity(Gravity.CENTER_HORIZONTAL);
        if (AppSettings.get(context).useTwoLineLabels()) {
            setMaxLines(2);
        } else {
            setSingleLine();
        }
        setEllipsize(TextUtils.TruncateAt.END);
        // The label style is fixed here, unlike Launcher3, which takes text size and color from
        // the theme and device profile.
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setShadowLayer(3, 0, 1, Color.BLACK);
        setPadding(pad, pad, pad, pad);
        setCompoundDrawablePadding(pad / 2);
        if (icon != null) {
            Drawable d = icon.getConstantState() != null ? icon.getConstantState().newDrawable() : icon;
            d.setBounds(0, 0, launcher.mDeviceProfile.iconSizePx, launcher.mDeviceProfile.iconSizePx);
            setCompoundDrawables(null, d, null, null);
        }
        mDotPaint.setColor(0xFFE53935);
        mCountPaint.setColor(Color.WHITE);
        mCountPaint.setTextAlign(Paint.Align.CENTER);
        Intent intent = info.getIntent();
        if (intent != null) {
            // The view sets its own click handler here, while in Launcher3 the code that creates
            // the icon attaches ItemClickHandler.
            setOnClickListener(v -> launcher.startActivitySafely(v, new Intent(intent), info));
        }
        applyDotState();
    }

    public PackageUserKey getPackageUserKey() {
        ComponentName cn = mInfo.getTargetComponent();
        return cn == null ? null : new PackageUserKey(cn.getPackageName(), mInfo.user);
    }

    /**
     * Shows the dot while the package has notifications, as the app's notification listener reads
     * them: with their count when the app's badge counter is on.
     */
    public void applyDotState() {
        PackageUserKey key = getPackageUserKey();
        int count = key == null ? 0 : NLService.notificationCount(getContext(), key);
        if (count != mDotCount) {
            mDotCount = count;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDotCount > 0) {
            float r = Launcher.getLauncher(getContext()).mDeviceProfile.iconSizePx / 8f;
            boolean counter = AppSettings.get(getContext()).canShowBadgeCounter();
            canvas.drawCircle(getWidth() / 2f + r * 3, getPaddingTop() + r, counter ? r * 1.5f : r, mDotPaint);
            if (counter) {
                mCountPaint.setTextSize(r * 1.8f);
                // The number is this stub's own; Launcher3 draws its dots through DotRenderer and
                // shows no count.
                canvas.drawText(String.valueOf(mDotCount), getWidth() / 2f + r * 3, getPaddingTop() + r * 1.6f, mCountPaint);
            }
        }
    }
}
