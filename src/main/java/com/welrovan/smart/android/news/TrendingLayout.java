/*
 * Shows trending search terms as colored, rounded tags in a two-line flow layout, and opens a news
 * view when a tag is tapped. create() hides the layout and loads the terms. update() reuses them
 * if they were loaded under five minutes ago and there are more than four, and otherwise reloads.
 * Each load shuffles a non-empty result into trendingList, stamps time and rebuilds the tags
 * through setupUiTrends(), which hides the layout when no terms exist. create() must run first
 * because update(), destroy() and the rebuild all use mFlowLayout.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.welrovan.smart.android.beta.theme.widget.FlowLayout;
import com.welrovan.smart.android.beta.weather.util.WeatherApi;
import com.welrovan.smart.android.news.trends.TrendsApiFactory;
import com.welrovan.smart.android.news.trends.TrendsCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class TrendingLayout extends FrameLayout {

    /**
     * Tag background colors, applied in rotation from a random starting index.
     */
    private static final int[] colors = {0xFFEC4800, 0xFFFEA10D, 0xFF4E9AE6, 0xFFEA5050, 0xFF2AC2B0, 0xFF01B723, 0xFF7C59C9, 0xFFF2579F};
    private FlowLayout mFlowLayout;
    private final List<String> trendingList = new ArrayList<>();
    /**
     * Millisecond time of the last non-empty load. Its initial value of 0 makes the first update()
     * reload.
     */
    private long time = 0;

    public TrendingLayout(Context context) {
        this(context, null);
    }

    public TrendingLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrendingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TrendingLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Every constructor reaches this, so the child views exist before create() looks up the
        // flow layout.
        inflate(getContext(), R.layout.include_layout_trending, this);
    }

    public void create(Activity activity) {
        setVisibility(GONE);

        mFlowLayout = findViewById(R.id.flow_tag_layout);

        // Cleared first so that an error or empty result leads setupUiTrends() to hide the layout.
        trendingList.clear();
        TrendsApiFactory.INSTANCE.loadTrends(getContext(), new TrendsCallback() {
            @Override
            public void onSuccess(List<String> list) {
                // A null or empty result keeps the previous terms and timestamp, and the tags are
                // rebuilt either way.
                if (list != null && !list.isEmpty()) {
                    Collections.shuffle(list);
                    trendingList.clear();
                    trendingList.addAll(list);
                    time = System.currentTimeMillis();
                }

                setupUiTrends();
            }

            @Override
            public void onError(String message) {
                setupUiTrends();
            }
        });
    }

    public void destroy() {
        mFlowLayout.removeAllViews();
    }

    public void update() {
        // Reuse the cached trends for five minutes
        if (System.currentTimeMillis() - time < 5 * 60 * 1000 && trendingList.size() > 4) {
            if (mFlowLayout.getChildCount() == 0) setupUiTrends();
            return;
        }

        TrendsApiFactory.INSTANCE.loadTrends(getContext(), new TrendsCallback() {
            @Override
            public void onSuccess(List<String> list) {
                if (list != null && !list.isEmpty()) {
                    trendingList.clear();
                    Collections.shuffle(list);
                    trendingList.addAll(list);
                    time = System.currentTimeMillis();
                }

                setupUiTrends();
            }

            @Override
            public void onError(String message) {
                setupUiTrends();
            }
        });
    }

    private void setupUiTrends() {
        if (trendingList.size() == 0) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        mFlowLayout.removeAllViews();

        final int size = colors.length;
        Random random = new Random();
        // The random start wraps around the palette: with 8 colors and a start of 6, the terms get
        // colors 6, 7, 0, 1 and so on, so neighbouring tags never share a color.
        int index = random.nextInt(size);

        for (String s : trendingList) {
            addTagTrend(s, colors[(index) % size]);
            index++;
        }

        // The layout is set to two lines before it is asked to compress and align the tags it now
        // holds.
        mFlowLayout.specifyLines(2);
        mFlowLayout.relayoutToCompressAndAlign();
    }

    private void addTagTrend(String content, @ColorInt int color) {
        // Each tag is 30 dp tall with 5 dp side margins, 8 dp side padding and single-line white
        // 14 sp text. The term is stored as the view tag so the click handler can read it back.
        int height = dip2px(getContext(), 30f);
        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, height);

        int marginTab = dip2px(getContext(), 5f);
        int pad = dip2px(getContext(), 8f);
        mlp.setMargins(marginTab, 0, marginTab, 0);

        TextView tagView = new TextView(getContext());
        tagView.setPadding(pad, 0, pad, 0);
        tagView.setTextColor(Color.WHITE);
        tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        tagView.setText(content);
        tagView.setGravity(Gravity.CENTER_VERTICAL);
        tagView.setLines(1);
        tagView.setTag(content);
        tagView.setBackground(generateBackgroundWithShadow(getContext(), color, 8));

        mFlowLayout.addView(tagView, mlp);
        tagView.setOnClickListener(mTrendsClick);
    }

    static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 30 dp at density 1.5 gives (int)(45 + 0.5) = 45, and 5 dp
        // at density 2.625 gives (int)(13.125 + 0.5) = 13.
        return (int) (dpValue * scale + 0.5f);
    }

    public static Drawable generateBackgroundWithShadow(
            Context context,
            @ColorInt int backgroundColor,
            int radius) {
        float radiusPx = dip2px(context, radius);

        // Eight values mean an x and a y radius for each of the four corners, and all of them
        // equal radius converted to px.
        float[] radii = new float[]{radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx};
        RoundRectShape r = new RoundRectShape(radii, null, null);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(radiusPx, 0f, 0f, 0);

        ShapeDrawable drawable = new ShapeDrawable();
        drawable.getPaint().setColor(backgroundColor);
        drawable.setShape(r);

        return new LayerDrawable(new Drawable[]{drawable});
    }

    private final OnClickListener mTrendsClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps with no term or with no network do nothing. Otherwise the context is cast to
            // Activity, so the layout must be created with an Activity context.
            if (v.getTag() == null) return;
            if (!WeatherApi.isNetworkAvailable(getContext())) return;

            FullNewsActivity.openKeyword((Activity) getContext(), (String) v.getTag());
        }
    };
}
