/*
 * A paged store list whose adapter always has one more row than items. Rows before items.size have
 * view type 4 and are built by the subclass. The last row is a state row with a progress bar and
 * an empty text. updateLoading redraws only that row, while setItems replaces the data and redraws
 * everything.
 */
package com.welrovan.smart.android.beta.dytheme.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A store list: the items (view type 4), then one row that shows loading or, with no items, the empty text. */
abstract class DyListAdapter<T>(val activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val inflater: LayoutInflater = LayoutInflater.from(activity)
    val items: MutableList<T> = mutableListOf()
    /**
     * Set this before the list is bound; the state row copies it on every bind.
     */
    var emptyPlaceHolderText: String = ""
    private var loading = false

    private class StateHolder(view: android.view.View) : RecyclerView.ViewHolder(view)

    abstract fun onCreateItemViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    /**
     * Returns null for the state row and any other position outside items.
     */
    open fun getItemAt(position: Int): T? = items.getOrNull(position)

    /**
     * An empty list still has one row, the state row.
     */
    override fun getItemCount(): Int = items.size + 1

    /**
     * With three items, positions 0 to 2 have type 4 and position 3 has type 1.
     */
    override fun getItemViewType(position: Int): Int = if (position < items.size) 4 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 4) return onCreateItemViewHolder(parent, viewType)
        // The progress bar must stay child 0 and the text child 1, because onBindViewHolder finds
        // them by index.
        val frame = android.widget.FrameLayout(parent.context)
        frame.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        frame.addView(ProgressBar(parent.context), android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
        frame.addView(TextView(parent.context).apply { gravity = android.view.Gravity.CENTER; setPadding(32, 64, 32, 64) },
            android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return StateHolder(frame)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val frame = holder.itemView as ViewGroup
        // The spinner shows whenever loading is true, whether or not there are items.
        frame.getChildAt(0).visibility = if (loading) android.view.View.VISIBLE else android.view.View.GONE
        val text = frame.getChildAt(1) as TextView
        text.text = emptyPlaceHolderText
        // The empty text shows only when loading has finished and the list is empty.
        text.visibility = if (!loading && items.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
    }

    fun updateLoading(loading: Boolean) {
        this.loading = loading
        // The state row always sits at position items.size.
        notifyItemChanged(items.size)
    }

    @SuppressLint("NotifyDataSetChanged")
    open fun update() {
        notifyDataSetChanged()
    }

    /**
     * Clears items, adds the new list and then redraws the whole list.
     */
    open fun setItems(list: List<T>) {
        items.clear()
        items.addAll(list)
        update()
    }
}
