/*
 * The wallpapers tab of the store. DyBaseListFragment does the listing, and this subclass supplies
 * the wallpaper adapter, a DyViewModel over the shared DyWallpaperRepository instance, the
 * Wallpaper tag type and the tab title.
 */
package com.welrovan.smart.android.beta.dytheme.fragment

import androidx.fragment.app.Fragment
import com.welrovan.smart.android.beta.dytheme.R
import com.welrovan.smart.android.beta.dytheme.adapter.DyWallpaperAdapter
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.fragmentx.DyBaseListFragment
import com.welrovan.smart.android.beta.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.beta.dytheme.vm.DyViewModel

class DyWallpaperFragment : DyBaseListFragment<DyWallpaperEntity>() {
    companion object {
        fun newInstance(): Fragment = DyWallpaperFragment()
    }

    override fun initAdapter() {
        recyclerAdapter = DyWallpaperAdapter(requireActivity())
        viewModel = DyViewModel(DyWallpaperRepository.getInstance())
    }

    override fun onVisible() {
        // A details screen may have downloaded one, and a wallpaper applied elsewhere moves the applied mark.
        if (isAdapterInitialized()) {
            // The cast holds because initAdapter in this class always sets a DyWallpaperAdapter.
            // updateWallId is the call that moves the applied mark.
            viewModel.refresh()
            (recyclerAdapter as DyWallpaperAdapter).updateWallId()
        }
        super.onVisible()
    }

    override fun getTagType(): TagType = TagType.Wallpaper

    override fun getNameRes(): Int = R.string.dy_tab_wallpapers
}
