package com.welrovan.smart.android.beta.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.db.QueryType
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.utils.toThemeUrl
import java.io.File

/** Themes of the store: pages from ApiService, kept in Room, downloaded as zips and extracted. */
class DyThemeRepository : DyRepository<DyThemeEntity>() {

    companion object {
        private val repository = DyThemeRepository()

        @JvmStatic
        fun getInstance(): IDyRepository<DyThemeEntity> = repository

        @get:JvmName("instance")
        val instance: IDyRepository<DyThemeEntity> get() = repository
    }

    // Time of the newest theme stored from the pages: pages ask only for themes changed after it.
    private var latestTime = 0L

    override fun getItems(): List<DyThemeEntity> {
        val items = topItems + remoteItems.filter { it.status == 1 }
        return (if (canLoadMore) items else items + localItems).distinctBy { it.id }
    }

    private fun DyThemeEntity.withLocalState(context: Context) = apply {
        isDownloaded = DyLocalPrefRepository.isDownloadedTheme(context, packageName)
        isLiked = DyLocalPrefRepository.isLiked(context, TagType.Theme, id)
    }

    override suspend fun getTopItems(context: Context): List<DyThemeEntity> = ApiService.getTopThemes(context)

    override suspend fun loadRemoteMaster(context: Context): String? = ApiService.loadThemeMaster(context)

    override suspend fun loadRemoteItems(context: Context, page: Int, onDone: suspend (List<DyThemeEntity>, Int, String?) -> Unit) =
        ApiService.getThemes(context, page, latestTime, onDone)

    override suspend fun initLatestTime(context: Context, prefUpdatedTime: Long) {
        latestTime = getDatabase().dyThemesDao().getLatestTime() ?: 0L
    }

    override suspend fun checkShouldLoadMore(items: List<DyThemeEntity>) {
    }

    override suspend fun appendItems() {
        val items = remoteItems.distinctBy { it.id }
        remoteItems.clear()
        remoteItems.addAll(items)
    }

    override fun updateItem(item: DyThemeEntity) {
        for (list in listOf(topItems, remoteItems, localItems)) {
            val index = list.indexOfFirst { it.id == item.id }
            if (index >= 0) list[index] = item
        }
    }

    override fun updateDownloaded(item: DyThemeEntity) {
        item.isDownloaded = true
        item.downloads += 1
        updateItem(item)
    }

    override fun onDownloaded(context: Context, item: DyThemeEntity) {
        DyLocalPrefRepository.saveThemeVersion(context, item.packageName, item.version)
        updateDownloaded(item)
    }

    override fun getDownloadFile(context: Context, item: DyThemeEntity): File =
        DyLocalPrefRepository.themeDir(context, item.packageName)

    override suspend fun getDownloadUrl(context: Context, item: DyThemeEntity): String {
        val remotePath = ApiService.downloadTheme(context, item.id, { logMessage("Error: $it") })
        return (if (remotePath.isNullOrEmpty()) item.filePath else remotePath).toThemeUrl()
    }

    override suspend fun getDownloadUrlOnly(item: DyThemeEntity?): String = item?.filePath.orEmpty().toThemeUrl()

    override suspend fun getItem(context: Context, uniqueKey: String, source: String): DyThemeEntity? {
        checkInitDb(context)
        val theme = (if (context.isNetworkAvailable()) ApiService.loadTheme(context, uniqueKey, source, { error ->
            error?.also { logMessage("Error: $it") }
        }) else null) ?: getDatabase().dyThemesDao().getTheme(uniqueKey) ?: return null
        DyLocalPrefRepository.toggleViewed(context, TagType.Theme, theme.id)
        theme.withLocalState(context)
        theme.tagsList = getDatabase().dyTagsDao().getTagsList(theme.tags, TagType.Theme)
        updateItem(theme)
        return theme
    }

    override suspend fun getLocalItems(context: Context): List<DyThemeEntity> {
        checkInitDb(context)
        return getDatabase().dyThemesDao().getThemes().onEach { it.withLocalState(context) }
    }

    // Themes sharing colours, tags and categories with the item first (weights 8, 7, 5).
    override suspend fun loadRelatedItems(context: Context, item: DyThemeEntity): List<DyThemeEntity> =
        getItems().filter { it.id != item.id }.sortedByDescending {
            it.colors.count(item.colors::contains) * 8 + it.tags.count(item.tags::contains) * 7 +
                    it.categories.count(item.categories::contains) * 5
        }

    override suspend fun getTopCategories(): List<DyCategoryEntity> =
        getDatabase().dyCategoriesDao().getCategories(TagType.Theme).filter { it.count > 1 }

    override suspend fun loadDownloads(context: Context) = getLocalItems(context).filter { it.isDownloaded }

    override suspend fun loadWishlistItems(context: Context) =
        getLocalItems(context).filter { DyLocalPrefRepository.isInWishList(context, TagType.Theme, it.id) }

    override suspend fun loadLikedItems(context: Context) = getLocalItems(context).filter { it.isLiked }

    override suspend fun loadMasters(context: Context, callback: suspend (Boolean) -> Unit) =
        loadMasters(context, TagType.Theme, callback)

    override suspend fun loadRelatedByColor(context: Context, color: DyColorsEntity, page: Int) =
        ApiService.getThemesByTypeId(context, QueryType.COLOR, color.id, page)

    override suspend fun loadRelatedByTag(context: Context, tag: DyTagsEntity, page: Int) =
        ApiService.getThemesByTypeId(context, QueryType.TAG, tag.id, page)

    override suspend fun loadItemsByCategory(context: Context, category: DyCategoryEntity, page: Int) =
        ApiService.getThemesByTypeId(context, QueryType.CATEGORY, category.id, page)

    override suspend fun searchQuery(context: Context, query: String, page: Int) =
        ApiService.searchThemeQuery(context, query, page, 0)

    override suspend fun searchLocalItems(query: String): List<DyThemeEntity> = getDatabase().dyThemesDao().search(query)

    override suspend fun getAllCreators(context: Context) = getLocalItems(context).map { it.creator }.distinct()

    override suspend fun loadRelatedByCreator(context: Context, creator: String, page: Int) =
        ApiService.getThemesByAuthorName(context, creator, page)

    override suspend fun getCategories(context: Context): List<DyCategoryEntity> {
        checkInitDb(context)
        return getDatabase().dyCategoriesDao().getCategories(TagType.Theme)
    }

    // Top colours and tags only when there are more than 4 of them.
    override suspend fun getColors(context: Context): List<DyColorsEntity> {
        checkInitDb(context)
        val dao = getDatabase().dyColorsDao()
        return dao.getTopColors(TagType.Theme).takeIf { it.size > 4 } ?: dao.getColors(TagType.Theme)
    }

    override suspend fun getTags(context: Context): List<DyTagsEntity> {
        checkInitDb(context)
        val dao = getDatabase().dyTagsDao()
        return dao.getTopTags(TagType.Theme).takeIf { it.size > 4 } ?: dao.getTags(TagType.Theme)
    }

    override suspend fun likeItem(context: Context, item: DyThemeEntity): Boolean? {
        if (item.isLiked) {
            item.isLiked = false
            DyLocalPrefRepository.toggleLiked(context, TagType.Theme, item.id, false)
            updateItem(item)
            return null
        }
        if (!context.isNetworkAvailable()) return false
        if (ApiService.likeTheme(context, item.id, { logMessage("Error: $it") }).isNullOrEmpty()) return false
        item.likes += 1
        item.isLiked = true
        DyLocalPrefRepository.toggleLiked(context, TagType.Theme, item.id, true)
        updateItem(item)
        return true
    }
}
