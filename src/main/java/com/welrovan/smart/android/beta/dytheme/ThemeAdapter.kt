/*
 * Holds the default theme followed by the downloaded themes and binds them with the shared
 * WallpaperHolder. A tap stores the tapped package as selected, changes the home screen preview
 * and passes the theme to onSelect.
 */
package com.welrovan.smart.android.beta.dytheme

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.beta.dytheme.CreateDyThemeActivity.Companion.WallpaperHolder
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.getSystemDefaultTheme

/** The create screen's theme list: the default theme (id 0), then the downloaded themes; a tap selects one and previews it. */
class ThemeAdapter(
    private val activity: CreateDyThemeActivity,
    private val onSelect: (DyThemeEntity?) -> Unit
) : RecyclerView.Adapter<WallpaperHolder>() {
    /**
     * Index 0 always holds the default theme built from getSystemDefaultTheme.
     */
    private val items = mutableListOf(activity.getSystemDefaultTheme())
    /**
     * Package name of the last tapped theme; each holder gets it to mark its row.
     */
    private var selected: String? = null

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(list: List<DyThemeEntity>) {
        // The current first item is kept, so the default theme survives every refresh. For
        // example, a list of three themes gives four rows.
        val default = items.first()
        items.clear()
        items.add(default)
        items.addAll(list)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        WallpaperHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_item_create, parent, false))

    override fun onBindViewHolder(holder: WallpaperHolder, position: Int) {
        val model = items[position]
        holder.onBind(model, selected)
        holder.itemView.setOnClickListener {
            selected = model.packageName
            // The default theme has id 0 and previews with a null wallpaper. Any other theme
            // previews the cover stored in DyLocalPrefRepository under its package name.
            activity.homeScreen.setWallpaper(if (model.id != 0) DyLocalPrefRepository.getThemePreviewDlCover(activity, model.packageName) else null)
            onSelect(model)
        }
    }
}
