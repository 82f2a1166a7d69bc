/*
 * Base adapter that creates rows for the details list. View type 4 is handed to the subclass, and
 * any other type becomes a bare empty view. Subclasses supply the item rows and setItems, and call
 * update to redraw everything.
 */
package com.welrovan.smart.android.beta.dytheme.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity

/** The details list's base: item rows come from onCreateItemViewHolder, other rows are empty spacers. */
abstract class BaseDyAdapter(val activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val inflater: LayoutInflater = LayoutInflater.from(activity)

    private class EmptyHolder(view: View) : RecyclerView.ViewHolder(view)

    abstract fun onCreateItemViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    /**
     * For example, view type 4 calls onCreateItemViewHolder, while types 1 or 0 get an EmptyHolder
     * around a new View.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == 4) onCreateItemViewHolder(viewGroup, viewType) else EmptyHolder(View(viewGroup.context))

    /**
     * Subclasses decide how the theme list maps to rows and when to call update.
     */
    abstract fun setItems(items: MutableList<DyThemeEntity>)

    @SuppressLint("NotifyDataSetChanged")
    open fun update() {
        notifyDataSetChanged()
    }
}
