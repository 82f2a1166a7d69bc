/*
 * Builds a dialog with two text fields and, on confirm, sends the report from the activity's
 * lifecycleScope and shows the outcome in a toast. The request is cancelled with that scope if the
 * activity is destroyed first.
 */
package com.welrovan.smart.android.beta.dytheme

import android.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.db.TagType
import kotlinx.coroutines.launch

/** Asks for a reason and notes, and sends the report of an item to the server. */
object ReportDialog {
    fun show(activity: FragmentActivity, type: String, id: Int) {
        val reason = EditText(activity).apply { setHint(R.string.dy_report_reason) }
        val notes = EditText(activity).apply { setHint(R.string.dy_report_notes) }
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(reason)
            addView(notes)
        }
        AlertDialog.Builder(activity).setTitle(R.string.dy_report).setView(form)
            .setPositiveButton(R.string.dy_report) { _, _ ->
                activity.lifecycleScope.launch {
                    // Any type other than "theme" is reported as a wallpaper.
                    val tagType = if (type == "theme") TagType.Theme else TagType.Wallpaper
                    val error = ApiService.reportContent(activity, id, tagType, reason.text.toString(), notes.text.toString())
                    // reportContent returns an error text, or null on success. A null error shows
                    // the sent message instead.
                    Toast.makeText(activity, error ?: activity.getString(R.string.dy_report_sent), Toast.LENGTH_SHORT).show()
                }
            }.setNegativeButton(android.R.string.cancel, null).show()
    }
}
