// Stand-in for the SmoothBottomBar library (not served here): a bottom bar drawing the items of its app:menu, the
// active one on a rounded highlight; a tap selects an item.
package me.ibrahimsn.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

public class SmoothBottomBar extends View {
    private final List<CharSequence> titles = new ArrayList<>();
    private final List<Drawable> icons = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float dp;
    private int activeIndex;
    private OnItemSelectedListener listener;

    public SmoothBottomBar(Context context) {
        this(context, null);
    }

    public SmoothBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        // Only app:menu is read here; the library's own styling attributes, such as colours, sizes
        // and padding, are ignored, and theme colours are used instead.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{androidx.appcompat.R.attr.menu});
        int menuRes = a.getResourceId(0, 0);
        a.recycle();
        if (menuRes != 0) {
            PopupMenu popup = new PopupMenu(context, this);
            popup.inflate(menuRes);
            Menu menu = popup.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                titles.add(menu.getItem(i).getTitle());
                icons.add(menu.getItem(i).getIcon());
            }
        }
        int accent = themeColor(android.R.attr.colorAccent, 0xFF2962FF);
        indicatorPaint.setColor(accent);
        indicatorPaint.setAlpha(48);
        textPaint.setColor(themeColor(android.R.attr.textColorPrimary, 0xFF202020));
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setItemActiveIndex(int index) {
        if (index < 0 || index >= titles.size() || index == activeIndex) return;
        activeIndex = index;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (64 * dp), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = titles.size();
        if (n == 0) return;
        float w = (float) getWidth() / n;
        float cy = getHeight() / 2f;
        float pad = 8 * dp;
        for (int i = 0; i < n; i++) {
            float left = i * w;
            if (i == activeIndex) {
                rect.set(left + pad, pad, left + w - pad, getHeight() - pad);
                canvas.drawRoundRect(rect, 16 * dp, 16 * dp, indicatorPaint);
            }
            Drawable icon = icons.get(i);
            float textY = cy - (textPaint.descent() + textPaint.ascent()) / 2;
            if (icon != null) {
                int s = (int) (20 * dp);
                int l = (int) (left + w / 2 - s / 2f);
                int t = (int) (cy - s);
                icon.setBounds(l, t, l + s, t + s);
                icon.draw(canvas);
                textY = cy + 4 * dp - textPaint.ascent();
            }
            CharSequence title = titles.get(i);
            if (title != null) canvas.drawText(title.toString(), left + w / 2, textY, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (titles.isEmpty()) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int index = Math.min(titles.size() - 1, Math.max(0, (int) (event.getX() * titles.size() / getWidth())));
            performClick();
            if (index != activeIndex && (listener == null || listener.onItemSelect(index))) {
                // The highlight jumps to the new item at once, while SmoothBottomBar slides its
                // indicator there with an animation.
                activeIndex = index;
                invalidate();
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private int themeColor(int attr, int fallback) {
        TypedValue v = new TypedValue();
        if (!getContext().getTheme().resolveAttribute(attr, v, true)) return fallback;
        return v.resourceId != 0 ? getContext().getColor(v.resourceId) : v.data;
    }
}
