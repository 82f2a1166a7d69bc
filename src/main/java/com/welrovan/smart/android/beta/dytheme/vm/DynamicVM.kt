/*
 * Runs the store's startup steps in one coroutine and reports a single readiness flag.
 * loadingState is true for the whole run.
 */
package com.welrovan.smart.android.beta.dytheme.vm

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.beta.dytheme.repository.IDyRepository
import kotlinx.coroutines.launch

/**
 * The store screen's start: the theme API, the top themes and wallpapers (their answer carries the server's master
 * times), then the theme and wallpaper masters; true when both are ready.
 */
class DynamicVM : ViewModel() {
    private val loading = MutableLiveData<Boolean>()
    val loadingState: LiveData<Boolean> get() = loading

    fun init(context: Context, callback: (Boolean) -> Unit) {
        loading.value = true
        // The application context is kept so the coroutine holds no activity.
        val appContext = context.applicationContext
        viewModelScope.launch {
            // The && chain stops at the first failure. The API is set up only if it isn't already,
            // the top items load before the theme masters, and the wallpaper masters load only
            // after the theme masters succeed.
            val ready = (ApiService.isInitialized() || ApiService.initAct(appContext)) &&
                DyThemeRepository.getInstance().also { loadTopItems(appContext) }.masters(appContext) &&
                DyWallpaperRepository.getInstance().masters(appContext)
            loading.value = false
            callback(ready)
        }
    }

    private suspend fun loadTopItems(context: Context) {
        val (themes, wallpapers, loaded) = ApiService.getTopAll(context, 0)
        // A failed top-items call leaves both repositories untouched, so readiness depends only on
        // the API and the masters.
        if (loaded) {
            DyThemeRepository.getInstance().setTopItems(themes)
            DyWallpaperRepository.getInstance().setTopItems(wallpapers)
        }
    }

    /**
     * Turns loadMasters' callback into a return value. It stays false unless the callback runs
     * before loadMasters returns.
     */
    private suspend fun IDyRepository<*>.masters(context: Context): Boolean {
        var loaded = false
        loadMasters(context) { loaded = it }
        return loaded
    }
}
