/*
 * Supplies the theme parts of DyStoreRepository. Themes are matched to files by package name,
 * downloaded into one folder per package, and have their downloaded version saved. Remote pages,
 * searches and filtered lists go straight to ApiService. getItem and getLocalItems also use Room
 * and attach the device state. One shared instance serves every caller through getInstance or
 * instance.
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
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.utils.toThemeUrl
import java.io.File

/** Themes of the store: pages from ApiService, kept in Room, downloaded as zips and extracted. */
class DyThemeRepository : DyStoreRepository<DyThemeEntity>(TagType.Theme) {

    /**
     * The same object backs both accessors, so all screens share its lists and latestTime.
     */
    companion object {
        private val repository = DyThemeRepository()

        @JvmStatic
        fun getInstance(): IDyRepository<DyThemeEntity> = repository

        /**
         * The getter gets its own JVM name because its default name, getInstance, would clash with
         * the function above.
         */
        @get:JvmName("instance")
        val instance: IDyRepository<DyThemeEntity> get() = repository
    }

    /**
     * A theme counts as on the device when its package folder exists.
     */
    override fun isOnDevice(context: Context, item: DyThemeEntity) = DyLocalPrefRepository.isDownloadedTheme(context, item.packageName)

    override suspend fun getTopItems(context: Context): List<DyThemeEntity> = ApiService.getTopThemes(context)

    override suspend fun loadRemoteMaster(context: Context): String? = ApiService.loadThemeMaster(context)

    override suspend fun loadRemoteItems(context: Context, page: Int, onDone: suspend (List<DyThemeEntity>, Int, String?) -> Unit) =
        ApiService.getThemes(context, page, latestTime, onDone)

    override suspend fun initLatestTime(context: Context, prefUpdatedTime: Long) {
        // Takes the newest stored time from Room; an empty table gives 0.
        latestTime = getDatabase().dyThemesDao().getLatestTime() ?: 0L
    }

    override fun onDownloaded(context: Context, item: DyThemeEntity) {
        // Keyed by package name, so loadThemeVersion can read it back for the installed folder.
        DyLocalPrefRepository.saveThemeVersion(context, item.packageName, item.version)
        updateDownloaded(item)
    }

    /**
     * The download target is a folder named by the package, not a single file.
     */
    override fun getDownloadFile(context: Context, item: DyThemeEntity): File =
        DyLocalPrefRepository.themeDir(context, item.packageName)

    override suspend fun getDownloadUrl(context: Context, item: DyThemeEntity): String {
        // The server's download path is preferred; when it returns nothing, the path stored on the
        // item is used. Errors are only logged.
        val remotePath = ApiService.downloadTheme(context, item.id, { logMessage("Error: $it") })
        return (if (remotePath.isNullOrEmpty()) item.filePath else remotePath).toThemeUrl()
    }

    /**
     * Skips the server call and builds the URL from the stored path only.
     */
    override suspend fun getDownloadUrlOnly(item: DyThemeEntity?): String = item?.filePath.orEmpty().toThemeUrl()

    override suspend fun getItem(context: Context, uniqueKey: String, source: String): DyThemeEntity? {
        checkInitDb(context)
        // Online, the server copy is tried first. Offline or on a server miss, the Room row with
        // the same key is used. With neither, the method returns null and records no view.
        val theme = (if (context.isNetworkAvailable()) ApiService.loadTheme(context, uniqueKey, source, { error ->
            error?.also { logMessage("Error: $it") }
        }) else null) ?: getDatabase().dyThemesDao().getTheme(uniqueKey) ?: return null
        // Marks the theme viewed, then fills its flags and tag names before updateItem puts this
        // object into every list.
        DyLocalPrefRepository.toggleViewed(context, TagType.Theme, theme.id)
        theme.withLocalState(context)
        theme.tagsList = getDatabase().dyTagsDao().getTagsList(theme.tags, TagType.Theme)
        updateItem(theme)
        return theme
    }

    override suspend fun getLocalItems(context: Context): List<DyThemeEntity> {
        checkInitDb(context)
        // Every stored theme gets its flags filled on each call, which means one disk check per
        // theme.
        return getDatabase().dyThemesDao().getThemes().onEach { it.withLocalState(context) }
    }

    override suspend fun loadRelatedByColor(context: Context, color: DyColorsEntity, page: Int) =
        ApiService.getThemesByTypeId(context, QueryType.COLOR, color.id, page)

    override suspend fun loadRelatedByTag(context: Context, tag: DyTagsEntity, page: Int) =
        ApiService.getThemesByTypeId(context, QueryType.TAG, tag.id, page)

    override suspend fun loadItemsByCategory(context: Context, category: DyCategoryEntity, page: Int) =
        ApiService.getThemesByTypeId(context, QueryType.CATEGORY, category.id, page)

    override suspend fun searchQuery(context: Context, query: String, page: Int) =
        ApiService.searchThemeQuery(context, query, page, 0)

    override suspend fun searchLocalItems(query: String): List<DyThemeEntity> = getDatabase().dyThemesDao().search(query)

    override suspend fun loadRelatedByCreator(context: Context, creator: String, page: Int) =
        ApiService.getThemesByAuthorName(context, creator, page)

    /**
     * Errors are logged, and the returned string is what likeItem checks for emptiness.
     */
    override suspend fun sendLike(context: Context, item: DyThemeEntity) = ApiService.likeTheme(context, item.id, { logMessage("Error: $it") })
}
