/*
 * Measures the visible children with their margins and groups them into rows, stored in the
 * parallel lists lines, lineWidths and lineHeights. onLayout places children only from those
 * lists, so it depends on onMeasure having run for the same children. In normal mode a child tries
 * only the last row and opens a new row when it would overflow. In compress mode it tries every
 * row from the first. Rows past maxLines keep their children but add no height and get empty
 * bounds.
 */
package com.welrovan.smart.android.beta.theme.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays children out in rows, wrapping at the width and honouring their margins. specifyLines cuts
 * it to a number of rows; relayoutToCompressAndAlign packs each child into the first row with room
 * and centres the rows. Both take effect at the next layout pass.
 */
public class FlowLayout extends ViewGroup {
    private int maxLines = Integer.MAX_VALUE;
    private boolean compress = false;
    private final List<List<View>> lines = new ArrayList<>();
    private final List<Integer> lineWidths = new ArrayList<>();
    private final List<Integer> lineHeights = new ArrayList<>();

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void specifyLines(int lines) {
        maxLines = lines;
        requestLayout();
    }

    public void relayoutToCompressAndAlign() {
        compress = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With an unspecified width there is no limit, so in either mode every child fits on the
        // first row.
        int room = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : width - getPaddingLeft() - getPaddingRight();
        lines.clear();
        lineWidths.clear();
        lineHeights.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            int line = -1;
            // The start row is 0 in compress mode, so gaps in earlier rows are filled first;
            // otherwise it is the last row. With no rows yet the loop does not run and a new row
            // is opened. Example with room 100 and widths 60, 50, 30: normal mode gives rows 60 |
            // 50 30, and compress mode gives 60 30 | 50.
            for (int l = compress ? 0 : Math.max(lines.size() - 1, 0); l < lines.size(); l++) {
                // Only the row width is checked, so a child wider than room fails everywhere and
                // gets a row of its own.
                if (lineWidths.get(l) + w <= room) {
                    line = l;
                    break;
                }
            }
            if (line < 0) {
                lines.add(new ArrayList<>());
                lineWidths.add(0);
                lineHeights.add(0);
                line = lines.size() - 1;
            }
            lines.get(line).add(child);
            lineWidths.set(line, lineWidths.get(line) + w);
            // A row is as tall as its tallest child including margins.
            lineHeights.set(line, Math.max(lineHeights.get(line), h));
        }
        int height = getPaddingTop() + getPaddingBottom();
        int widest = 0;
        // Only the first maxLines rows count toward the measured height and width.
        for (int l = 0; l < lines.size() && l < maxLines; l++) {
            height += lineHeights.get(l);
            widest = Math.max(widest, lineWidths.get(l));
        }
        // resolveSize keeps the content size under AT_MOST, capped by the limit, and takes the
        // given size under EXACTLY.
        setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // This room comes from the final bounds, which can differ from the room used while
        // measuring.
        int room = r - l - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        for (int i = 0; i < lines.size(); i++) {
            // In compress mode each row is centred by half its spare width. For example, room 300
            // and row width 200 make the row start at paddingLeft + 50. A row wider than room
            // starts at the padding.
            int left = getPaddingLeft() + (compress ? Math.max(room - lineWidths.get(i), 0) / 2 : 0);
            for (View child : lines.get(i)) {
                // Children of rows past maxLines are given empty bounds at the origin instead of a
                // place.
                if (i >= maxLines) {
                    child.layout(0, 0, 0, 0);
                    continue;
                }
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int x = left + lp.leftMargin, y = top + lp.topMargin;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                // The next child starts after this one's width and both margins, the same width
                // that onMeasure added to the row.
                left += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            }
            // Hidden rows do not move later rows down.
            if (i < maxLines) top += lineHeights.get(i);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Measuring and layout cast every child's params to MarginLayoutParams, so only that type
        // is accepted; other params are converted by generateLayoutParams(LayoutParams).
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }
}
