package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import android.util.Log
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.toCreatedTime
import com.welrovan.smart.android.beta.dytheme.utils.toTime
import org.json.JSONArray

object ApiService {

    private val LOG_TAG: String = ApiService::class.java.simpleName

    /**
     * Must be assigned before any insert or update helper runs; reading an unassigned lateinit
     * property throws.
     */
    private lateinit var database: DyThemesDatabase


    private var initializing = false


    private suspend fun updateEmptyThemes(ids: List<Int>) {
        // An empty list returns before the DAO is fetched.
        if (ids.isEmpty()) return
        val dao = database.dyThemesDao()
        ids.forEach {
            dao.updateDisable(it)
        }
    }

    private suspend fun updateEmptyWallpaper(ids: List<Int>) {
        if (ids.isEmpty()) return

        val dao = database.dyWallpapersDao()
        ids.forEach {
            dao.updateDisable(it)
        }
    }

    private fun updateEmptyIconPack(ids: List<Int>) {

    }

    // Entries with a false "status" are stored with count -1.
    private suspend fun insertMaster(
        categoriesArr: JSONArray,
        tagsArr: JSONArray,
        colorsArr: JSONArray,
        tagType: TagType
    ) {
        if (categoriesArr.length() > 0) {
            val dao = database.dyCategoriesDao()
            for (i in 0 until categoriesArr.length()) {
                val obj = categoriesArr.optJSONObject(i)
                // optInt yields 0 when "id" is absent or not numeric, so such entries all share id
                // 0.
                val id = obj.optInt("id")
                val name = obj.optString("name")
                val createdAt = obj.toTime()
                val updatedAt = obj.toCreatedTime()
                val image = obj.optString("imagePath")
                // A missing "status" counts as true, so the entry keeps its "count". {"status":
                // false, "count": 12} stores -1.
                val status = obj.optBoolean("status", true)
                val count = if (status) obj.optInt("count") else -1
                val entity = DyCategoryEntity(
                    category = tagType,
                    name = name,
                    imagePath = image,
                    categoryId = id,
                    createdAt = createdAt,
                    updatedAt = updatedAt,
                    count = count
                )
                // Upsert lets a repeated fetch overwrite the stored row for the same id instead of
                // adding a duplicate.
                dao.upsert(entity)
            }
        }
        if (tagsArr.length() > 0) {
            val dao = database.dyTagsDao()
            for (i in 0 until tagsArr.length()) {
                val obj = tagsArr.optJSONObject(i)
                val id = obj.optInt("id")
                val name = obj.optString("name")
                val createdAt = obj.toTime()
                val updatedAt = obj.toCreatedTime()
                val status = obj.optBoolean("status", true)
                val count = if (status) obj.optInt("count") else -1
                val entity = DyTagsEntity(
                    tagId = id,
                    name = name,
                    createdAt = createdAt,
                    updatedAt = updatedAt,
                    category = tagType,
                    count = count
                )
                dao.upsert(entity)
            }
        }
        if (colorsArr.length() > 0) {
            val dao = database.dyColorsDao()
            for (i in 0 until colorsArr.length()) {
                val obj = colorsArr.optJSONObject(i)
                val id = obj.optInt("id")
                val name = obj.optString("name")
                val createdAt = obj.toTime()
                val hex = obj.optString("hexCode")
                val status = obj.optBoolean("status", true)
                val count = if (status) obj.optInt("count") else -1
                val entity = DyColorsEntity(
                    category = tagType,
                    name = name,
                    createdAt = createdAt,
                    colorId = id,
                    hexCode = hex,
                    count = count
                )
                dao.upsert(entity)
            }
        }
    }

    private suspend fun insertThemes(
        context: Context,
        themes: List<DyThemeEntity>
    ): List<DyThemeEntity> {
        val dao = database.dyThemesDao()
        themes.forEach {
            dao.upsert(it)
            // The download and like flags come from local preferences and are set on each entity
            // after its upsert, so the returned list carries them.
            it.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)
            it.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, it.id)
        }
        return themes
    }

    private suspend fun insertWallpapers(
        context: Context,
        wallpapers: List<DyWallpaperEntity>
    ): List<DyWallpaperEntity> {
        val dao = database.dyWallpapersDao()
        wallpapers.forEach {
            dao.upsert(it)
            it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, it.uuid)
            it.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
        }
        // Every wallpaper is upserted, but only those with status 1 are returned. For example,
        // statuses [1, 0, 1] store three rows and return two.
        return wallpapers.toMutableList().filter { it.status == 1 }.toList()
    }

    /**
     * Logs nothing unless print is true, so default calls are silent.
     */
    fun logMessage(message: String, print: Boolean = false) {
        if (print) {
            Log.d(LOG_TAG, message)
        }
    }

    /**
     * Only clears the initializing flag; the database reference stays assigned.
     */
    fun dispose() {
        initializing = false
    }
}
