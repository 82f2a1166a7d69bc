/*
 * The contract the store screens and view models use for any kind of item, so one list fragment or
 * view model serves themes and wallpapers alike. Plain functions answer from memory or start work
 * that reports through callbacks. Suspend functions do their loading and must be called from a
 * coroutine, as DyDownloadFragment does from lifecycleScope. The Pair results hold a page of items
 * together with an Int.
 */
package com.welrovan.smart.android.beta.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.api.RxUpdateObserver
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import java.io.File

/** What the store screens ask of the theme, wallpaper and icon-pack repositories. */
interface IDyRepository<T> {
    fun canLoadMoreItem(): Boolean
    fun isLoading(): Boolean
    fun getStorageUrl(): String
    /**
     * Observers are stored under a key, and detachObserver removes them by the same key.
     */
    fun attachObserver(key: String, obs: RxUpdateObserver)
    fun detachObserver(key: String)
    fun setTopItems(topItems: List<T>)
    fun dispose()
    /**
     * The merged list the screens show; implementations build it from memory without any loading.
     */
    fun getItems(): List<T>
    /**
     * Where an item's download goes, as a file or a folder; it may not exist yet.
     */
    fun getDownloadFile(context: Context, item: T): File

    /** force extracts the downloaded zip; completed gets the item's file or folder. */
    fun download(context: Context, item: T, force: Boolean, progressed: (Int) -> Unit, completed: (Boolean, File?) -> Unit)

    suspend fun loadItems(context: Context)
    suspend fun loadMasters(context: Context, callback: suspend (Boolean) -> Unit)
    suspend fun getDownloadSize(context: Context, item: T?): String
    /**
     * Null when the item is found neither remotely nor in storage.
     */
    suspend fun getItem(context: Context, uniqueKey: String, source: String): T?
    suspend fun getLocalItems(context: Context): List<T>
    suspend fun loadRelatedItems(context: Context, item: T): List<T>
    suspend fun getTopCategories(): List<DyCategoryEntity>
    /**
     * Only the items whose files are on the device.
     */
    suspend fun loadDownloads(context: Context): List<T>
    suspend fun loadWishlistItems(context: Context): List<T>
    suspend fun loadLikedItems(context: Context): List<T>
    suspend fun loadRelatedByColor(context: Context, color: DyColorsEntity, page: Int): Pair<List<T>, Int>
    suspend fun loadRelatedByTag(context: Context, tag: DyTagsEntity, page: Int): Pair<List<T>, Int>
    suspend fun searchQuery(context: Context, query: String, page: Int): Pair<List<T>, Int>
    /**
     * Searches stored items only; it takes no page and no context.
     */
    suspend fun searchLocalItems(query: String): List<T>
    suspend fun loadItemsByCategory(context: Context, category: DyCategoryEntity, page: Int): Pair<List<T>, Int>
    suspend fun getAllCreators(context: Context): List<String>
    suspend fun loadRelatedByCreator(context: Context, creator: String, page: Int): Pair<List<T>, Int>
    suspend fun getCategories(context: Context): List<DyCategoryEntity>
    suspend fun getColors(context: Context): List<DyColorsEntity>
    suspend fun getTags(context: Context): List<DyTagsEntity>

    /** null after an unlike, true when the server took the like, false offline or on failure. */
    suspend fun likeItem(context: Context, item: T): Boolean?
}
