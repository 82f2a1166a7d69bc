package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import android.util.Log
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyIconPackEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.toCreatedTime
import com.welrovan.smart.android.beta.dytheme.utils.toTime
import org.json.JSONArray

object DyApiService {
    private val LOG_TAG: String = DyApiService::class.java.simpleName

    internal var initializing: Boolean = false
    /**
     * This must be assigned before any insert or update runs; reading it unset throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var database: DyThemesDatabase

    fun dispose() {
        initializing = false
    }

    fun resetDb(context: Context) {
    }

    internal fun logMessage(message: String, printLog: Boolean = false) {
        // Logging is off by default; callers must pass printLog = true.
        if (printLog) Log.d(LOG_TAG, message)
    }

    fun getCommonErrorMessage(code: Int): String {
        // Codes other than 400, 401 and 404, including 403 and 5xx, get the generic message.
        return when (code) {
            400 ->
                "This request is wrong"
            401 ->
                "You are not authorised to access this file"
            404 ->
                "The file/page is not found"
            else ->
                "Something gone wrong"
        }
    }

    private suspend fun insertMaster(
        categoriesArr: JSONArray,
        tagsArr: JSONArray,
        colorsArr: JSONArray,
        tagType: TagType,
        countParam: String
    ) {
        val categories = ArrayList<DyCategoryEntity>()

        (0 until categoriesArr.length()).forEach {
            val js = categoriesArr.optJSONObject(it)
            // An entry without a "status" key counts as active; only an explicit false skips it.
            if (js.optBoolean("status", true)) {
                // Two payload shapes are accepted. A zero or missing "categoryId" falls back to
                // "id", so an entry with neither is stored with id 0.
                var categoryId = js.optInt("categoryId")
                val catIdEx = js.optInt("id")
                if (categoryId == 0) categoryId = catIdEx
                var catName = js.optString("categoryName")
                // The name falls back to "name" only when "categoryName" is missing or empty.
                if (catName.isEmpty()) catName = js.optString("name")
                // The caller picks the count key. A missing or zero value falls back to "count";
                // for example countParam "wallCount" absent and "count" 12 gives 12.
                var count = js.optInt(countParam)
                if (count == 0) count = js.optInt("count")
                categories.add(
                    DyCategoryEntity(
                        categoryId = categoryId,
                        categoryName = catName,
                        imagePath = js.optString("imagePath"),
                        datePosted = js.toTime(),
                        createdAt = js.toCreatedTime(),
                        tagType = tagType,
                        count = count
                    )
                )
            }
        }

        // Rows are upserted one at a time, and the DAO is only touched when at least one entry
        // passed the status filter.
        if (categories.isNotEmpty()) {
            database.dyCategoriesDao().apply {
                categories.forEach {
                    upsert(it)
                }
            }
        }

        val tags = ArrayList<DyTagsEntity>()
        (0 until tagsArr.length()).forEach {
            val js = tagsArr.optJSONObject(it)
            // Same status default and id, name and count fallbacks as for categories.
            if (js.optBoolean("status", true)) {
                var tagId = js.optInt("tagId")
                val tagIdEx = js.optInt("id")
                if (tagId == 0) tagId = tagIdEx
                var tag = js.optString("tagName")
                if (tag.isEmpty()) tag = js.optString("name")
                var count = js.optInt(countParam)
                if (count == 0) count = js.optInt("count")
                tags.add(
                    DyTagsEntity(
                        tagId = tagId,
                        tagName = tag,
                        datePosted = js.toTime(),
                        createdAt = js.toCreatedTime(),
                        tagType = tagType,
                        count = count
                    )
                )
            }
        }

        if (tags.isNotEmpty()) {
            database.dyTagsDao().apply {
                tags.forEach {
                    upsert(it)
                }
            }
        }

        val colors: ArrayList<DyColorsEntity> = ArrayList()
        (0 until colorsArr.length()).forEach {
            val js = colorsArr.optJSONObject(it)
            // Same status default and id, name and count fallbacks as for categories.
            if (js.optBoolean("status", true)) {
                var colorId = js.optInt("colorId")
                val colIdEx = js.optInt("id")
                if (colorId == 0) colorId = colIdEx
                var colName = js.optString("colorName")
                if (colName.isEmpty()) colName = js.optString("name")
                var count = js.optInt(countParam)
                if (count == 0) count = js.optInt("count")

                colors.add(
                    DyColorsEntity(
                        colorId = colorId,
                        colorName = colName,
                        datePosted = js.toTime(),
                        hexCode = js.optString("hexCode"),
                        tagType = tagType,
                        count = count
                    )
                )
            }
        }

        if (colors.isNotEmpty()) {
            database.dyColorsDao().apply {
                colors.forEach {
                    upsert(it)
                }
            }
        }
    }

    private suspend fun updateEmptyWallpaper(ids: List<Int>) {
        // An empty list returns before the DAO is fetched.
        if (ids.isEmpty()) return
        val wallDao = database.dyWallpapersDao()
        ids.forEach {
            wallDao.updateDisable(it)
        }
    }

    private suspend fun updateEmptyIconPack(ids: List<Int>) {
    }

    private suspend fun insertIconPacks(context: Context, iconPacks: List<DyIconPackEntity>): List<DyIconPackEntity> {
        database.dyIconPacksDao().apply {
            // The downloaded and liked flags are assigned only after the rows are written. The
            // returned list carries them from local preferences.
            insertIconPacks(iconPacks)
            iconPacks.forEach {
                it.downloaded = DyLocalPrefRepository.isDownloadedIconPack(context, it.uuid)
                it.liked = DyLocalPrefRepository.isLiked(context, TagType.IconPack, it.id)
            }
            return iconPacks
        }
    }

    private suspend fun insertWallpapers(context: Context, wallpapers: List<DyWallpaperEntity>, sync: Boolean): List<DyWallpaperEntity> {
        database.dyWallpapersDao().apply {
            // Every wallpaper is upserted, including disabled ones, before its local flags are
            // read.
            wallpapers.forEach {
                upsert(it)
                it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, it.uuid)
                it.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
            }
            // Only wallpapers with status 1 are returned. The rest stay stored but are hidden from
            // the caller.
            return wallpapers.filter { it.status == 1 }
        }
    }

    private suspend fun insertThemes(context: Context, themes: List<DyThemeEntity>, sync: Boolean): List<DyThemeEntity> {
        database.dyThemesDao().apply {
            themes.forEach {
                upsert(it)
                // Themes are matched as downloaded by package name, not by uuid.
                it.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)
                it.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, it.id)
            }
            return themes
        }
    }
}
