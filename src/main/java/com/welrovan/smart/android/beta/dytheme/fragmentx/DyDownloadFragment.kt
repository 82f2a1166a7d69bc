/*
 * Shows the themes and wallpapers whose files are on the device in one grid, themes first. reload
 * pulls both lists from the repository singletons inside lifecycleScope, keeps them in fields,
 * toggles the empty label and redraws the grid. The inner adapter reads those same fields
 * directly: positions below the theme count are themes, and the rest are wallpapers offset by that
 * count. reload runs when the view is created and again each time the page becomes visible.
 */
package com.welrovan.smart.android.beta.dytheme.fragmentx

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrovan.smart.android.beta.common.isTablet
import com.welrovan.smart.android.beta.dytheme.CreateDyThemeActivity
import com.welrovan.smart.android.beta.dytheme.R
import com.welrovan.smart.android.beta.dytheme.adapter.DyThemeAdapter
import com.welrovan.smart.android.beta.dytheme.adapter.DyWallpaperAdapter
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.fragment.IFragmentCallback
import com.welrovan.smart.android.beta.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyWallpaperRepository
import kotlinx.coroutines.launch

/** The downloads tab: downloaded themes, then downloaded wallpapers, and the entry to create a theme from them. */
class DyDownloadFragment : Fragment(), IFragmentCallback {
    companion object {
        fun newInstance(): Fragment = DyDownloadFragment()
    }

    /**
     * These lists are replaced whole by reload and indexed by the adapter, so a change to them
     * needs a following notifyDataSetChanged.
     */
    private var themes: List<DyThemeEntity> = emptyList()
    private var wallpapers: List<DyWallpaperEntity> = emptyList()
    /**
     * Null until onViewCreated, so reload's redraw is skipped when no view has been made yet.
     */
    private var recycler: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_dy_downloads, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Tablets get three columns and phones two. The theme cells are bound with the same count
        // below.
        val columns = if (requireActivity().isTablet()) 3 else 2
        recycler = view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = GridLayoutManager(requireContext(), columns)
            adapter = DownloadsAdapter()
        }
        // The result comes back to the activity, not to this fragment, because the request starts
        // from requireActivity().
        view.findViewById<View>(R.id.btn_create_theme).setOnClickListener {
            // Request 11: back in the store, the current page (this one) reloads and lists the new theme.
            requireActivity().startActivityForResult(Intent(requireContext(), CreateDyThemeActivity::class.java), 11)
        }
        // Fills the grid the first time. onVisible reloads again when the tab is shown later,
        // which catches downloads made on other screens.
        reload()
    }

    override fun getScreenName(): String = getString(R.string.dy_tab_downloads)

    override fun onVisible() = reload()

    override fun reload() {
        // Returns quietly when the fragment is not attached. Otherwise the repositories get the
        // application context.
        val context = context?.applicationContext ?: return
        // lifecycleScope cancels the load if the fragment is destroyed. The view lookups are
        // null-safe because the view may be gone by the time the lists arrive.
        lifecycleScope.launch {
            themes = DyThemeRepository.getInstance().loadDownloads(context)
            wallpapers = DyWallpaperRepository.getInstance().loadDownloads(context)
            // Example: zero themes and zero wallpapers show the empty label, while a single
            // downloaded wallpaper hides it.
            view?.findViewById<TextView>(R.id.tv_empty)?.visibility =
                if (themes.isEmpty() && wallpapers.isEmpty()) View.VISIBLE else View.GONE
            // A full redraw, because either list may have grown or shrunk.
            recycler?.adapter?.notifyDataSetChanged()
        }
    }

    private inner class DownloadsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Example: 2 themes and 3 wallpapers give 5 cells. Position 1 is themes[1], and position 2
         * is wallpapers[0].
         */
        override fun getItemCount(): Int = themes.size + wallpapers.size

        /**
         * 0 marks a theme cell and 1 a wallpaper cell; onCreateViewHolder picks the holder by this
         * value.
         */
        override fun getItemViewType(position: Int): Int = if (position < themes.size) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 0)
                // Reuses the holders and layouts of the themes and wallpapers tabs, so a cell here
                // looks like a cell there.
                DyThemeAdapter.Companion.ThemeItemViewHolder(inflater.inflate(R.layout.adapter_item_dytheme, parent, false))
            else DyWallpaperAdapter.Companion.WallpaperViewHolder(inflater.inflate(R.layout.adapter_item_dywallpaper, parent, false))
        }

        /**
         * The branch is chosen by the holder's class, which follows the view type. The wallpaper
         * index subtracts the theme count.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val tablet = requireActivity().isTablet()
            when (holder) {
                is DyThemeAdapter.Companion.ThemeItemViewHolder ->
                    holder.onBind(themes[position], null, tablet, if (tablet) 3 else 2, false, true)
                is DyWallpaperAdapter.Companion.WallpaperViewHolder ->
                    holder.onBind(wallpapers[position - themes.size], 0, tablet, false, true)
            }
        }
    }
}
