/*
 * Hosts one paged grid whose adapter and repository are picked by the tag type extra: wallpapers
 * or themes. show keeps the paging state in local variables shared by the nested load and search
 * functions and by the scroll and editor listeners. load asks the repository for the next page by
 * query type, and search resets the state and starts over. An intent carrying a query shows it in
 * the search bar and loads the first page at once.
 */
package com.welrovan.smart.android.beta.dytheme

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.google.gson.Gson
import com.welrovan.smart.android.beta.common.isTablet
import com.welrovan.smart.android.beta.dytheme.adapter.DyListAdapter
import com.welrovan.smart.android.beta.dytheme.adapter.DyThemeAdapter
import com.welrovan.smart.android.beta.dytheme.adapter.DyWallpaperAdapter
import com.welrovan.smart.android.beta.dytheme.db.QueryType
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.beta.dytheme.repository.IDyRepository
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils
import kotlinx.coroutines.launch

/** Searches themes or wallpapers by text, or lists them by author, tag, category or colour, page by page. */
class DySearchThemeActivity : LocalizationFragmentActivity() {
    companion object {
        private const val EXTRA_TAG_TYPE = "tag_type"
        private const val EXTRA_QUERY_TYPE = "query_type"
        private const val EXTRA_QUERY = "query"

        fun searchIntent(activity: Activity, tagType: TagType): Intent =
            Intent(activity, DySearchThemeActivity::class.java).putExtra(EXTRA_TAG_TYPE, tagType.name)

        /**
         * For tag, category and colour queries, the query holds the entity as JSON, which is
         * parsed back with Gson.
         */
        fun openSearch(activity: Activity, tagType: TagType, queryType: QueryType, query: String) {
            activity.startActivity(searchIntent(activity, tagType).putExtra(EXTRA_QUERY_TYPE, queryType.name).putExtra(EXTRA_QUERY, query))
        }
    }

    /**
     * Lazy so that the view is looked up only after setContentView.
     */
    private val searchBar by lazy { findViewById<EditText>(R.id.tv_search) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the layout inflates with
        // it.
        updateThemeMode(ThemeUtils.isDark)
        setTheme(
            if (ThemeUtils.isDark) com.welrovan.smart.android.beta.theme.R.style.ThemeCenter_Dark
            else com.welrovan.smart.android.beta.theme.R.style.ThemeCenter_Light
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dy_search)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        // Any tag type other than Wallpaper, including none, shows themes.
        if (intent.getStringExtra(EXTRA_TAG_TYPE) == TagType.Wallpaper.name)
            show(DyWallpaperAdapter(this), DyWallpaperRepository.getInstance())
        else show(DyThemeAdapter(this), DyThemeRepository.getInstance())
    }

    private fun <T> show(adapter: DyListAdapter<T>, repository: IDyRepository<T>) {
        // A numColumns other than -1 wins; otherwise tablets get 3 columns and other devices 2.
        val columns = if (numColumns != -1) numColumns else if (isTablet()) 3 else 2
        val layoutManager = GridLayoutManager(this, columns)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // View type 4 takes one cell; every other view type fills the whole row.
            override fun getSpanSize(position: Int) = if (adapter.getItemViewType(position) == 4) 1 else columns
        }
        val recycler = findViewById<RecyclerView>(R.id.recyclerView)
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter
        adapter.emptyPlaceHolderText = getString(R.string.dy_search_empty)
        var queryType = intent.getStringExtra(EXTRA_QUERY_TYPE)?.let { QueryType.valueOf(it) }
        var query = intent.getStringExtra(EXTRA_QUERY) ?: ""
        // page counts the pages loaded and lastPage is the total from the last reply; starting at
        // 0 and 1 lets the first load through.
        var page = 0
        var lastPage = 1
        var loading = false
        fun load() {
            // No overlapping loads, none past the last page, and none for a blank query.
            if (loading || page >= lastPage || query.isBlank()) return
            loading = true
            adapter.updateLoading(true)
            // The query is copied so the finished load can tell whether a newer search replaced
            // it.
            val asked = query
            lifecycleScope.launch {
                val gson = Gson()
                val (items, pages) = when (queryType) {
                    // Pages are 1-based: with page 0, the repository is asked for page 1.
                    QueryType.AUTHOR -> repository.loadRelatedByCreator(applicationContext, query, page + 1)
                    QueryType.TAG -> repository.loadRelatedByTag(applicationContext, gson.fromJson(query, DyTagsEntity::class.java), page + 1)
                    QueryType.CATEGORY -> repository.loadItemsByCategory(applicationContext, gson.fromJson(query, DyCategoryEntity::class.java), page + 1)
                    QueryType.COLOR -> repository.loadRelatedByColor(applicationContext, gson.fromJson(query, DyColorsEntity::class.java), page + 1)
                    else -> repository.searchQuery(applicationContext, query, page + 1)
                }
                loading = false
                // A search made while this load was out runs now, and this result is dropped.
                if (asked != query) return@launch load()
                // With pages 3, the third load sets page to 3, and later loads stop at the guard.
                page++
                lastPage = pages
                // Each page is appended after the items already shown.
                adapter.setItems(adapter.items + items)
                adapter.updateLoading(false)
            }
        }
        // A search during a load only changes the state here. load returns early while loading is
        // set, and the running load then sees the new query and starts over.
        fun search(type: QueryType?, text: String) {
            queryType = type
            query = text
            page = 0
            lastPage = 1
            adapter.setItems(emptyList())
            load()
        }
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Loads the next page once the last visible position is within columns + 1 of the
                // end; 20 items in 2 columns trigger at position 17.
                if (layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - columns - 1) load()
            }
        })
        // Both the IME search action and a hardware Enter key count as submit, and returning that
        // flag consumes only those actions.
        searchBar.setOnEditorActionListener { v, actionId, event ->
            val submit = actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER
            // Typed text always runs a plain text search, dropping any earlier query type.
            if (submit && v.text.isNotBlank()) search(null, v.text.toString().trim())
            submit
        }
        // For entity queries the bar shows the entity's name, not its JSON.
        if (query.isNotEmpty()) {
            searchBar.setText(
                when (queryType) {
                    QueryType.TAG -> Gson().fromJson(query, DyTagsEntity::class.java).name
                    QueryType.CATEGORY -> Gson().fromJson(query, DyCategoryEntity::class.java).name
                    QueryType.COLOR -> Gson().fromJson(query, DyColorsEntity::class.java).name
                    else -> query
                }
            )
            load()
        }
    }
}
