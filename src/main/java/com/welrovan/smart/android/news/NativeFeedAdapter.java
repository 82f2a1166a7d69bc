/*
 * Feeds a RecyclerView from a list of recommendations, showing only each item's title below the
 * header. The adapter keeps the list reference it was given, not a copy. The owner must call a
 * notify method after changing that list.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taboola.android.tblnative.TBLRecommendationItem;

import java.util.List;

/**
 * A header row at 0, then one row per recommendation of the shared list. The header tells when
 * the feed has nothing to show.
 */
public class NativeFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0, TYPE_NEWS = 1;
    private final Activity activity;
    private final List<TBLRecommendationItem> items;

    public NativeFeedAdapter(Activity activity, List<TBLRecommendationItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_NEWS;
    }

    @Override
    public int getItemCount() {
        // One more than the list, for the header; an empty list still yields the header row alone.
        return items.size() + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(viewType == TYPE_HEADER
                ? R.layout.holder_content_header : R.layout.holder_content_news, parent, false);
        // A bare anonymous holder is enough, since binding looks the views up by id each time.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Row n shows item n - 1, e.g. row 3 shows the list's third item, index 2.
        if (position == 0) {
            ((TextView) holder.itemView.findViewById(R.id.header_feed)).setText(items.isEmpty()
                    ? R.string.news_feed_empty : R.string.news_feed_title);
        } else {
            ((TextView) holder.itemView.findViewById(R.id.titleTextView)).setText(items.get(position - 1).getTitle());
        }
    }
}
