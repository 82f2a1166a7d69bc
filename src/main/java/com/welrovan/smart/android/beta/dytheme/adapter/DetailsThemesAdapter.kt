/*
 * Drives a theme detail list in which row 0 is a header for the theme passed to setTheme and every
 * later row shows one entry of mItemList through ThemeItemViewHolder. The header shows the theme's
 * stats, icon, promo, tags and a promo ViewPager, plus one button that downloads, updates or
 * applies the theme. Callers set the theme and items and then call update() or setPosition(),
 * because neither setter refreshes rows by itself. The promo pager scrolls itself through one
 * AutoRunnable and one main-thread Handler held in the companion object, so every instance shares
 * them. Each header bind starts that loop, and reset(), recycling or disable() cancel it.
 */
package com.welrovan.smart.android.beta.dytheme.adapter

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.welrovan.smart.android.beta.common.dip2px
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.common.isTablet
import com.welrovan.smart.android.beta.dytheme.DySearchThemeActivity
import com.welrovan.smart.android.beta.dytheme.DyThemeDetailActivity
import com.welrovan.smart.android.beta.dytheme.R
import com.welrovan.smart.android.beta.dytheme.adapter.DyThemeAdapter.Companion.ThemeItemViewHolder
import com.welrovan.smart.android.beta.dytheme.db.QueryType
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.beta.dytheme.utils.loadScaleInto
import com.welrovan.smart.android.beta.dytheme.utils.toFormatPlus
import com.welrovan.smart.android.beta.dytheme.utils.toThemeUrl
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils
import com.welrovan.smart.android.beta.theme.widget.FlowLayout
import me.crosswall.lib.coverflow.core.PagerContainer
import java.lang.ref.WeakReference

class DetailsThemesAdapter(activity: Activity) : BaseDyAdapter(activity) {
    private val mItemList: MutableList<DyThemeEntity> = mutableListOf()
    private var currentTheme: DyThemeEntity? = null
    private var itemPos = 0
    /**
     * Read once when the adapter is built, from the icon-pack preference, and only when the pack
     * type is "dy_theme"; later preference changes are not picked up, and only resetToDefaultTheme
     * changes this value.
     */
    private var applied: String? = loadAppliedTheme()
    /**
     * False when nothing is applied; otherwise true only when the header theme's packageName
     * equals the applied one, so a null currentTheme gives false.
     */
    val isApplied: Boolean
        get() = if (applied == null) false else currentTheme?.packageName == applied

    /**
     * Clears the applied package and redraws every row so applied markers disappear, then returns
     * true; when the applied value is already the base app package it changes nothing and returns
     * false. A null applied value also counts as different, so it returns true.
     */
    fun resetToDefaultTheme(): Boolean {
        return if ("com.welrovan.smart.android.beta" != applied) {
            applied = null
            notifyDataSetChanged()
            true
        } else
            false
    }

    private fun loadAppliedTheme(): String? =
        if (DyLocalPrefRepository.getIconPackType(activity.applicationContext) == "dy_theme")
            DyLocalPrefRepository.getIconPack(activity.applicationContext)
        else null


    // 3 is the theme header
    override fun getItemViewType(position: Int): Int {
        // An empty list makes getItemCount return 1, so position 0 is the only row asked for; with
        // items, every row after the header is type 4.
        if (mItemList.size == 0) {
            return if (position == 0)
                3
            else
                2
        }
        return if (position == 0) 3 else 4
    }

    /**
     * One header row always comes first, so an empty list still yields 1 and three items yield 4.
     */
    override fun getItemCount(): Int =
        if (mItemList.isNotEmpty()) 1 + mItemList.size else 1


    /**
     * Builds a ThemeItemViewHolder from the item layout whatever viewType it is given.
     */
    override fun onCreateItemViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.adapter_item_dytheme, viewGroup, false)
        return ThemeItemViewHolder(view)
    }

    /**
     * oldList is the same object as mItemList, so the diff must be computed before the clear
     * below; otherwise the callback would read the new contents as the old ones.
     */
    private fun setItemsWithDiff(list: List<DyThemeEntity>) {
        val oldList = this.mItemList
        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldList.size

            override fun getNewListSize(): Int = list.size

            // Rows count as the same theme when their package names match; their contents count as
            // equal only when the entities are equal.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                oldList[oldItemPosition].packageName == list[newItemPosition].packageName

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                oldList[oldItemPosition] == list[newItemPosition]
        })
        mItemList.clear()
        mItemList.addAll(list)
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Replaces the contents without notifying, so the caller must follow with update() or another
     * notify call before the rows change on screen.
     */
    override fun setItems(items: MutableList<DyThemeEntity>) {
        mItemList.clear()
        mItemList.addAll(items)
    }

    override fun update() {
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder? = null
        // Only the header type is built here; every other type goes to the base adapter.
        if (viewType == 3) {
            val v = inflater.inflate(R.layout.adapter_dytheme_detail, viewGroup, false)
            holder = ThemeHeaderViewHolder(v)
        }

        return if (null != holder) holder else super.onCreateViewHolder(viewGroup, viewType)
    }


    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Item rows sit one place after the header, so position 1 reads mItemList[0].
        if (position > 0 && viewHolder is ThemeItemViewHolder) {
            val data = mItemList[position - 1]
            val spanCount: Int
            // A LocalizationFragmentActivity's numColumns wins unless it is -1; otherwise phones
            // get 2 columns and tablets 3, so numColumns -1 on a tablet gives 3.
            spanCount = if (activity is LocalizationFragmentActivity) {
                if (activity.numColumns != -1) {
                    activity.numColumns
                } else {
                    if (!activity.isTablet()) 2 else 3
                }
            } else {
                if (!activity.isTablet()) 2 else 3
            }
            viewHolder.onBind(
                data,
                this.applied,
                activity.isTablet(),
                spanCount,
                true
            )
        } else if (position == 0) {
            // With no theme set, binding the header only cancels the auto-scroll.
            if (viewHolder is ThemeHeaderViewHolder) {
                if (currentTheme != null)
                    viewHolder.onBind(currentTheme!!)
                else viewHolder.reset()
            }
        }
    }

    /**
     * Stores the header theme without notifying; the header shows it on its next bind.
     */
    fun setTheme(model: DyThemeEntity) {
        currentTheme = model
    }

    /**
     * Inner class so binding can read the adapter's activity, applied package and itemPos.
     */
    inner class ThemeHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_theme_name)
        private val tvDownload: TextView = itemView.findViewById(R.id.item_theme_downloads)
        private val tvLikes: TextView = itemView.findViewById(R.id.item_theme_likes)
        private val tvViews: TextView = itemView.findViewById(R.id.item_theme_views)
        private val tvAuthor: TextView = itemView.findViewById(R.id.tv_author)
        private val imagePromo: ImageView = itemView.findViewById(R.id.promo)
        private val imageIcon: ImageView = itemView.findViewById(R.id.icon)
        private val tvSize: TextView = itemView.findViewById(R.id.tv_size)
        private val tagLayout: FlowLayout = itemView.findViewById(R.id.flow_tag_layout)
        private val downloadProgress: ProgressBar =
            itemView.findViewById(R.id.item_download_progress)
        private val container: PagerContainer = itemView.findViewById(R.id.pc_themes_detail)
        val mViewPagerTop: ViewPager

        /**
         * mRunnable is shared through the companion, so this cancels the pending scroll step
         * whichever header posted it.
         */
        fun reset() {
            if (mRunnable != null) {
                mHandler.removeCallbacks(mRunnable!!)
            }
        }

        init {
            mViewPagerTop = container.viewPager
            // The base size is 120dp, or 160dp on tablets, and the container is about 2.08 times
            // that tall; for example, px 360 gives a height of 749, because toInt truncates
            // 749.99.
            val px = itemView.context.dip2px(if (itemView.context.isTablet()) 160f else 120f)
            container.layoutParams.height = (px * 2.0833).toInt()

            mViewPagerTop.layoutParams.width = px
            // Each new header holder replaces the shared runnable. The runnable reaches the pager
            // only through a WeakReference, so the companion field does not hold the view
            // strongly.
            mRunnable = AutoRunnable(WeakReference(mViewPagerTop))
        }

        fun onBind(theme: DyThemeEntity) {
            tvName.text = theme.name
            tvDownload.text = theme.downloads.toFormatPlus()
            tvLikes.text = theme.likes.toFormatPlus()
            tvViews.text = theme.views.toFormatPlus()
            tvAuthor.text = itemView.resources.getString(R.string.txt_created_, theme.creator)
            tvSize.text = theme.getFileSizeFormatted()
            tvAuthor.setOnClickListener {
                DySearchThemeActivity.openSearch(
                    activity,
                    TagType.Theme,
                    QueryType.AUTHOR,
                    theme.creator
                )
            }
            // The applied marker shows only when the theme is downloaded and its package matches
            // the applied one.
            val appliedView = itemView.findViewById<ImageView>(R.id.im_applied)
            appliedView.visibility =
                if (!theme.isDownloaded || theme.packageName != applied) View.INVISIBLE else View.VISIBLE
            // A 0.4-size thumbnail request shows first, then the full icon at a 72dp square, with
            // the same drawable for the placeholder and for errors.
            Glide.with(itemView.context).load(theme.icon.toThemeUrl()).thumbnail(
                Glide.with(itemView.context).asDrawable().load(theme.icon.toThemeUrl())
                    .sizeMultiplier(0.4f)
            )
                .override(itemView.context.dip2px(72f), itemView.context.dip2px(72f))
                .placeholder(com.welrovan.smart.android.beta.theme.R.drawable.empty_state_small)
                .error(com.welrovan.smart.android.beta.theme.R.drawable.empty_state_small)
                .into(imageIcon)
            Glide.with(itemView.context).load(theme.promo.toThemeUrl())
                .thumbnail(
                    Glide.with(itemView.context).asDrawable().load(theme.promo.toThemeUrl())
                        .sizeMultiplier(0.4f)
                ).dontAnimate().loadScaleInto(imagePromo, ImageView.ScaleType.CENTER_CROP)
            // Tags left from an earlier bind are removed first; getTagView adds each new tag view
            // to the layout itself.
            tagLayout.removeAllViews()
            if (theme.tagsList.isNotEmpty()) {
                for (entity in theme.tagsList) {
                    val tagView = getTagView(
                        entity.name,
                        tagLayout
                    )
                    tagView.setOnClickListener {
                        DySearchThemeActivity.openSearch(
                            activity,
                            TagType.Theme,
                            QueryType.TAG,
                            Gson().toJson(entity)
                        )
                    }
                }
                // The FlowLayout calls run only when at least one tag was added.
                tagLayout.specifyLines(2)
                tagLayout.relayoutToCompressAndAlign()
            }
            // Only DyThemeDetailActivity supplies pager pages, and its callback passes the
            // selected page to onItemSelected; the page limit equals the page count, so every page
            // stays created.
            if (activity is DyThemeDetailActivity) {
                mViewPagerTop.adapter = activity.getPagerAdapter(theme)
                { activity.onItemSelected(it) }
                if (mViewPagerTop.adapter != null) {
                    mViewPagerTop.offscreenPageLimit = mViewPagerTop.adapter!!.count
                }
            }
            mViewPagerTop.clipChildren = true
            // Applies the page-count limit to whatever adapter the pager holds, including one set
            // on an earlier bind.
            if (mViewPagerTop.adapter != null) {
                mViewPagerTop.offscreenPageLimit = mViewPagerTop.adapter!!.count
            }
            // Clearing first keeps repeated binds from stacking listeners on the same pager.
            mViewPagerTop.clearOnPageChangeListeners()
            mViewPagerTop.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })
            val btn = itemView.findViewById<Button>(R.id.item_btn)
            var needToUpdate = false
            var textButton = com.welrovan.smart.android.beta.snakegame.R.string.btn_download_now
            // A downloaded theme whose stored version is lower than theme.version shows "update",
            // otherwise "apply"; for example, stored 3 against 4 means an update. A theme that is
            // not downloaded keeps "download".
            if (theme.isDownloaded) {
                needToUpdate = DyLocalPrefRepository.loadThemeVersion(
                    activity,
                    theme.packageName,
                    theme.version
                ) < theme.version
                textButton =
                    if (needToUpdate) com.welrovan.smart.android.beta.snakegame.R.string.btn_update_theme
                    else com.welrovan.smart.android.beta.snakegame.R.string.btn_apply_theme
            }

            btn.setText(textButton)
            // Captured by the click handler and cleared after a successful download, so the next
            // click applies instead of downloading again.
            var needCheckUpdate = needToUpdate
            btn.setOnClickListener {
                val isNetworkAvailable = activity.isNetworkAvailable()
                // Applies when the theme's main file is marked downloaded and either no update is
                // pending or there is no network, so when offline the installed version is used.
                // Otherwise it shows a no-internet dialog when offline, or starts a forced
                // download.
                if (DyLocalPrefRepository.isDownloadedThemeMain(itemView.context, theme.packageName) &&
                    (!needCheckUpdate || !isNetworkAvailable)
                ) {
                    // Stops the auto-scroll before leaving; finishAffinity is tried first, and
                    // finish() runs only if it throws.
                    reset()
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        ThemeUtils.applyDIYTheme(activity, theme.packageName)
                        try {
                            activity.finishAffinity()
                        } catch (e: Exception) {
                            activity.finish()
                        }
                    }


                } else {
                    if (!isNetworkAvailable) AlertDialog.Builder(activity)
                        .setMessage(com.welrovan.smart.android.beta.snakegame.R.string.no_internet)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            // do nothing
                        }
                        .create()
                        .show()
                    else {
                        // The button is disabled while the download runs, so a second click cannot
                        // start another one.
                        downloadProgress.visibility = View.VISIBLE
                        downloadProgress.progress = 0
                        btn.setText(R.string.dy_btn_downloading)
                        btn.isEnabled = false
                        DyThemeRepository.instance.download(
                            itemView.context,
                            theme,
                            force = true,
                            progressed = {
                                if (!activity.isFinishing && !activity.isDestroyed) {
                                    btn.text =
                                        itemView.resources.getString(
                                            R.string.dy_btn_downloading_,
                                            "$it%"
                                        )
                                    downloadProgress.progress = it
                                }
                            },
                            completed = { success, _ ->
                                if (!activity.isFinishing && !activity.isDestroyed) {
                                    downloadProgress.visibility = View.INVISIBLE
                                    btn.isEnabled = true
                                    if (success) {
                                        theme.isDownloaded = true
                                        needCheckUpdate = false
                                        if (activity is DyThemeDetailActivity)
                                            activity.downloaded(theme)

                                        btn.setText(com.welrovan.smart.android.beta.snakegame.R.string.btn_apply_theme)
                                    } else
                                        btn.setText(com.welrovan.smart.android.beta.snakegame.R.string.btn_download_now)
                                }
                            })
                    }

                }
            }
            // Turns auto-scroll on in the forward direction; the runnable returns at once while
            // scrollDirection is 0.
            DetailsThemesAdapter.scrollDirection = 1
            // Removing before posting leaves at most one pending step, with the first step 2
            // seconds after the bind.
            mRunnable?.let {
                mHandler.removeCallbacks(it)
                mHandler.postDelayed(it, 2000L)
            }
            // Jumps without animation to the page stored by setPosition.
            mViewPagerTop.setCurrentItem(itemPos, false)
        }
    }

    /**
     * Rebinding only the header also restarts the auto-scroll there.
     */
    fun setPosition(currentItem: Int) {
        itemPos = currentItem
        notifyItemChanged(0)

    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // A recycled header stops the auto-scroll, so no pending step is left for a view that is
        // off screen.
        if (holder is ThemeHeaderViewHolder) {
            holder.reset()
        }
    }

    fun dispose() {
        // Do nothing
    }

    fun disable() {
        // Only cancels the pending post; scrollDirection is left unchanged, so the next header bind restarts
        // the loop.
        mRunnable?.let {
            mHandler.removeCallbacks(it)
        }
    }

    /**
     * These fields belong to the class, not to an adapter instance, so all adapters share one
     * scroll direction, one runnable and one main-thread handler.
     */
    companion object {
        var scrollDirection = 0
        private var mRunnable: AutoRunnable? = null
        private val mHandler = Handler(Looper.getMainLooper())
        /**
         * Builds a single-line tag chip 24dp tall, with 5dp side margins, 15dp padding, a "#"
         * prefix and a background chosen by dark mode. It adds the chip to the group and returns
         * it so the caller can attach a click listener.
         */
        fun getTagView(tag: String, group: ViewGroup): View {
            val params: ViewGroup.MarginLayoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                group.context.dip2px(24f)
            )
            val margin = group.context.dip2px(5f)
            params.setMargins(margin, 0, margin, 0)
            val padding = group.context.dip2px(15f)
            val view = TextView(group.context)
            view.setPadding(padding, 0, padding, 0)
            view.setTextColor(Color.parseColor("#FF3030"))
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            view.text = "#$tag"
            view.gravity = Gravity.CENTER_VERTICAL
            view.setLines(1)
            view.setBackgroundResource(if (ThemeUtils.isDark) R.drawable.bg_tagview_dark else R.drawable.bg_tagview)
            group.addView(view, params)
            return view
        }

        /**
         * Bounces through the pages every 2 seconds. With 3 pages it steps 0→1→2, turns at 2 and
         * goes 2→1→0, then turns back at 0.
         */
        class AutoRunnable(val container: WeakReference<ViewPager>) : Runnable {
            override fun run() {
                val container = container.get() ?: return
                // scrollDirection is the step direction: 0 stops the loop, 1 moves forward and -1 moves back.
                // Returning here, or on a cleared pager or empty adapter, ends the loop because
                // nothing is reposted.
                if (scrollDirection == 0) return
                val adapter = container.adapter
                val count = adapter?.count ?: 0
                // An empty or missing adapter stops the loop.
                if (count == 0) return
                val currentItem = container.currentItem
                // With a single page, currentItem 0 is already the last page, so scrollDirection becomes -1
                // and (0 - 1) % 1 is 0, keeping the index in range.
                if (currentItem >= count - 1)
                    scrollDirection = -1
                else if (currentItem == 0)
                    scrollDirection = 1
                // Because currentItem stays within 0 to count - 1 and the direction turns at both
                // ends, the sum stays in range; for example, item 2 of 3 with -1 moves to 1.
                container.setCurrentItem((currentItem + scrollDirection) % count, true)
                // Reposts itself, so the loop runs until a check above returns or the callback is
                // removed.
                mHandler.postDelayed(this, 2000L)
            }

        }
    }
}
