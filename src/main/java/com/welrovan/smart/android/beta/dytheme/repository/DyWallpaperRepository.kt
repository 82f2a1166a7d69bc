/*
 * Supplies the wallpaper parts of DyStoreRepository. Wallpapers are matched to files by uuid and
 * downloaded as one png in a folder per uuid, and no version is kept. Remote pages, searches and
 * filtered lists go straight to ApiService. getItem and getLocalItems also use Room and attach the
 * device state. One shared instance serves every caller, including ApplyWallpaper, through
 * getInstance or instance.
 */
package com.welrovan.smart.android.beta.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.db.QueryType
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.utils.toWallpaperUrl
import java.io.File

/** Wallpapers of the store: pages from ApiService, kept in Room, downloaded as image files. */
class DyWallpaperRepository : DyStoreRepository<DyWallpaperEntity>(TagType.Wallpaper) {

    /**
     * The same object backs both accessors, so all screens share its lists and latestTime.
     */
    companion object {
        private val repository = DyWallpaperRepository()

        @JvmStatic
        fun getInstance(): IDyRepository<DyWallpaperEntity> = repository

        /**
         * The getter gets its own JVM name because its default name, getInstance, would clash with
         * the function above.
         */
        @get:JvmName("instance")
        val instance: IDyRepository<DyWallpaperEntity> get() = repository
    }

    /**
     * A wallpaper counts as on the device when its png file exists.
     */
    override fun isOnDevice(context: Context, item: DyWallpaperEntity) = DyLocalPrefRepository.isDownloadedWallpaper(context, item.uuid)

    override suspend fun getTopItems(context: Context): List<DyWallpaperEntity> = ApiService.getTopWallpaper(context)

    override suspend fun loadRemoteMaster(context: Context): String? = ApiService.loadWallpaperMaster(context, 0)

    override suspend fun loadRemoteItems(context: Context, page: Int, onDone: suspend (List<DyWallpaperEntity>, Int, String?) -> Unit) =
        ApiService.getWallpapers(context, page, latestTime, onDone)

    override suspend fun initLatestTime(context: Context, prefUpdatedTime: Long) {
        // Takes the newest stored time from Room; an empty table gives 0.
        latestTime = getDatabase().dyWallpapersDao().getLatestTime() ?: 0L
    }

    override fun onDownloaded(context: Context, item: DyWallpaperEntity) {
        // Unlike themes, no version is saved; only the lists are marked as downloaded.
        updateDownloaded(item)
    }

    override fun getDownloadFile(context: Context, item: DyWallpaperEntity): File =
        DyLocalPrefRepository.wallpaperFile(context, item.uuid).also { it.parentFile?.mkdirs() }

    override suspend fun getDownloadUrl(context: Context, item: DyWallpaperEntity): String {
        // The server's download path is preferred, and the item's stored path is used when it
        // returns nothing. Errors are only logged.
        val remotePath = ApiService.downloadWallpaper(context, item.id, { logMessage("Error: $it") }, 0)
        return (if (remotePath.isNullOrEmpty()) item.filePath else remotePath).toWallpaperUrl()
    }

    /**
     * Skips the server call and builds the URL from the stored path only.
     */
    override suspend fun getDownloadUrlOnly(item: DyWallpaperEntity?): String = item?.filePath.orEmpty().toWallpaperUrl()

    override suspend fun getItem(context: Context, uniqueKey: String, source: String): DyWallpaperEntity? {
        checkInitDb(context)
        // Online, the server copy is tried first. Offline or on a miss, the Room row with the same
        // key is used. With neither, the method returns null and records no view.
        val wallpaper = (if (context.isNetworkAvailable()) ApiService.loadWallpaper(context, uniqueKey, source, { error ->
            error?.also { logMessage("Error: $it") }
        }) else null) ?: getDatabase().dyWallpapersDao().getWallpaper(uniqueKey) ?: return null
        // Marks the wallpaper viewed and fills its flags before updateItem puts this object into
        // every list. Unlike themes, no tag names are attached.
        DyLocalPrefRepository.toggleViewed(context, TagType.Wallpaper, wallpaper.id)
        wallpaper.withLocalState(context)
        updateItem(wallpaper)
        return wallpaper
    }

    override suspend fun getLocalItems(context: Context): List<DyWallpaperEntity> {
        checkInitDb(context)
        // Every stored wallpaper gets its flags filled on each call, which means one file check
        // per wallpaper.
        return getDatabase().dyWallpapersDao().getWallpapers().onEach { it.withLocalState(context) }
    }

    override suspend fun loadRelatedByColor(context: Context, color: DyColorsEntity, page: Int) =
        ApiService.getWallpapersByTypeId(context, QueryType.COLOR, color.id, page)

    override suspend fun loadRelatedByTag(context: Context, tag: DyTagsEntity, page: Int) =
        ApiService.getWallpapersByTypeId(context, QueryType.TAG, tag.id, page)

    override suspend fun loadItemsByCategory(context: Context, category: DyCategoryEntity, page: Int) =
        ApiService.getWallpapersByTypeId(context, QueryType.CATEGORY, category.id, page)

    override suspend fun searchQuery(context: Context, query: String, page: Int) =
        ApiService.searchWallpaperQuery(context, query, page, 0)

    override suspend fun searchLocalItems(query: String): List<DyWallpaperEntity> = getDatabase().dyWallpapersDao().search(query)

    override suspend fun loadRelatedByCreator(context: Context, creator: String, page: Int) =
        ApiService.getWallpapersByAuthorName(context, creator, page)

    /**
     * Errors are logged, and the returned string is what likeItem checks for emptiness.
     */
    override suspend fun sendLike(context: Context, item: DyWallpaperEntity) = ApiService.likeWallpaper(context, item.id, { logMessage("Error: $it") })
}
