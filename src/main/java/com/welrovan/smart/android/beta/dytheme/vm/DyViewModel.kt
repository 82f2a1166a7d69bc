/*
 * Wraps one IDyRepository in LiveData for a list screen. The repository reports loading changes
 * through onUpdate, which publishes the loading flag and, once loading ends, a copy of the
 * repository's items. init registers the observer, loads the first page if more can be loaded and
 * fetches the categories. loadMore and refresh go through the same onUpdate path.
 */
package com.welrovan.smart.android.beta.dytheme.vm

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrovan.smart.android.beta.dytheme.api.RxUpdateObserver
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.repository.IDyRepository
import kotlinx.coroutines.launch

/** One store list: its repository's items, paging and loading state, and its categories. */
class DyViewModel<T>(private val repository: IDyRepository<T>) : ViewModel(), RxUpdateObserver {
    private val loadingState = MutableLiveData<Boolean>()
    private val categories = MutableLiveData<List<DyCategoryEntity>>()
    private val items = MutableLiveData<List<T>>()

    fun getLoadingState(): LiveData<Boolean> = loadingState
    fun getCategories(): LiveData<List<DyCategoryEntity>> = categories
    fun getItems(): LiveData<List<T>> = items
    /**
     * False while a load runs, so a scroll can't start a second one.
     */
    fun canLoadMore(): Boolean = repository.canLoadMoreItem() && !repository.isLoading()

    fun init(context: Context, tagType: String, onDone: () -> Unit) {
        repository.attachObserver(tagType, this)
        viewModelScope.launch {
            // Publishes the current state before loading, so the screen shows the items already
            // held.
            onUpdate(repository.isLoading())
            if (repository.canLoadMoreItem()) repository.loadItems(context)
            categories.value = repository.getCategories(context)
            onDone()
        }
    }

    fun loadMore(context: Context) {
        if (canLoadMore()) viewModelScope.launch { repository.loadItems(context) }
    }

    /** Shows the repository's items again, as a details screen may have changed them. */
    fun refresh() {
        if (!repository.isLoading()) onUpdate(false)
    }

    override fun onUpdate(loading: Boolean) {
        // LiveData.setValue must run on the main thread, so the repository has to call onUpdate
        // there.
        loadingState.value = loading
        if (!loading) items.value = repository.getItems().toList()
    }
}
