/*
 * Hosts a vertically scrolling feed of native recommendations that are fetched in pages, plus a
 * floating button and a banner that hide once the list is scrolled down. After inflation, create()
 * wires the click callbacks, builds the recommendation unit and attaches the adapter and scroll
 * listener. onShow() then either fetches the first page or rewinds to the top, and settling at the
 * bottom of the list fetches the next page. recommendationItems is handed to the adapter and
 * changes to it are followed by notify calls, while isLoading keeps one request at a time.
 * create() must run before onShow() and the scroll callbacks, which read state it sets.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.beta.theme.view.FloatingActionButton;
import com.welrovan.smart.android.beta.weather.util.WeatherApi;
import com.taboola.android.TBLPublisherInfo;
import com.taboola.android.Taboola;
import com.taboola.android.listeners.TBLNativeListener;
import com.taboola.android.tblnative.TBLNativePage;
import com.taboola.android.tblnative.TBLNativeUnit;
import com.taboola.android.tblnative.TBLPlacement;
import com.taboola.android.tblnative.TBLRecommendationItem;
import com.taboola.android.tblnative.TBLRecommendationRequestCallback;
import com.taboola.android.tblnative.TBLRecommendationsResponse;
import com.taboola.android.tblnative.TBLRequestData;

import java.util.ArrayList;
import java.util.List;

import me.crosswall.lib.coverflow.core.Utils;

public class NewsListLayout extends FrameLayout {
    private RecyclerView mRecyclerView;
    private NativeFeedAdapter adapter;
    /**
     * Passed to NativeFeedAdapter in create(); appends and clears here are followed by adapter
     * notify calls so the displayed rows stay in step with it.
     */
    private final List<TBLRecommendationItem> recommendationItems = new ArrayList<>();
    private TBLNativeUnit mNativeUnit = null;
    /**
     * True from the moment a request starts until either callback runs; fetchRecommendations(),
     * the scroll listener and onHide() all check it.
     */
    private boolean isLoading = false;
    private FloatingActionButton btnFab;
    private FloatingActionImage imgBanner;

    /**
     * Static, so it touches no instance state: it configures the SDK process-wide with publisher
     * info, turns on its debug modes and sets debug-level logging.
     */
    public static void initTaboola() {
        TBLPublisherInfo tblPublisherInfo = new TBLPublisherInfo("YOUR_PUBLISHER_NAME")
                .setApiKey("YOUR_API_KEY");
        Taboola.enableDebugModes();
        Taboola.setLogLevel(Log.DEBUG);
        Taboola.init(tblPublisherInfo);
    }

    public NewsListLayout(Context context) {
        super(context);
    }

    public NewsListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Views are looked up here because the children exist only after inflation; create()
        // dereferences btnFab and mRecyclerView without null checks.
        mRecyclerView = findViewById(R.id.recycler_news);
        btnFab = findViewById(R.id.fab_to_game);
        imgBanner = findViewById(R.id.fab_gamezop_banner);
        btnFab.setImageResource(R.drawable.ic_mt_game);
    }

    /**
     * Must follow inflation. The unit is built before the adapter so the first onShow() can fetch,
     * and offsetY becomes 75 dp in pixels so the hide threshold scales with screen density.
     */
    public void create(Activity activity, IOnNewsLayoutListener listener) {
        btnFab.setOnClickListener(v -> listener.onSwitchToGameClicked());

        TextView mtSearch = findViewById(R.id.mt_searchbar);
        mtSearch.setTextColor(0xFF595959);
        mtSearch.setOnClickListener(v -> listener.onSearchClicked());

        getTaboolaUnit();
        adapter = new NativeFeedAdapter(activity, recommendationItems);

        // Replaces the 100 px default; at a density of 2 this is roughly 150 px.
        offsetY = Utils.dpToPx(activity.getResources(), 75);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mRecyclerView.addOnScrollListener(scrollListener);

        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Returns without a request when no unit was built or one is already running. Both callbacks
     * clear isLoading, so a failure still lets the next scroll or onShow() retry; only success
     * reaches addRecommendationToFeed().
     */
    private void fetchRecommendations() {
        if (mNativeUnit == null || isLoading) {
            Log.d("TAG", "Taboola | mNativeUnit is null");
            return;
        }

        isLoading = true;
        mNativeUnit.fetchRecommendations(new TBLRecommendationRequestCallback() {

            @Override
            public void onRecommendationsFetched(TBLRecommendationsResponse recommendationsResponse) {
                isLoading = false;
                addRecommendationToFeed(recommendationsResponse);
            }

            @Override
            public void onRecommendationsFailed(Throwable error) {
                isLoading = false;
            }
        });
    }

    private void addRecommendationToFeed(TBLRecommendationsResponse recommendationsResponse) {
        if (recommendationsResponse == null || adapter == null) {
            Log.d("TAG", "Taboola | recommendationsResponse is null");
            return;
        }

        // Only the first placement in the map is read; an empty map makes next() throw
        // NoSuchElementException.
        TBLPlacement tblPlacement = recommendationsResponse.getPlacementsMap()
                .values()
                .iterator()
                .next();
        if (tblPlacement == null) return;

        // These are captured before the append and decide between a full refresh and a range
        // insert.
        boolean isEmpty = recommendationItems.isEmpty();
        int sizeOld = adapter.getItemCount();
        recommendationItems.addAll(tblPlacement.getItems());

        // The first page gets a full refresh, and later pages announce only the new range. For
        // example, if the adapter reported 4 rows and 4 items arrive, notifyItemRangeInserted(4,
        // 4) inserts rows 4 to 7.
        if (isEmpty) {
            adapter.notifyDataSetChanged();
        } else {
            if (sizeOld > 0) {
                adapter.notifyItemRangeInserted(sizeOld, tblPlacement.getItems().size());
            }
        }
    }

    /**
     * Builds the unit for placement "list_item" on a page of type "text" with a placeholder
     * drawable set. Each fetch asks for 4 recommendations, using the same publisher info as
     * initTaboola().
     */
    private void getTaboolaUnit() {
        String url = "https://blog.taboola.com";
        TBLNativePage nativePage = Taboola.getNativePage("text", url);
        nativePage.setImagePlaceholder(getResources()
                .getDrawable(com.welrovan.smart.android.beta.theme.R.drawable.placeholder_light));

        mNativeUnit = nativePage.build("list_item", new TBLPublisherInfo("YOUR_PUBLISHER_NAME")
                .setApiKey("YOUR_API_KEY"), new TBLRequestData().setRecCount(4), new TBLNativeListener() {
            @Override
            public boolean onItemClick(String placement, String itemId, String clickUrl, boolean organicClick, String organicType) {
                Log.d("TAG", String.format("Taboola | onItemClick | isOrganic = %s", organicClick));
                return super.onItemClick(placement, itemId, clickUrl, organicClick, organicType);
            }
        });

    }

    /**
     * With no items, this triggers the first fetch. Otherwise it refreshes row 0 and jumps to the
     * top, zeroing totalScroll so the stored offset matches the rewound list.
     */
    public void onShow() {
        if (adapter == null) return;

        if (recommendationItems.isEmpty()) {
            fetchRecommendations();
        } else {
            adapter.notifyItemChanged(0);
            totalScroll = 0;
            mRecyclerView.scrollToPosition(0);
        }
    }

    /**
     * Skipped while a fetch runs. After clearing, the list is empty, so the next onShow() fetches
     * afresh instead of rewinding.
     */
    public void onHide() {
        if (!recommendationItems.isEmpty() && !isLoading) {
            int count = recommendationItems.size();
            recommendationItems.clear();
            adapter.notifyItemRangeRemoved(1, count);
        }
    }

    /**
     * Removes the listener that create() added, so scrolling no longer reaches the fetch or hide
     * logic.
     */
    public void destroy() {
        mRecyclerView.removeOnScrollListener(scrollListener);
    }

    /**
     * True only when the unit was built and the device reports a network connection.
     */
    public boolean isTaboola() {
        return mNativeUnit != null && WeatherApi.isNetworkAvailable(getContext());
    }

    /**
     * totalScroll holds the last absolute vertical offset in px, and offsetY is the threshold past
     * which the button and banner hide.
     */
    private int totalScroll = 0;
    private int offsetY = 100;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Load more once the list has settled at its bottom
            if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (isLoading) return;
                fetchRecommendations();
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The absolute offset is read instead of summing dy, so the value stays right after
            // scrollToPosition() or data changes.
            totalScroll = recyclerView.computeVerticalScrollOffset();
            // With offsetY at 150, an offset of 160 hides both views and scrolling back to 150 or
            // less shows them again. This runs on every scroll step, so the same call repeats.
            if (totalScroll > offsetY) {
                btnFab.hide(true);
                imgBanner.hide(true);
            } else {
                btnFab.show(true);
                imgBanner.show(true);
            }
        }
    };
}
