/*
 * Builds the list in a coroutine on the main dispatcher, so the listener is called on the main
 * thread and may update views directly.
 */
package com.welrovan.smart.android.beta.dytheme.utils

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.repository.DyWallpaperRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Lists the downloaded wallpapers and hands them to the listener on the main thread. */
object WallpaperLoader {
    interface WallpaperLoaderListener {
        fun onLoaded(items: MutableList<WallpaperResource>)
    }

    fun loadDownloadsThemesInForeground(context: Context, listener: WallpaperLoaderListener) {
        CoroutineScope(Dispatchers.Main).launch {
            val repository = DyWallpaperRepository.getInstance()
            // Each entry's thumb is the wallpaper's download file, so an image loader reads it
            // from disk.
            val items = repository.loadDownloads(context)
                .map { WallpaperResource(it.name, it.uuid, repository.getDownloadFile(context, it)) }
            listener.onLoaded(items.toMutableList())
        }
    }
}
