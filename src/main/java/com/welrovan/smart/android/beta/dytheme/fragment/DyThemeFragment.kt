/*
 * The themes tab of the store. DyBaseListFragment does the listing, and this subclass supplies the
 * theme adapter, a DyViewModel over the shared DyThemeRepository instance, the Theme tag type and
 * the tab title.
 */
package com.welrovan.smart.android.beta.dytheme.fragment

import androidx.fragment.app.Fragment
import com.welrovan.smart.android.beta.dytheme.R
import com.welrovan.smart.android.beta.dytheme.adapter.DyThemeAdapter
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.fragmentx.DyBaseListFragment
import com.welrovan.smart.android.beta.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.beta.dytheme.vm.DyViewModel

class DyThemeFragment : DyBaseListFragment<DyThemeEntity>() {
    companion object {
        fun newInstance(): Fragment = DyThemeFragment()
    }

    override fun initAdapter() {
        recyclerAdapter = DyThemeAdapter(requireActivity())
        // Both the adapter and the view model are set only here, which is why onVisible checks
        // isAdapterInitialized before using viewModel.
        viewModel = DyViewModel(DyThemeRepository.getInstance())
    }

    override fun onVisible() {
        // A details screen may have downloaded one.
        if (isAdapterInitialized()) viewModel.refresh()
        super.onVisible()
    }

    override fun getTagType(): TagType = TagType.Theme

    override fun getNameRes(): Int = R.string.dy_tab_themes
}
