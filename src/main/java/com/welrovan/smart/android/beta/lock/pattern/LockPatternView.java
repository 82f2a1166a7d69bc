/*
 * Turns touch strokes into an ordered list of grid cells and draws the dots, the joining lines and
 * a trailing line to the finger. onTouchEvent passes every point, batched history included,
 * through hitCell and addCell. Those keep mPattern and the mSelected grid in step and report each
 * added cell to the listener. A finished stroke stays on screen until the next touch-down or
 * clearPattern. Colours follow the display mode and whether a stroke is in progress, and stealth
 * mode hides the path except after a wrong pattern.
 */
package com.welrovan.smart.android.beta.lock.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.beta.theme.LockInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots the user joins with one stroke. The cells passed through are reported to the
 * listener; a dot jumped over in a straight line is added on the way.
 */
public class LockPatternView extends View {

    /** One dot of the grid; there is a single instance per row and column, so lists compare equal. */
    public static final class Cell {
        /**
         * Filled once in the static block. Cell.of hands out these shared instances, and a row or
         * column outside 0-2 throws ArrayIndexOutOfBoundsException.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int r = 0; r < 3; r++)
                for (int c = 0; c < 3; c++)
                    CELLS[r][c] = new Cell(r, c);
        }

        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    /** Correct while drawing or after a right pattern, Wrong after a wrong one. */
    public enum DisplayMode {Correct, Wrong}

    /**
     * Start comes on touch-down. CellAdded follows for each cell, jumped middles included. A
     * stroke ends with Detected and its cells, or with Cleared when no dot was hit or the gesture
     * was cancelled.
     */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Capacity 9, because mSelected lets each cell in at most once.
     */
    private final ArrayList<Cell> mPattern = new ArrayList<>(9);
    /**
     * Marks the same cells as mPattern, for the repeat check and for lighting dots.
     */
    private final boolean[][] mSelected = new boolean[3][3];
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener mListener;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private ViewPager mViewPager;
    private boolean mInputEnabled = true;
    private boolean mInStealthMode;
    private boolean mTactileFeedback = true;
    /**
     * True from touch-down until up or cancel. It drives the trailing line and the drawing colour.
     */
    private boolean mInProgress;
    /**
     * Last touch point, used only for the line from the last cell to the finger.
     */
    private float mTouchX, mTouchY;
    private int mRegularColor = Color.WHITE;
    private int mSuccessColor = 0xFF4CAF50;
    private int mErrorColor = 0xFFF44336;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        // Redraws because stealth changes what onDraw shows.
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactileFeedback = enabled;
    }

    public void setInputEnabled(boolean enabled) {
        // Takes effect from the next touch and does not clear a pattern already drawn.
        mInputEnabled = enabled;
    }

    /** While a pattern is drawn the pager does not take the stroke as a swipe. */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    public void setDisplayMode(DisplayMode mode) {
        mDisplayMode = mode;
        invalidate();
    }

    /** Dot and line colours of a lock theme; keys it lacks keep the current colours. */
    public void loadTheme(LockInterface lockInterface) {
        mRegularColor = lockInterface.getColor("pattern_regular", mRegularColor);
        mSuccessColor = lockInterface.getColor("pattern_success", mSuccessColor);
        mErrorColor = lockInterface.getColor("pattern_error", mErrorColor);
        invalidate();
    }

    public void clearPattern() {
        // Also puts the display mode back to Correct.
        resetPattern();
    }

    private void resetPattern() {
        mPattern.clear();
        for (boolean[] row : mSelected)
            java.util.Arrays.fill(row, false);
        mDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // An unspecified side takes the other side's size, so a parent that gives only a width
        // still gets a square.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) h = w;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) w = h;
        // Always square: 600 wide by at most 400 high gives 400 x 400.
        int side = Math.min(w, h);
        setMeasuredDimension(side, side);
    }

    private float centerX(int column) {
        // Example: 330 wide with 15 padding on each side gives 100-pixel cells, so column 1 is
        // centred at 15 + 150 = 165.
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    /** The cell whose dot area holds the point, or null. */
    private Cell hitCell(float x, float y) {
        // With 100-pixel cells the hit radius is 35 pixels.
        float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                float dx = x - centerX(c), dy = y - centerY(r);
                // A dot's hit area spans at most 0.7 of a cell, so the circles never overlap and
                // the first match is the only one. A point between dots hits nothing.
                if (dx * dx + dy * dy <= radius * radius) return Cell.of(r, c);
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        // A cell already in the pattern is ignored, and so is its vibration.
        if (mSelected[cell.row][cell.column]) return;
        if (!mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            int dr = cell.row - last.row, dc = cell.column - last.column;
            // A straight jump over the middle dot takes it too.
            if (Math.abs(dr) != 1 && Math.abs(dc) != 1 && (dr != 0 || dc != 0)) {
                // Example: from (0,0) to (2,2), dr and dc are both 2, so (1,1) is added first.
                // From (0,0) to (2,1), |dc| is 1 and nothing is added.
                Cell middle = Cell.of(last.row + dr / 2, last.column + dc / 2);
                // A middle cell that is already used is not added again, and the line then runs
                // straight over it.
                if (!mSelected[middle.row][middle.column]) append(middle);
            }
        }
        append(cell);
        // One vibration per touched cell, even when a middle cell was added with it.
        if (mTactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    private void append(Cell cell) {
        mSelected[cell.row][cell.column] = true;
        mPattern.add(cell);
        // The listener gets a copy, so it cannot change the internal list.
        if (mListener != null) mListener.onPatternCellAdded(new ArrayList<>(mPattern));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch go to other views while input is off or the view is
        // disabled.
        if (!mInputEnabled || !isEnabled()) return false;
        mTouchX = event.getX();
        mTouchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke first wipes the previous pattern and any Wrong display.
                resetPattern();
                mInProgress = true;
                if (mViewPager != null) mViewPager.requestDisallowInterceptTouchEvent(true);
                // Parents stop intercepting for this gesture, so scrolling containers do not take
                // the stroke.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) mListener.onPatternStart();
                trackTo(event);
                // Returning true claims the gesture, so the move and up events arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move with no stroke in progress, as after a cancel, is ignored.
                if (mInProgress) trackTo(event);
                return true;
            case MotionEvent.ACTION_UP:
                // An up with no stroke in progress, as after a cancel, reports nothing.
                if (!mInProgress) return true;
                mInProgress = false;
                // Redraws so the lifted stroke takes the finished colour and the trailing line
                // disappears.
                invalidate();
                if (mListener != null) {
                    // The pattern stays on screen. The listener gets it as a copy, or Cleared if
                    // no dot was hit.
                    if (mPattern.isEmpty()) mListener.onPatternCleared();
                    else mListener.onPatternDetected(new ArrayList<>(mPattern));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel drops the stroke entirely and reports it as cleared.
                mInProgress = false;
                resetPattern();
                if (mListener != null) mListener.onPatternCleared();
                return true;
        }
        // Other actions are not handled.
        return false;
    }

    private void trackTo(MotionEvent event) {
        // Batched points between events are checked first, in order, so a fast swipe still picks
        // up every cell it crossed.
        for (int i = 0; i < event.getHistorySize(); i++) {
            Cell cell = hitCell(event.getHistoricalX(i), event.getHistoricalY(i));
            if (cell != null) addCell(cell);
        }
        Cell cell = hitCell(event.getX(), event.getY());
        if (cell != null) addCell(cell);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float unit = Math.min(cellWidth(), cellHeight());
        // Wrong takes priority. Otherwise the regular colour shows while drawing and the success
        // colour once the finger is lifted.
        int color = mDisplayMode == DisplayMode.Wrong ? mErrorColor
                : mInProgress ? mRegularColor : mSuccessColor;
        // Stealth hides both the lines and the lit dots, except after a wrong pattern.
        boolean showPath = !mInStealthMode || mDisplayMode == DisplayMode.Wrong;
        if (showPath && !mPattern.isEmpty()) {
            mPathPaint.setColor(color);
            // Alpha is set after setColor, which replaces the paint's alpha with the colour's own.
            mPathPaint.setAlpha(128);
            // Example: 100-pixel cells give a 10-pixel line.
            mPathPaint.setStrokeWidth(unit * 0.1f);
            for (int i = 1; i < mPattern.size(); i++) {
                Cell a = mPattern.get(i - 1), b = mPattern.get(i);
                canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), mPathPaint);
            }
            // The line to the finger is drawn only while the stroke is in progress.
            if (mInProgress) {
                Cell last = mPattern.get(mPattern.size() - 1);
                canvas.drawLine(centerX(last.column), centerY(last.row), mTouchX, mTouchY, mPathPaint);
            }
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // Unlit dots always use the regular colour, at half the size of lit ones: 6 and 12
                // percent of a cell.
                boolean lit = showPath && mSelected[r][c];
                mDotPaint.setColor(lit ? color : mRegularColor);
                canvas.drawCircle(centerX(c), centerY(r), unit * (lit ? 0.12f : 0.06f), mDotPaint);
            }
        }
    }
}
