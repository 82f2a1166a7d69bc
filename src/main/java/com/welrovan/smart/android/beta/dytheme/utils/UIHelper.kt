/*
 * Keeps the display density, which is 1 until init runs, and converts dp to pixels by truncating:
 * 5 dp at 1.5 gives 7.
 */
package com.welrovan.smart.android.beta.dytheme.utils

import android.content.Context

/** Screen metrics for the create screen's home preview. */
object UIHelper {
    var density = 1f
        private set

    fun init(context: Context) {
        density = context.resources.displayMetrics.density
    }

    fun dp(value: Int): Int = (value * density).toInt()
}
