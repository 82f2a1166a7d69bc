/*
 * Shows dynamic themes as a grid of cards in a RecyclerView, on top of the list handling in
 * DyListAdapter. onCreateItemViewHolder inflates each card, and onBindViewHolder works out the
 * column count and passes the theme and the applied package name to ThemeItemViewHolder.onBind.
 * onBind sets the padding for the card's column, its labels and badges, its click-through to the
 * detail screen and its Glide thumbnail load. The applied package name is read from
 * DyLocalPrefRepository when the adapter is built and again on each update(). setItems replaces
 * the items in place and dispatches a DiffUtil result so that only changed cards rebind.
 */
package com.welrovan.smart.android.beta.dytheme.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.welrovan.smart.android.beta.common.dip2px
import com.welrovan.smart.android.beta.common.isTablet
import com.welrovan.smart.android.beta.dytheme.DyThemeDetailActivity
import com.welrovan.smart.android.beta.dytheme.DynamicThemesActivity
import com.welrovan.smart.android.beta.dytheme.R
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.beta.dytheme.utils.toFormatPlus
import com.welrovan.smart.android.beta.dytheme.utils.toThemeUrl
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils

class DyThemeAdapter(activity: Activity) :
    DyListAdapter<DyThemeEntity>(activity) {
    companion object {
        /**
         * Looks up each card's child views once, when the holder is created, and reuses them
         * across rebinds.
         */
        class ThemeItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvDownloads: TextView =
                itemView.findViewById(R.id.theme_downloads)
            private val tvLikes: TextView = itemView.findViewById(R.id.theme_likes)
            private val tvViews: TextView = itemView.findViewById(R.id.theme_views)
            private val imImage: ImageView = itemView.findViewById(R.id.im_theme_thumb)
            private val imApplied: View = itemView.findViewById(R.id.im_theme_dl)
            private val tvName: TextView = itemView.findViewById(R.id.tv_theme_name)
            private val imPro: ImageView = itemView.findViewById(R.id.im_theme_pro)

            /**
             * 8dp converted to pixels; it is both the base padding and the corner radius of the
             * thumbnail.
             */
            private val initPadding = dip2px(itemView.context, 8f)
            private val padding = initPadding * 2
            /**
             * Center-crops first and then rounds the corners, so the rounding applies to the
             * cropped image; every thumbnail load in this holder shares these options.
             */
            private val options =
                RequestOptions().transform(CenterCrop(), RoundedCorners(initPadding))

            /**
             * This adapter always passes false for hasHeader and downloads, so the header offset
             * and the local-cover branch only run if another caller sets them.
             */
            fun onBind(
                model: DyThemeEntity,
                applied: String?,
                tablet: Boolean,
                columnSize: Int,
                hasHeader: Boolean = false,
                downloads: Boolean = false
            ) {

                // Items in the outer grid columns get double padding on their outer edge
                if (!tablet && columnSize <= 2) {
                    // With a header at position 0, the grid items start at position 1, so odd
                    // positions fall in the left column; without one, even positions do. For
                    // example, with no header, position 0 gets 16dp left and 8dp right padding,
                    // and position 1 gets 8dp left and 16dp right.
                    val isLeftColumn =
                        ((bindingAdapterPosition % 2) == if (hasHeader) 1 else 0)
                    itemView.setPadding(
                        if (isLeftColumn) padding else initPadding,
                        initPadding,
                        if (isLeftColumn) initPadding else padding,
                        initPadding
                    )
                } else {
                    // Column index after skipping any header. For columnSize 3 and no header,
                    // position 4 gives column 1 and keeps 8dp on both sides, while position 5
                    // gives column 2, the end column, and doubles its right padding.
                    val pos =
                        (if (hasHeader) bindingAdapterPosition - 1 else bindingAdapterPosition) % columnSize
                    val endCol = pos == (columnSize - 1)
                    val startCol = pos == 0
                    itemView.setPadding(
                        if (startCol) padding else initPadding,
                        initPadding,
                        if (endCol) padding else initPadding,
                        initPadding
                    )
                }

                tvName.text = model.name
                // Puts the done icon at the end of the name only for downloaded themes; passing 0
                // clears it, so a recycled card does not keep a stale icon.
                tvName.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    if (model.isDownloaded) R.drawable.done else 0,
                    0
                )

                // The animated pro badge shows only inside DynamicThemesActivity. Otherwise the
                // image is cleared so a recycled card drops an earlier GIF, and INVISIBLE keeps
                // its layout space.
                imPro.visibility =
                    if (model.isPro == 1 && itemView.context is DynamicThemesActivity) {
                        Glide.with(imPro).asGif()
                            .load(com.welrovan.smart.android.beta.theme.R.drawable.ic_pro_anim)
                            .into(imPro)
                        View.VISIBLE
                    } else {
                        imPro.setImageResource(0)
                        View.INVISIBLE
                    }

                tvDownloads.text = model.downloads.toFormatPlus()
                tvLikes.text = model.likes.toFormatPlus()
                tvViews.text = model.views.toFormatPlus()

                // Shows the applied marker on the card whose package name equals the applied value
                // read from preferences.
                imApplied.visibility = if (applied == model.packageName) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }

                itemView.setOnClickListener {
                    // The cast requires the card to be inflated with an Activity context,
                    // otherwise the click throws.
                    DyThemeDetailActivity.start(itemView.context as Activity, model)
                }

                // With no thumbnail, a static placeholder matching the current dark or light theme
                // is shown instead of a Glide load.
                if (model.thumb.isEmpty()) {
                    imImage.setImageResource(
                        if (ThemeUtils.isDark) com.welrovan.smart.android.beta.theme.R.drawable.placeholder_dark
                        else com.welrovan.smart.android.beta.theme.R.drawable.placeholder_light
                    )
                } else {
                    // Entities with id 0 load thumb as given, without toThemeUrl. The thumbnail
                    // request loads the same source at 40% size, so a low-resolution image appears
                    // first.
                    if (model.id == 0) {
                        Glide.with(itemView.context.applicationContext)
                            .asBitmap()
                            .load(model.thumb)
                            .thumbnail(
                                Glide.with(itemView.context)
                                    .asBitmap()
                                    .load(model.thumb)
                                    .sizeMultiplier(0.4f)
                            )
                            .apply(options).loadScaleCropInto(imImage)
                    } else {
                        if (downloads) {
                            // Prefer the locally stored cover of a downloaded theme, fall back to the remote thumb
                            AppExecutors.executeOnIoThread {
                                // The preference lookup runs on the IO thread; a null result falls
                                // back to the remote thumb URL below.
                                val dlCover = DyLocalPrefRepository.getThemePreviewDlCover(
                                    itemView.context.applicationContext, model.packageName
                                )
                                AppExecutors.executeOnMainThread {
                                    val context = itemView.context as Activity?
                                    if (context != null && !context.isFinishing && !context.isDestroyed) {
                                        Glide
                                            .with(context)
                                            .load(
                                                dlCover ?: model.thumb.toThemeUrl()
                                            )
                                            .thumbnail(
                                                Glide
                                                    .with(context)
                                                    .asDrawable()
                                                    .load(
                                                        dlCover ?: model.thumb.toThemeUrl()
                                                    )
                                                    .sizeMultiplier(0.4f)
                                            )
                                            .apply(options)
                                            .loadScaleCropInto(imImage)
                                    }
                                }
                            }
                        } else {
                            // Same 40% thumbnail-first load as above, but from the URL built by
                            // toThemeUrl, with the main request tied to the application context.
                            Glide
                                .with(itemView.context.applicationContext)
                                .load(
                                    model.thumb.toThemeUrl()
                                )
                                .thumbnail(
                                    Glide
                                        .with(itemView.context)
                                        .asDrawable()
                                        .load(
                                            model.thumb.toThemeUrl()
                                        )
                                        .sizeMultiplier(0.4f)
                                )
                                .apply(options)
                                .loadScaleCropInto(imImage)
                        }
                    }
                }
            }
        }
    }

    /**
     * Package name of the applied dynamic theme, or null; every bind compares against it, and
     * update() refreshes it.
     */
    private var applied: String? = loadAppliedTheme()

    private fun loadAppliedTheme(): String? {
        // The stored icon pack counts only when its type is "dy_theme"; otherwise null is
        // returned.
        return if (DyLocalPrefRepository.getIconPackType(activity.applicationContext) == "dy_theme") {
            DyLocalPrefRepository.getIconPack(activity.applicationContext)
        } else {
            null
        }
    }

    override fun onCreateItemViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the card itself.
        val view = inflater.inflate(R.layout.adapter_item_dytheme, viewGroup, false)
        return ThemeItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ThemeItemViewHolder) {
            // A value other than -1 in numColumns overrides the default column count; otherwise
            // phones get 2 columns and tablets get 3.
            val columnSize = if (activity is LocalizationFragmentActivity) {
                if (activity.numColumns != -1) {
                    activity.numColumns
                } else {
                    if (!activity.isTablet()) {
                        2
                    } else {
                        3
                    }
                }
            } else {
                if (!activity.isTablet()) {
                    2
                } else {
                    3
                }
            }
            // A null item skips binding, so the card keeps whatever it showed before.
            getItemAt(position)?.let { theme ->
                holder.onBind(
                    model = theme,
                    applied = applied,
                    tablet = activity.isTablet(),
                    columnSize = columnSize,
                    false,
                    false
                )
            }
        } else {
            // View types other than theme cards are left to DyListAdapter.
            super.onBindViewHolder(holder, position)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun update() {
        // The applied theme must be reloaded before super.update() so that the rebinds it triggers
        // see the new value.
        applied = loadAppliedTheme()
        super.update()
    }

    override fun setItems(list: List<DyThemeEntity>) {
        val olds = this.items
        // The diff is computed while olds still holds the previous items; clearing first would
        // make the callback compare against the new list.
        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = olds.size
            override fun getNewListSize(): Int = list.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Items with the same id count as the same card, so DiffUtil treats their changes
                // as updates rather than a remove plus an insert.
                return olds[oldItemPosition].id == list[newItemPosition].id
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Uses equals on the entities; any difference makes DiffUtil rebind that card.
                return olds[oldItemPosition] == list[newItemPosition]
            }
        })
        // olds is the adapter's own items list, so it is refilled in place rather than replaced
        // with a new reference.
        olds.clear()
        olds.addAll(list)
        diffResult.dispatchUpdatesTo(this)
    }
}
