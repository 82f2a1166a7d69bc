/*
 * Binds downloaded wallpaper resources with the shared WallpaperHolder. A tap stores the resource
 * id as selected, shows its thumb on the home screen preview and passes the resource to onSelect.
 */
package com.welrovan.smart.android.beta.dytheme

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.beta.dytheme.CreateDyThemeActivity.Companion.WallpaperHolder
import com.welrovan.smart.android.beta.dytheme.utils.WallpaperResource

/** The create screen's wallpaper list (downloaded wallpapers); a tap selects one and previews it. */
class WallAdapter(
    private val activity: CreateDyThemeActivity,
    private val onSelect: (WallpaperResource?) -> Unit
) : RecyclerView.Adapter<WallpaperHolder>() {
    private val items = mutableListOf<WallpaperResource>()
    /**
     * Id of the last tapped wallpaper, passed to each holder to mark its row.
     */
    private var selected: String? = null

    /**
     * The list is copied into items and nothing is redrawn; call update afterwards.
     */
    fun setItems(items: MutableList<WallpaperResource>) {
        this.items.clear()
        this.items.addAll(items)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun update() = notifyDataSetChanged()

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        WallpaperHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_item_create, parent, false))

    override fun onBindViewHolder(holder: WallpaperHolder, position: Int) {
        val model = items[position]
        holder.onBindWallpaper(model, selected)
        holder.itemView.setOnClickListener {
            // selected changes at once, but other rows show the new mark only after they are
            // rebound.
            selected = model.id
            activity.homeScreen.setWallpaper(model.thumb)
            onSelect(model)
        }
    }
}
