/*
 * Lays children out as a normal grid but catches IndexOutOfBoundsException from a layout pass.
 */
package com.welrovan.smart.android.beta.dytheme.utils

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** A grid that survives a layout pass racing a list change (RecyclerView's inconsistency exception). */
class WrappedGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // The exception is only printed, and the pass ends wherever super stopped.
            e.printStackTrace()
        }
    }
}
