/*
 * Base class over DyRepository. It merges the top, remote and local lists into what the screens
 * show, fills each item's download and like flags from the device, and applies downloads and likes
 * to every list that holds the item. Subclasses supply only the type-specific parts: where files
 * live, how a like is sent, and the remote calls. Items are matched by id throughout. The TagType
 * passed in selects which category, colour, tag and preference rows belong to this repository.
 */
package com.welrovan.smart.android.beta.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyStoreItem
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity

/** The lists, local state and likes that the theme and wallpaper repositories keep alike, for their TagType. */
abstract class DyStoreRepository<T : DyStoreItem>(private val type: TagType) : DyRepository<T>() {

    // Time of the newest item stored from the pages: pages ask only for items changed after it.
    protected var latestTime = 0L

    /** Whether the item's files are on the device. */
    protected abstract fun isOnDevice(context: Context, item: T): Boolean

    /** Sends a like: null or empty when the server refused it. */
    protected abstract suspend fun sendLike(context: Context, item: T): String?

    protected fun T.withLocalState(context: Context) = apply {
        // Recomputed on each load because Room does not store these flags.
        isDownloaded = isOnDevice(context, this)
        isLiked = DyLocalPrefRepository.isLiked(context, type, id)
    }

    override fun getItems(): List<T> {
        // Top items come first, and distinctBy keeps the first copy of each id, so a top item wins
        // over the same id in the other lists. Remote items appear only with status 1.
        val items = topItems + remoteItems.filter { it.status == 1 }
        // Local items are added only once no more pages can load. Example: top [1], remote [2, and
        // 3 with status 0], local [1, 4] gives [1, 2] while pages remain. Once paging ends it
        // gives [1, 2, 1, 4], reduced to [1, 2, 4].
        return (if (canLoadMore) items else items + localItems).distinctBy { it.id }
    }

    override suspend fun checkShouldLoadMore(items: List<T>) {
    }

    override suspend fun appendItems() {
        // Removes duplicate ids from the remote list in place, keeping each id's first copy.
        val items = remoteItems.distinctBy { it.id }
        remoteItems.clear()
        remoteItems.addAll(items)
    }

    override fun updateItem(item: T) {
        // The same id may sit in several lists, so each list has its first match replaced by the
        // new object.
        for (list in listOf(topItems, remoteItems, localItems)) {
            val index = list.indexOfFirst { it.id == item.id }
            if (index >= 0) list[index] = item
        }
    }

    override fun updateDownloaded(item: T) {
        // The count is raised locally; no server value is read here.
        item.isDownloaded = true
        item.downloads += 1
        updateItem(item)
    }

    // Items sharing colours, tags and categories with the item first (weights 8, 7, 5).
    override suspend fun loadRelatedItems(context: Context, item: T): List<T> =
        getItems().filter { it.id != item.id }.sortedByDescending {
            // Example: sharing 1 colour and 2 tags scores 8 + 14 = 22, which ranks above sharing 3
            // categories at 15. Ties keep getItems order because sortedByDescending is stable.
            it.colors.count(item.colors::contains) * 8 + it.tags.count(item.tags::contains) * 7 +
                    it.categories.count(item.categories::contains) * 5
        }

    override suspend fun getTopCategories(): List<DyCategoryEntity> =
        getDatabase().dyCategoriesDao().getCategories(type).filter { it.count > 1 }

    /**
     * Downloads, wish list and likes read the stored Room rows with fresh flags, not the merged
     * in-memory lists.
     */
    override suspend fun loadDownloads(context: Context) = getLocalItems(context).filter { it.isDownloaded }

    override suspend fun loadWishlistItems(context: Context) =
        getLocalItems(context).filter { DyLocalPrefRepository.isInWishList(context, type, it.id) }

    override suspend fun loadLikedItems(context: Context) = getLocalItems(context).filter { it.isLiked }

    /**
     * Passes this repository's type on to the base overload.
     */
    override suspend fun loadMasters(context: Context, callback: suspend (Boolean) -> Unit) =
        loadMasters(context, type, callback)

    override suspend fun getAllCreators(context: Context) = getLocalItems(context).map { it.creator }.distinct()

    override suspend fun getCategories(context: Context): List<DyCategoryEntity> {
        // Opens the database if needed before getDatabase is queried.
        checkInitDb(context)
        return getDatabase().dyCategoriesDao().getCategories(type)
    }

    // Top colours and tags only when there are more than 4 of them.
    override suspend fun getColors(context: Context): List<DyColorsEntity> {
        checkInitDb(context)
        val dao = getDatabase().dyColorsDao()
        // Example: 5 top colours are returned as they are, while 4 or fewer fall back to the full
        // colour list. getTags below follows the same rule.
        return dao.getTopColors(type).takeIf { it.size > 4 } ?: dao.getColors(type)
    }

    override suspend fun getTags(context: Context): List<DyTagsEntity> {
        checkInitDb(context)
        val dao = getDatabase().dyTagsDao()
        return dao.getTopTags(type).takeIf { it.size > 4 } ?: dao.getTags(type)
    }

    override suspend fun likeItem(context: Context, item: T): Boolean? {
        // An unlike is local only: nothing is sent to the server, and the like count stays as it
        // was.
        if (item.isLiked) {
            item.isLiked = false
            DyLocalPrefRepository.toggleLiked(context, type, item.id, false)
            updateItem(item)
            return null
        }
        // Offline, no like is tried and the item is left unchanged.
        if (!context.isNetworkAvailable()) return false
        if (sendLike(context, item).isNullOrEmpty()) return false
        // The count and the flag change only after the server accepted the like, and updateItem
        // then spreads the change to every list.
        item.likes += 1
        item.isLiked = true
        DyLocalPrefRepository.toggleLiked(context, type, item.id, true)
        updateItem(item)
        return true
    }
}
