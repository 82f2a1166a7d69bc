/*
 * Shows wallpaper entries as a RecyclerView grid. setItems diffs the incoming list against the
 * shared item list and then replaces it. onBindViewHolder looks each entry up by position and
 * passes it to WallpaperViewHolder.onBind, together with the stored system wallpaper id and
 * whether the activity is a tablet. The holder sets padding by column, shows the applied and
 * downloaded markers, fills the counters, opens the detail screen on click and loads the image
 * through Glide. The wallpaper id is read at construction and changes only when updateWallId is
 * called.
 */
package com.welrovan.smart.android.beta.dytheme.adapter

import android.app.Activity
import android.app.WallpaperManager
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.welrovan.smart.android.beta.common.isTablet
import com.welrovan.smart.android.beta.dytheme.DyWallpaperDetailActivity
import com.welrovan.smart.android.beta.dytheme.R
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.ApplyWallpaper
import com.welrovan.smart.android.beta.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.beta.dytheme.utils.toFormatPlus
import com.welrovan.smart.android.beta.dytheme.utils.toWallpaperUrl
import com.welrovan.smart.android.beta.theme.api.AppExecutors

class DyWallpaperAdapter(activity: Activity) : DyListAdapter<DyWallpaperEntity>(activity) {

    companion object {
        /**
         * Caches the row's child views and derives every padding and corner value from the
         * layout's own start padding, so these scale with the item XML.
         */
        class WallpaperViewHolder(itemView: View) : ViewHolder(itemView) {

            private val tvDownloads: TextView = itemView.findViewById(R.id.theme_downloads)
            private val tvLikes: TextView = itemView.findViewById(R.id.theme_likes)
            private val tvViews: TextView = itemView.findViewById(R.id.theme_views)
            private val imImage: ImageView = itemView.findViewById(R.id.im_theme_thumb)
            private val imApplied: View = itemView.findViewById(R.id.im_theme_dl)
            private val tvName: TextView = itemView.findViewById(R.id.tv_theme_name)

            /**
             * Base unit: a row's edges get 1x, 2.5x or the wide value, and the thumbnail corner
             * radius is 2x.
             */
            private val initPadding = itemView.paddingStart
            /**
             * With initPadding 8 this gives 32 on tablets and 16 on phones.
             */
            private val padding: Int =
                (if (itemView.context.isTablet()) 4 else 2) * initPadding

            private val options = RequestOptions()
                .transform(CenterCrop(), RoundedCorners(initPadding * 2))

            fun onBind(
                model: DyWallpaperEntity,
                wallId: Int,
                tablet: Boolean,
                hasHeader: Boolean = false,
                downloads: Boolean = false
            ) {
                // Three columns, no header, initPadding 8: position 3 has remainder 0, so it is
                // left (32, 8); position 4 has remainder 1, so it is middle (20, 20); position 5
                // has remainder 2, so it is right (8, 32). A header shifts every remainder by one.
                if (tablet) {
                    // Outer columns get the wide padding, the middle column gets 2.5x on both sides
                    val padLeft =
                        bindingAdapterPosition % 3 == if (hasHeader) 1 else 0
                    val padRight =
                        bindingAdapterPosition % 3 == if (hasHeader) 0 else 2
                    itemView.setPadding(
                        if (padLeft) padding else (initPadding * if (padRight) 1.0 else 2.5).toInt(),
                        initPadding,
                        if (padRight) padding else (initPadding * if (padLeft) 1.0 else 2.5).toInt(),
                        initPadding
                    )
                } else {
                    // Two columns: with initPadding 8 the left cell gets 16 on the left and 8 on
                    // the right, and the right cell gets the mirror image.
                    val isLeftColumn = bindingAdapterPosition % 2 == if (hasHeader) 1 else 0
                    itemView.setPadding(
                        if (isLeftColumn) padding else initPadding,
                        initPadding, if (isLeftColumn) initPadding else padding,
                        initPadding
                    )
                }
                // Only downloaded entries can show as applied; the stored adapter wallId is passed
                // along, so a stale id stays in use until updateWallId runs.
                val isApplied = model.isDownloaded &&
                        ApplyWallpaper.isCurrentWallpaper(itemView.context, model.uuid, wallId)
                // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
                // shift between applied and unapplied items.
                imApplied.setVisibility(
                    if (isApplied) {
                        View.VISIBLE
                    } else {
                        View.INVISIBLE
                    }
                )
                tvName.text = model.name
                // The done icon goes in the right drawable slot; passing 0 clears it, which
                // recycled rows need.
                tvName.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    if (model.isDownloaded) R.drawable.done else 0,
                    0
                )
                tvDownloads.text = model.downloads.toFormatPlus()
                tvLikes.text = model.likes.toFormatPlus()
                tvViews.text = model.views.toFormatPlus()
                itemView.setOnClickListener {
                    DyWallpaperDetailActivity.start(
                        (it.context as Activity), model.uuid, ""
                    )
                }
                // Downloaded mode prefers the local file, whose lookup runs off the main thread.
                if (downloads) {
                    AppExecutors.executeOnIoThread {
                        val wallFile = DyLocalPrefRepository
                            .getDownloadedWallpaperFileIO(itemView.context, model.uuid)
                        AppExecutors.executeOnMainThread {
                            // The row may outlive its activity while the IO lookup runs, and Glide
                            // rejects loads for a destroyed activity, so the load is dropped in
                            // that case.
                            val activity = itemView.context as Activity?
                            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                                return@executeOnMainThread
                            }
                            // When no local file exists, this falls back to the remote thumbnail
                            // URL; the thumbnail request loads the same source at 40% size to show
                            // something quickly.
                            val requestBuilder = Glide.with(activity)
                                .load(wallFile ?: model.thumb.toWallpaperUrl())
                                .thumbnail(
                                    Glide.with(activity)
                                        .asDrawable()
                                        .load(wallFile ?: model.thumb.toWallpaperUrl())
                                        .sizeMultiplier(0.4f)
                                )
                                .apply(this.options)
                            requestBuilder.loadScaleCropInto(this.imImage)
                        }
                    }
                } else {
                    // Same request as above, but it always uses the remote thumbnail.
                    Glide.with(itemView.context.applicationContext)
                        .load(model.thumb.toWallpaperUrl())
                        .thumbnail(
                            Glide.with(itemView.context)
                                .asDrawable()
                                .load(model.thumb.toWallpaperUrl())
                                .sizeMultiplier(0.4f)
                        )
                        .apply(this.options)
                        .loadScaleCropInto(this.imImage)
                }
            }

        }
    }

    /**
     * getWallpaperId exists only from API 24, so older devices use 0.
     */
    private var wallId: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        WallpaperManager.getInstance(activity.applicationContext).getWallpaperId(WallpaperManager.FLAG_SYSTEM)
    else 0

    /**
     * Re-reads the system wallpaper id and rebinds all rows only when it changed, so each applied
     * marker is recomputed against the new id.
     */
    fun updateWallId() {
        val wall = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                WallpaperManager.getInstance(activity.applicationContext)
                    .getWallpaperId(WallpaperManager.FLAG_SYSTEM)
            }
            else -> 0
        }
        if (wallId != wall) {
            wallId = wall
            notifyDataSetChanged()
        }
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return WallpaperViewHolder(inflater.inflate(R.layout.adapter_item_dywallpaper, parent, false))
    }

    /**
     * Non-wallpaper holders go to the base adapter; a null item (out of range) leaves the holder
     * unbound.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is WallpaperViewHolder) {
            val wall = getItemAt(position)
            wall?.let { holder.onBind(wall, wallId, activity.isTablet()) }
        } else super.onBindViewHolder(holder, position)
    }

    /**
     * Guards against positions past the end of items, returning null instead of indexing out of
     * range.
     */
    override fun getItemAt(position: Int): DyWallpaperEntity? {
        return if (items.size > position) {
            super.getItemAt(position)
        } else null
    }

    override fun update() {
        super.update()
    }

    override fun setItems(list: List<DyWallpaperEntity>) {
        val oldList = items
        // oldList is the same object as items, so the diff must be computed before the list is
        // cleared below. Rows match by id, and a row counts as changed when equals differs.
        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return oldList.size
            }

            override fun getNewListSize(): Int {
                return list.size
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldList[oldItemPosition].id == list[newItemPosition].id
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldList[oldItemPosition] == list[newItemPosition]
            }
        })
        // The list is replaced in place before dispatch, so the notified positions already point
        // at the new contents when rebinding starts.
        oldList.clear()
        oldList.addAll(list)
        diffResult.dispatchUpdatesTo(this@DyWallpaperAdapter)
    }

}
