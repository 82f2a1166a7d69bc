/*
 * Hosts a themed list screen: a header with a title and search bar, a grid list of items, and a
 * strip of category images. Subclasses supply the item type, tag type and title resource, and must
 * create recyclerAdapter in initAdapter and set viewModel before onViewCreated runs. onViewReady
 * sizes the header from screen metrics, builds the grid, and creates the adapter. It then
 * subscribes the adapter to the view model's loading, category and item LiveData, and only after
 * that calls viewModel.init. Scroll events feed the header animation and trigger paged loading;
 * onVisible and reload refresh the data later.
 */
package com.welrovan.smart.android.beta.dytheme.fragmentx

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.welrovan.smart.android.beta.common.dip2px
import com.welrovan.smart.android.beta.common.isTablet
import com.welrovan.smart.android.beta.dytheme.DySearchThemeActivity
import com.welrovan.smart.android.beta.dytheme.DynamicThemesActivity
import com.welrovan.smart.android.beta.dytheme.R
import com.welrovan.smart.android.beta.dytheme.adapter.DyListAdapter
import com.welrovan.smart.android.beta.dytheme.db.QueryType
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.fragment.IFragmentCallback
import com.welrovan.smart.android.beta.dytheme.utils.WrappedGridLayoutManager
import com.welrovan.smart.android.beta.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.beta.dytheme.utils.toWallpaperUrl
import com.welrovan.smart.android.beta.dytheme.vm.DyViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.max

/**
 * T is the item type shared by the view model and the list adapter.
 */
abstract class DyBaseListFragment<T> : Fragment(), IFragmentCallback {
    companion object {
        /**
         * Holds the single image view of one category tile in the header strip.
         */
        class CategoryHolder(view: View) : RecyclerView.ViewHolder(view) {
            val image: ImageView = view.findViewById(R.id.category_item)
        }
    }

    /**
     * The screen name is the same localized string as the header title.
     */
    override fun getScreenName(): String {
        return getTitleName()
    }

    private fun getTitleName(): String {
        return resources.getString(getNameRes())
    }

    /**
     * The guard is needed because recyclerAdapter is lateinit and is only assigned by initAdapter
     * inside onViewReady; reading it earlier would throw UninitializedPropertyAccessException.
     */
    override fun onVisible() {
        if (this.isAdapterInitialized()) {
            lifecycleScope.launch(Dispatchers.Main) {
                recyclerAdapter.update()
            }
        }

    }

    internal lateinit var mRecyclerView: RecyclerView
    /**
     * Header ratio last applied by onScroll, kept so that tiny scroll changes do not restyle the
     * header.
     */
    private var mLastRatio: Float = 0.0f

    /**
     * Running sum of vertical scroll deltas, forced back to 0 whenever the list reaches its top.
     */
    internal var mCurrentY: Int = 0
    /**
     * These defaults are overwritten in onViewReady; maxHeightToScroll becomes 40% of the screen
     * height.
     */
    private var maxHeightToScroll: Float = 360f
    private var maxElevation: Float = 12f

    internal var maxTranslate: Float = 20f
    /**
     * Top padding of the list in pixels, so the first rows start below the expanded header.
     */
    internal var maxPadding: Int = 0;

    protected lateinit var viewModel: DyViewModel<T>
    protected lateinit var recyclerAdapter: DyListAdapter<T>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dy, container, false)
    }

    fun isAdapterInitialized() = ::recyclerAdapter.isInitialized

    /**
     * Does nothing when the fragment has no activity; otherwise it re-runs the view model's init
     * with the tag name and notifies a DynamicThemesActivity host when loading finishes.
     */
    override fun reload() {
        val ac: Activity? = activity
        if (ac != null) {
            viewModel.init(ac.applicationContext, getTagType().name) {
                if (ac is DynamicThemesActivity) ac.onLoaded()
            }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ac: Activity? = activity
        if (ac != null) {
            onViewReady(view, ac)
        }
    }

    private fun onViewReady(view: View, ac: Activity) {
        // Falls back to 4 raw pixels only if activity is null, which the caller has already ruled
        // out.
        this.maxElevation = activity?.dip2px(4f)?.toFloat() ?: 4f
        val metrics = activity?.resources?.displayMetrics
        // For example, a 1920 px tall screen gives 1920 * 0.4 = 768 px of scroll before the header
        // is fully collapsed.
        this.maxHeightToScroll = (metrics?.heightPixels?:1920) * 0.4f
        this.maxTranslate = ac.dip2px(240f).toFloat()
        this.maxPadding = ac.dip2px(290f)
        mRecyclerView = view.findViewById(R.id.recyclerView)
        var header: View = view.findViewById(R.id.header)
        var title: TextView = view.findViewById(R.id.header_title)
        title.text = getTitleName()
        var tvSearch: TextView = view.findViewById(R.id.tv_search)
        tvSearch.text = resources.getString(com.welrovan.smart.android.beta.snakegame.R.string.search_hint) + " " + getTitleName()
        // A foldable LocalizationFragmentActivity chooses its own column count; any other host
        // yields -1, which is then replaced by 3 columns on tablets and 2 otherwise.
        var columnCount = if (ac is LocalizationFragmentActivity && ac.isFoldable) {
            ac.numColumns
        }
        else -1
        if (columnCount == -1) {
            columnCount = if (this.isTablet()) 3 else 2
        }
        Log.e("AA", "Column:" + columnCount)
        val glm = WrappedGridLayoutManager(ac, columnCount)
        mRecyclerView.layoutManager = glm


        // Must run before the next lines, which all read recyclerAdapter.
        initAdapter()
        recyclerAdapter.emptyPlaceHolderText = resources.getString(R.string.empty_placeholder_retry,getTagType().name)
        viewModel.getLoadingState().observe(viewLifecycleOwner) { it ->
            recyclerAdapter.updateLoading(it)
        }
        // Categories are shuffled on every emission, so the strip order changes each time the data
        // arrives.
        viewModel.getCategories().observe(viewLifecycleOwner) { list ->
            updateCategories(view,list.shuffled())
        }
        viewModel.getItems().observe(viewLifecycleOwner) { it ->
            recyclerAdapter.setItems(it)
        }
        // Called after the observers are registered, so the first loading state and data reach the
        // adapter.
        viewModel.init(ac.applicationContext, getTagType().name) {
            if (ac is DynamicThemesActivity) ac.onLoaded()
        }
        // Copied into a val so the span lookup captures the final column count.
        val columns = columnCount
        glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // View type 4 takes a single column, everything else spans the full row
                return if (recyclerAdapter.getItemViewType(position) == 4) 1 else columns
            }
        }
        mRecyclerView.adapter = recyclerAdapter
        // The padding pushes the list's first rows below the header.
        mRecyclerView.setPadding(0, maxPadding, 0, 0)
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                mCurrentY += dy
                if (!recyclerView.canScrollVertically(-1)) {
                    mCurrentY = 0
                }
                // With 40 items and 2 spans, loading more starts once the last visible position is
                // 37 or higher.
                if (viewModel.canLoadMore() && glm.findLastVisibleItemPosition() >=recyclerAdapter.itemCount - glm.spanCount - 1) {
                    viewModel.loadMore(ac.applicationContext)
                }

                onScroll(header, title, mCurrentY)
            }
        })

        // The three transition names pair the tapped bar, icon and text with shared elements in
        // the search activity's enter animation.
        view.findViewById<View>(R.id.adapter_search)?.setOnClickListener {
            val searchBar = Pair.create<View, String>(it, "search_bar")
            val searchIcon = Pair.create<View, String>(header.findViewById(R.id.im_search), "search_icon")
            val searchText = Pair.create<View, String>(header.findViewById(R.id.tv_search), "text")
            val intent = DySearchThemeActivity.searchIntent(requireActivity(), getTagType())
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(ac, searchBar, searchIcon, searchText)
            ac.startActivity(intent, options.toBundle())
        }
    }

    abstract fun initAdapter()
    abstract fun getTagType(): TagType


    internal fun onScroll(header: View, tv: TextView, scrollY: Int) {
        // Example with maxHeightToScroll 768: scrollY 384 gives ratio 0.5, so the header takes
        // half of maxElevation, moves up by half of maxTranslate, and the title becomes 14 + 0.5 *
        // 12 = 20 sp. At ratio 0 the title is 26 sp; at ratio 1 it is 14 sp.
        val ratio: Float =
            max(scrollY, 0).toFloat().coerceAtMost(maxHeightToScroll) / maxHeightToScroll
        if (abs(mLastRatio - ratio) > 0.001f) {
            mLastRatio = ratio
            val newElevation = maxElevation * ratio
            val newTranslate = maxTranslate * ratio
            header.elevation = newElevation
            // translationZ is set to twice the elevation, which deepens the header's shadow as it
            // collapses.
            header.translationZ = newElevation * 2
            header.translationY = -newTranslate
            val textSize = 14 + (1 - ratio) * 12
            tv.setTextSize( TypedValue.COMPLEX_UNIT_SP,textSize)

        }
    }

    protected fun resetCategories(){

    }

    protected abstract fun getNameRes(): Int

    /**
     * Calls requireActivity, so it throws if the fragment is not attached.
     */
    fun isTablet(): Boolean {
        return requireActivity().isTablet()
    }

    // Shows the shuffled categories in the header's category list
    private fun updateCategories(view: View, categories: List<DyCategoryEntity>) {
        // If the layout has no categories view, the safe call sets nothing.
        lifecycleScope.launch {
            view.findViewById<RecyclerView>(R.id.categories)?.adapter = CategoryAdapter(categories)
        }
    }

    /**
     * Declared inner so it can call requireActivity and getTagType of the enclosing fragment.
     */
    inner class CategoryAdapter(private val categories: List<DyCategoryEntity>) : RecyclerView.Adapter<CategoryHolder>() {
        /**
         * Built once per adapter; each image is center-cropped, then its corners are rounded with
         * an 8 dp radius.
         */
        private val options = RequestOptions().apply {
            val radius = requireActivity().dip2px(8f)
            transform(CenterCrop(), RoundedCorners(radius))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryHolder {
            return CategoryHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.adapter_item_category, parent, false
                )
            )
        }

        override fun onBindViewHolder(holder: CategoryHolder, position: Int) {
            val imagePath = categories[position].imagePath
            Glide.with(requireActivity()).load(imagePath.toWallpaperUrl()).apply(options).loadScaleCropInto(holder.image)
            // Tapping serializes the whole category entity to JSON with Gson and opens a CATEGORY
            // search for the fragment's tag type.
            holder.itemView.setOnClickListener {
                DySearchThemeActivity.openSearch(
                    requireActivity(),
                    getTagType(),
                    QueryType.CATEGORY,
                    Gson().toJson(categories[position])
                )
            }

        }

        override fun getItemCount(): Int = categories.size

        /**
         * Returns the same list the adapter binds from.
         */
        fun getCategories(): List<DyCategoryEntity> {
            return categories
        }
    }

}
