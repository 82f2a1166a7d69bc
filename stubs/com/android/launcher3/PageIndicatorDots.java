// Replaces part of the launcher framework the app is built on: the dots under the home pages.
package com.android.launcher3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorDots extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCount;
    private int mActive;

    public PageIndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMarkers(int count, int active) {
        mCount = count;
        mActive = active;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = getResources().getDisplayMetrics().density * 3;
        float gap = r * 4;
        float x = (getWidth() - gap * (mCount - 1)) / 2f;
        for (int i = 0; i < mCount; i++) {
            mPaint.setColor(i == mActive ? 0xFFFFFFFF : 0x80FFFFFF);
            canvas.drawCircle(x + i * gap, getHeight() / 2f, r, mPaint);
        }
    }
}
