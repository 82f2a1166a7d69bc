/*
 * Shows one theme, found by the id extra, in a grid whose adapter holds the header, previews and
 * related themes. onCreate loads the item, its download size and related items in a coroutine. The
 * like and report buttons do nothing until that item is stored in theme. getPagerAdapter,
 * onItemSelected and downloaded are public for outside callers, and downloaded sets RESULT_OK for
 * whoever started this screen with request code 11.
 */
package com.welrovan.smart.android.beta.dytheme

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.bumptech.glide.Glide
import com.welrovan.smart.android.beta.common.isTablet
import com.welrovan.smart.android.beta.dytheme.adapter.DetailsThemesAdapter
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.beta.dytheme.utils.toThemeUrl
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils
import kotlinx.coroutines.launch

/** A theme's details: header with previews, download/update/apply, like and report, then related themes. */
class DyThemeDetailActivity : LocalizationFragmentActivity() {
    companion object {
        private const val EXTRA_KEY = "key"
        private const val EXTRA_SOURCE = "source"

        /**
         * Started for a result with request code 11, so the caller learns of a download through
         * RESULT_OK.
         */
        fun start(activity: Activity, id: String, source: String) {
            activity.startActivityForResult(
                Intent(activity, DyThemeDetailActivity::class.java).putExtra(EXTRA_KEY, id).putExtra(EXTRA_SOURCE, source), 11
            )
        }

        /**
         * A pro theme opens once unlocked: in the store, its watch button runs the store's rewarded ad and a granted
         * reward unlocks it; elsewhere it stays locked.
         */
        fun start(activity: Activity, theme: DyThemeEntity) {
            // Themes that are not pro, or are already unlocked, open straight away with an empty
            // source.
            if (theme.isPro != 1 || DyLocalPrefRepository.isUnlocked(activity, TagType.Theme, theme.id))
                return start(activity, theme.id.toString(), "")
            // Only DynamicThemesActivity offers the rewarded ad; any other caller just sees a
            // toast.
            if (activity !is DynamicThemesActivity)
                return Toast.makeText(activity, R.string.dy_pro_locked, Toast.LENGTH_SHORT).show()
            AlertDialog.Builder(activity).setTitle(R.string.dy_pro_title).setMessage(R.string.dy_pro_message)
                .setPositiveButton(R.string.dy_btn_watch) { _, _ ->
                    activity.startWatch { granted ->
                        if (granted) {
                            // The unlock is stored before opening, so the theme opens directly
                            // next time; a refused reward does nothing.
                            DyLocalPrefRepository.unlock(activity, TagType.Theme, theme.id)
                            start(activity, theme.id.toString(), "")
                        }
                    }
                }.setNegativeButton(android.R.string.cancel, null).show()
        }
    }

    private val adapter by lazy { DetailsThemesAdapter(this) }
    /**
     * Null until the coroutine in onCreate loads the item, so earlier like and report taps are
     * ignored.
     */
    private var theme: DyThemeEntity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        updateThemeMode(ThemeUtils.isDark)
        setTheme(
            if (ThemeUtils.isDark) com.welrovan.smart.android.beta.theme.R.style.ThemeCenter_Dark
            else com.welrovan.smart.android.beta.theme.R.style.ThemeCenter_Light
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dy_detail)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        // numColumns wins unless it is -1; otherwise 3 on tablets and 2 elsewhere, with view type
        // 4 taking one cell.
        val columns = if (numColumns != -1) numColumns else if (isTablet()) 3 else 2
        val recycler = findViewById<RecyclerView>(R.id.recyclerView)
        recycler.layoutManager = GridLayoutManager(this, columns).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) = if (adapter.getItemViewType(position) == 4) 1 else columns
            }
        }
        recycler.adapter = adapter
        // A missing id closes the screen before any loading starts or the buttons are wired.
        val key = intent.getStringExtra(EXTRA_KEY) ?: return finish()
        val source = intent.getStringExtra(EXTRA_SOURCE) ?: ""
        lifecycleScope.launch {
            val repository = DyThemeRepository.getInstance()
            // An id the repository cannot resolve also closes the screen.
            val item = repository.getItem(applicationContext, key, source) ?: return@launch finish()
            theme = item
            // The size is filled in before the adapter gets the item.
            item.downloadSize = repository.getDownloadSize(applicationContext, item)
            adapter.setTheme(item)
            adapter.setItems(repository.loadRelatedItems(applicationContext, item).toMutableList())
            adapter.update()
        }
        findViewById<View>(R.id.btn_like).setOnClickListener { theme?.let { like(it) } }
        findViewById<View>(R.id.btn_report).setOnClickListener { theme?.let { report(it.id) } }
    }

    private fun like(item: DyThemeEntity) = lifecycleScope.launch {
        // Comparing with true treats both false and null as not liked, which skips the refresh.
        if (DyThemeRepository.getInstance().likeItem(applicationContext, item) == true) adapter.update()
    }

    private fun report(id: Int) = ReportDialog.show(this, "theme", id)

    /** The preview pager: the theme's screenshots. */
    fun getPagerAdapter(theme: DyThemeEntity, onSelect: (Int) -> Unit): PagerAdapter = object : PagerAdapter() {
        // One page per screenshot path; an empty list gives none.
        override fun getCount() = theme.screenshotPaths.size
        // Each page's key object is its ImageView, as returned by instantiateItem.
        override fun isViewFromObject(view: View, obj: Any) = view === obj
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = ImageView(container.context)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            // Tapping a preview passes its position to onSelect.
            image.setOnClickListener { onSelect(position) }
            Glide.with(image).load(theme.screenshotPaths[position].toThemeUrl()).into(image)
            container.addView(image)
            return image
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
    }

    fun onItemSelected(position: Int) = adapter.setPosition(position)

    fun downloaded(theme: DyThemeEntity) {
        // RESULT_OK tells the starter that a download happened.
        setResult(RESULT_OK)
        adapter.setTheme(theme)
        adapter.update()
    }

    override fun onDestroy() {
        adapter.disable()
        super.onDestroy()
    }
}
