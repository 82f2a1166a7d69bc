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
class DyWallpaperRepository : DyRepository<DyWallpaperEntity>() {

    companion object {
        private val repository = DyWallpaperRepository()

        @JvmStatic
        fun getInstance(): IDyRepository<DyWallpaperEntity> = repository

        @get:JvmName("instance")
        val instance: IDyRepository<DyWallpaperEntity> get() = repository
    }

    // Time of the newest wallpaper stored from the pages: pages ask only for wallpapers changed after it.
    private var latestTime = 0L

    override fun getItems(): List<DyWallpaperEntity> {
        val items = topItems + remoteItems.filter { it.status == 1 }
        return (if (canLoadMore) items else items + localItems).distinctBy { it.id }
    }

    private fun DyWallpaperEntity.withLocalState(context: Context) = apply {
        isDownloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, uuid)
        isLiked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, id)
    }

    override suspend fun getTopItems(context: Context): List<DyWallpaperEntity> = ApiService.getTopWallpaper(context)

    override suspend fun loadRemoteMaster(context: Context): String? = ApiService.loadWallpaperMaster(context, 0)

    override suspend fun loadRemoteItems(context: Context, page: Int, onDone: suspend (List<DyWallpaperEntity>, Int, String?) -> Unit) =
        ApiService.getWallpapers(context, page, latestTime, onDone)

    override suspend fun initLatestTime(context: Context, prefUpdatedTime: Long) {
        latestTime = getDatabase().dyWallpapersDao().getLatestTime() ?: 0L
    }

    override suspend fun checkShouldLoadMore(items: List<DyWallpaperEntity>) {
    }

    override suspend fun appendItems() {
        val items = remoteItems.distinctBy { it.id }
        remoteItems.clear()
        remoteItems.addAll(items)
    }

    override fun updateItem(item: DyWallpaperEntity) {
        for (list in listOf(topItems, remoteItems, localItems)) {
            val index = list.indexOfFirst { it.id == item.id }
            if (index >= 0) list[index] = item
        }
    }

    override fun updateDownloaded(item: DyWallpaperEntity) {
        item.isDownloaded = true
        item.downloads += 1
        updateItem(item)
    }

    override fun onDownloaded(context: Context, item: DyWallpaperEntity) {
        updateDownloaded(item)
    }

    override fun getDownloadFile(context: Context, item: DyWallpaperEntity): File =
        DyLocalPrefRepository.wallpaperFile(context, item.uuid).also { it.parentFile?.mkdirs() }

    override suspend fun getDownloadUrl(context: Context, item: DyWallpaperEntity): String {
        val remotePath = ApiService.downloadWallpaper(context, item.id, { logMessage("Error: $it") }, 0)
        return (if (remotePath.isNullOrEmpty()) item.filePath else remotePath).toWallpaperUrl()
    }

    override suspend fun getDownloadUrlOnly(item: DyWallpaperEntity?): String = item?.filePath.orEmpty().toWallpaperUrl()

    override suspend fun getItem(context: Context, uniqueKey: String, source: String): DyWallpaperEntity? {
        checkInitDb(context)
        val wallpaper = (if (context.isNetworkAvailable()) ApiService.loadWallpaper(context, uniqueKey, source, { error ->
            error?.also { logMessage("Error: $it") }
        }) else null) ?: getDatabase().dyWallpapersDao().getWallpaper(uniqueKey) ?: return null
        DyLocalPrefRepository.toggleViewed(context, TagType.Wallpaper, wallpaper.id)
        wallpaper.withLocalState(context)
        updateItem(wallpaper)
        return wallpaper
    }

    override suspend fun getLocalItems(context: Context): List<DyWallpaperEntity> {
        checkInitDb(context)
        return getDatabase().dyWallpapersDao().getWallpapers().onEach { it.withLocalState(context) }
    }

    // Wallpapers sharing colours, tags and categories with the item first (weights 8, 7, 5).
    override suspend fun loadRelatedItems(context: Context, item: DyWallpaperEntity): List<DyWallpaperEntity> =
        getItems().filter { it.id != item.id }.sortedByDescending {
            it.colors.count(item.colors::contains) * 8 + it.tags.count(item.tags::contains) * 7 +
                    it.categories.count(item.categories::contains) * 5
        }

    override suspend fun getTopCategories(): List<DyCategoryEntity> =
        getDatabase().dyCategoriesDao().getCategories(TagType.Wallpaper).filter { it.count > 1 }

    override suspend fun loadDownloads(context: Context) = getLocalItems(context).filter { it.isDownloaded }

    override suspend fun loadWishlistItems(context: Context) =
        getLocalItems(context).filter { DyLocalPrefRepository.isInWishList(context, TagType.Wallpaper, it.id) }

    override suspend fun loadLikedItems(context: Context) = getLocalItems(context).filter { it.isLiked }

    override suspend fun loadMasters(context: Context, callback: suspend (Boolean) -> Unit) =
        loadMasters(context, TagType.Wallpaper, callback)

    override suspend fun loadRelatedByColor(context: Context, color: DyColorsEntity, page: Int) =
        ApiService.getWallpapersByTypeId(context, QueryType.COLOR, color.id, page)

    override suspend fun loadRelatedByTag(context: Context, tag: DyTagsEntity, page: Int) =
        ApiService.getWallpapersByTypeId(context, QueryType.TAG, tag.id, page)

    override suspend fun loadItemsByCategory(context: Context, category: DyCategoryEntity, page: Int) =
        ApiService.getWallpapersByTypeId(context, QueryType.CATEGORY, category.id, page)

    override suspend fun searchQuery(context: Context, query: String, page: Int) =
        ApiService.searchWallpaperQuery(context, query, page, 0)

    override suspend fun searchLocalItems(query: String): List<DyWallpaperEntity> = getDatabase().dyWallpapersDao().search(query)

    override suspend fun getAllCreators(context: Context) = getLocalItems(context).map { it.creator }.distinct()

    override suspend fun loadRelatedByCreator(context: Context, creator: String, page: Int) =
        ApiService.getWallpapersByAuthorName(context, creator, page)

    override suspend fun getCategories(context: Context): List<DyCategoryEntity> {
        checkInitDb(context)
        return getDatabase().dyCategoriesDao().getCategories(TagType.Wallpaper)
    }

    // Top colours and tags only when there are more than 4 of them.
    override suspend fun getColors(context: Context): List<DyColorsEntity> {
        checkInitDb(context)
        val dao = getDatabase().dyColorsDao()
        return dao.getTopColors(TagType.Wallpaper).takeIf { it.size > 4 } ?: dao.getColors(TagType.Wallpaper)
    }

    override suspend fun getTags(context: Context): List<DyTagsEntity> {
        checkInitDb(context)
        val dao = getDatabase().dyTagsDao()
        return dao.getTopTags(TagType.Wallpaper).takeIf { it.size > 4 } ?: dao.getTags(TagType.Wallpaper)
    }

    override suspend fun likeItem(context: Context, item: DyWallpaperEntity): Boolean? {
        if (item.isLiked) {
            item.isLiked = false
            DyLocalPrefRepository.toggleLiked(context, TagType.Wallpaper, item.id, false)
            updateItem(item)
            return null
        }
        if (!context.isNetworkAvailable()) return false
        if (ApiService.likeWallpaper(context, item.id, { logMessage("Error: $it") }).isNullOrEmpty()) return false
        item.likes += 1
        item.isLiked = true
        DyLocalPrefRepository.toggleLiked(context, TagType.Wallpaper, item.id, true)
        updateItem(item)
        return true
    }
}
