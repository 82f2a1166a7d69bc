/*
 * Serves icon packs to the app by filling in the DyRepository hooks with icon-pack calls to
 * DyApiService, the local database DAOs and DyLocalPrefRepository. Paged remote results live in
 * the inherited remoteItems list, which this class deduplicates and patches in place, so the like,
 * download and view flags set by getItem, likeItem and onDownloaded show up in later getItems,
 * related and category results. Per-user flags are never taken from the server or database rows;
 * they are re-read from DyLocalPrefRepository each time an item is loaded. Lookups try the network
 * first and fall back to the database copy when offline or when the request yields nothing.
 */
package com.welrovan.smart.android.beta.dytheme.repository

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.api.DyApiService
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyIconPackEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.utils.getAppDir
import com.welrovan.smart.android.beta.dytheme.utils.toIconPackUrl

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DyIconPackRepository : DyRepository<DyIconPackEntity>() {

    companion object {
        private const val LOG_TAG = "DyIconPackRepository"
        /**
         * Built eagerly when the companion loads, and getInstance hands it out only as the
         * interface type, so every caller shares the same remoteItems state.
         */
        private val instance = DyIconPackRepository()

        @JvmStatic
        fun getInstance(): IDyRepository<DyIconPackEntity> = instance
    }

    private var totalItems = 0
    private var maxMissingPage = -1

    override suspend fun loadRemoteMaster(context: Context): String? {
        return DyApiService.loadIconPackMaster(context)
    }

    override fun getItems(): List<DyIconPackEntity> {
        // Only packs with status 1 are listed.
        val items = remoteItems.filter { it.status == 1 }
        // While paging can continue, only remote results follow the top items. Once paging ends,
        // local rows are merged in after the remote ones, so for a shared id distinctBy keeps the
        // remote copy.
        return if (canLoadMore) {
            topItems + items
        } else {
            (items.plus(localItems)).distinctBy { it.id }.let {
                topItems + it
            }
        }
    }

    override suspend fun getTopItems(context: Context): List<DyIconPackEntity> {
        return DyApiService.getTopIconPacks(context)
    }

    override suspend fun appendItems() {
        // Drop duplicate packs, keeping the first occurrence of each id
        val items = remoteItems.distinctBy { it.id }
        // The shared list is cleared and refilled rather than reassigned, so any holder of the
        // remoteItems reference sees the deduplicated contents.
        remoteItems.clear()
        remoteItems.addAll(items)
    }

    override fun updateItem(item: DyIconPackEntity) {
        if (remoteItems.isEmpty()) {
            return
        }
        // An id that is not already in the list is ignored rather than added, so items found only
        // in the database never enter remoteItems.
        val index = remoteItems.indexOfFirst { it.id == item.id }
        if (index >= 0) {
            remoteItems[index] = item
        }
    }

    override fun updateDownloaded(item: DyIconPackEntity) {
        item.isDownloaded = true
        // Only the in-memory counter is bumped, on the passed object itself.
        item.downloads += 1
        updateItem(item)
    }

    override fun onDownloaded(context: Context, item: DyIconPackEntity) {
        updateDownloaded(item)
        // Receivers inside the process get the pack id so they can refresh that pack's download
        // state.
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(
                Intent("com.dy.theme.action.ACTION_ICON_DOWNLOAD")
                    .putExtra("extra_id", item.id)
            )
    }

    override fun getDownloadFile(context: Context, item: DyIconPackEntity): File {
        val appDir = context.getAppDir("iconPack")
        // Each pack is stored under the iconPack app directory in a file named by its uuid.
        return File(appDir, item.uuid)
    }

    override suspend fun getItem(
        context: Context,
        uniqueKey: String,
        source: String,
    ): DyIconPackEntity? {
        checkInitDb(context)

        // Offline, the API is skipped entirely. API errors are only logged through onFinish, and a
        // null result falls through to the database.
        var dyIcon =
            if (context.isNetworkAvailable()) DyApiService.loadIconPack(
                context,
                uniqueKey,
                source, onFinish = { error ->
                error?.also { logMessage("Error: $it") }
            }) else null

        if (dyIcon == null) {
            dyIcon = getDatabase().dyIconPacksDao().getIconPack(uniqueKey)
            dyIcon?.also {
                // The view count is raised only on the database copy, because a remote copy is
                // assumed to carry the server's count.
                it.views += 1
            }
        }
        if (dyIcon != null) {
            DyLocalPrefRepository.toggleViewed(context, TagType.IconPack, dyIcon.id)
            // Liked and downloaded flags come from local prefs, overriding whatever the API or
            // database returned.
            dyIcon.isLiked = DyLocalPrefRepository.isLiked(context, TagType.IconPack, dyIcon.id)
            dyIcon.isDownloaded = DyLocalPrefRepository.isDownloadedIconPack(
                context, dyIcon.uuid
            )

            // The list entry is replaced before the category, color and tag lookups. The second
            // call after them repeats the replacement once isViewed and the resolved lists are
            // set.
            updateItem(dyIcon)
            dyIcon.categoriesList =
                getDatabase().dyCategoriesDao().getCategoriesList(dyIcon.categories, TagType.IconPack)
            dyIcon.colorsList =
                getDatabase().dyColorsDao().getColorsList(dyIcon.colors, TagType.IconPack)
            dyIcon.tagsList =
                getDatabase().dyTagsDao().getTagsList(dyIcon.tags, TagType.IconPack)

            dyIcon.isViewed = true
            updateItem(dyIcon)
            return dyIcon
        }
        return null
    }

    override suspend fun loadRelatedItems(
        context: Context,
        item: DyIconPackEntity,
    ): List<DyIconPackEntity> {
        // Score by shared colors, tags and categories; highest score first
        return remoteItems.filter { it.id != item.id && it.status != 0 }.associateWith {
            // Shared colors weigh 8, shared tags 7 and shared categories 5. A pack sharing 2
            // colors, 1 tag and 3 categories scores 16 + 7 + 15 = 38. Packs with no overlap still
            // appear with score 0, and because the sort is stable, ties keep their remoteItems
            // order.
            val colorScore = it.colors.count { cid -> cid in item.colors } * 8
            val tagsScore = it.tags.count { tid -> tid in item.tags } * 7
            val catScore = it.categories.count { cid -> cid in item.categories } * 5
            colorScore + tagsScore + catScore
        }.toList().sortedByDescending {
            it.second
        }.map {
            it.first
        }
    }

    override suspend fun getLocalItems(context: Context): List<DyIconPackEntity> {
        checkInitDb(context)
        val dyItems = getDatabase().dyIconPacksDao().getAllIconPacks()
        // Database rows carry no per-user state, so both flags are filled from prefs on every
        // call. The download, wishlist and liked loaders below all depend on this.
        dyItems.forEach { icp ->
            icp.isDownloaded =
                DyLocalPrefRepository.isDownloadedIconPack(context, icp.uuid)
            icp.isLiked = DyLocalPrefRepository.isLiked(context, TagType.IconPack, icp.id)

        }
        return dyItems
    }

    override suspend fun getDownloadUrl(context: Context, item: DyIconPackEntity): String {
        val remotePath = DyApiService.downloadIconPack(context, item.id, onFinish = { error ->
            error?.also { logMessage("Error: $it") }
        })
        if (remotePath.isNullOrEmpty()) {
            // If the API gives no path, the URL is built from the pack's stored filePath instead.
            return item.filePath.toIconPackUrl()
        }
        return remotePath.toIconPackUrl()
    }

    override suspend fun getDownloadUrlOnly(item: DyIconPackEntity?): String {
        return item?.filePath.orEmpty().toIconPackUrl()
    }

    override suspend fun getTopCategories(): List<DyCategoryEntity> {
        return getDatabase().dyCategoriesDao().getCategories(TagType.IconPack).filter {
            // Keeps only categories that hold at least two packs.
            it.count > 1
        }
    }

    override suspend fun loadRemoteItems(
        context: Context,
        page: Int,
        onDone: suspend (List<DyIconPackEntity>, Int, String?) -> Unit,
    ) {
        DyApiService.getIconPacks(context, page, onDone)
    }

    override suspend fun checkShouldLoadMore(items: List<DyIconPackEntity>) {
    }

    override suspend fun loadDownloads(context: Context): List<DyIconPackEntity> {
        return getLocalItems(context).filter { it.isDownloaded }
    }

    override suspend fun loadWishlistItems(context: Context): List<DyIconPackEntity> {
        return getLocalItems(context).filter {
            DyLocalPrefRepository.isInWishList(
                context,
                TagType.IconPack,
                it.id,
            )
        }
    }

    override suspend fun loadLikedItems(context: Context): List<DyIconPackEntity> {
        return getLocalItems(context).filter { it.isLiked }
    }

    override suspend fun loadMasters(context: Context, callback: suspend (Boolean) -> Unit) {
        loadMasters(context, TagType.IconPack, callback)
    }

    override suspend fun loadRelatedByColor(
        context: Context,
        color: DyColorsEntity,
        page: Int
    ): Pair<List<DyIconPackEntity>, Int> {
        // This filters only the in-memory list and returns the page argument unchanged, so no
        // further page is ever fetched.
        return getItems().filter { it.colors.contains(color.id) } to page
    }

    override suspend fun loadRelatedByTag(
        context: Context,
        tag: DyTagsEntity,
        page: Int
    ): Pair<List<DyIconPackEntity>, Int> {
        return getItems().filter { it.tags.contains(tag.id) } to page
    }

    override suspend fun searchQuery(
        context: Context,
        query: String,
        page: Int
    ): Pair<List<DyIconPackEntity>, Int> {
        return emptyList<DyIconPackEntity>() to page
    }

    override suspend fun searchLocalItems(query: String): List<DyIconPackEntity> {
        return emptyList()
    }

    override suspend fun loadItemsByCategory(
        context: Context,
        category: DyCategoryEntity,
        page: Int
    ): Pair<List<DyIconPackEntity>, Int> {
        // The in-memory matches are the answer when offline, and they are the fallback when the
        // API returns nothing.
        var packs = remoteItems.filter { it.categories.contains(category.id) }.distinctBy { it.id }
        if (!context.isNetworkAvailable()) {
            return packs to page
        }
        packs = withContext(Dispatchers.IO) {
            checkInitDb(context)
            val localCount =
                getDatabase().dyCategoriesDao().getCount(category.id, TagType.IconPack)
            // No request is made when the database count is non-zero and matches both the
            // category's own count and the number found in memory. For example, counts of 12, 12
            // and 12 return the cached packs, while 12, 12 and 10 trigger a fetch.
            if (localCount != 0 && category.count == localCount && packs.size == localCount) {
                return@withContext packs
            }
            val list = DyApiService.getIconPacksByCategoryId(context, categoryId = category.id)
            // An empty API response keeps the in-memory matches instead of clearing them.
            list.ifEmpty {
                packs
            }
        }

        return packs to page
    }

    override suspend fun getAllCreators(context: Context): List<String> {
        return emptyList()
    }

    override suspend fun loadRelatedByCreator(
        context: Context,
        creator: String,
        page: Int
    ): Pair<List<DyIconPackEntity>, Int> {
        // Always reports page 1, whatever page was asked for.
        return emptyList<DyIconPackEntity>() to 1
    }

    override suspend fun initLatestTime(context: Context, prefUpdatedTime: Long) {
    }

    override suspend fun getCategories(context: Context): List<DyCategoryEntity> {
        return getDatabase().dyCategoriesDao().getCategories(TagType.IconPack)
    }

    override suspend fun getColors(context: Context): List<DyColorsEntity> {
        checkInitDb(context)
        val filtered = getDatabase().dyColorsDao().getTopColors(TagType.IconPack)
        // The top colors are used only when there are more than four. With exactly four, the full
        // color list is returned instead. getTags below applies the same rule.
        return if (filtered.size > 4) {
            filtered
        } else getDatabase().dyColorsDao().getColors(TagType.IconPack)
    }

    override suspend fun getTags(context: Context): List<DyTagsEntity> {
        checkInitDb(context)
        val filtered = getDatabase().dyTagsDao().getTopTags(TagType.IconPack)
        return if (filtered.size > 4) {
            filtered
        } else getDatabase().dyTagsDao().getTags(TagType.IconPack)
    }

    override suspend fun likeItem(context: Context, item: DyIconPackEntity): Boolean? {
        // Unliking needs no network. It clears the flag, updates the prefs and returns null. A
        // like returns true only when the API answers with a non-empty result; offline or an empty
        // response returns false and leaves the item untouched.
        if (item.isLiked) {
            item.isLiked = false
            updateItem(item)
            DyLocalPrefRepository.toggleLiked(
                context,
                TagType.IconPack,
                item.id,
                false
            )
            return null
        }
        if (context.isNetworkAvailable()) {
            val likes =
                DyApiService.likeIconPack(context, item.id, onFinish = { error ->
                    error?.also { logMessage("Error: $it") }
                })
            if (likes.isNullOrEmpty()) {
                return false
            }
            // The like count is raised locally to match the server, which avoids having to reload
            // the pack.
            item.likes += 1
            item.isLiked = true
            updateItem(item)
            DyLocalPrefRepository.toggleLiked(
                context,
                TagType.IconPack,
                item.id,
                item.isLiked
            )
            return true
        }
        return false
    }
}
