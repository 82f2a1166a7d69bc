package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.QueryType
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.toDyWallpaper
import org.json.JSONArray

object DyApiService {
    private lateinit var database: DyThemesDatabase
    private var apiService: IDyApiService? = null

    /**
     * Use to get multiple wallpapers with category-id, color-id or tag-id
     */
    suspend fun getWallpapersByTypeId(
        context: Context,
        queryType: QueryType,
        queryId: Int,
        retryCount: Int = 0
    ): List<DyWallpaperEntity> {
        var wallpaperEntities: List<DyWallpaperEntity> = emptyList()
        if (!context.isNetworkAvailable()) {
            return wallpaperEntities
        }
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            return wallpaperEntities
        }
        if (apiService == null) {
            val result = init(context)
            // A successful init counts as one attempt, so the request runs at most twice more; a
            // failed init falls through and returns an empty list.
            if (result == InitResult.SUCCESS) return getWallpapersByTypeId(
                context,
                queryType,
                queryId,
                retryCount + 1
            )
        } else {
            try {
                val res = when (queryType) {
                    QueryType.CATEGORY -> apiService!!.getWallpapersByCategoryId(queryId)
                    QueryType.COLOR -> apiService!!.getWallpapersByColorId(queryId)
                    else -> apiService!!.getWallpapersByTagId(queryId)
                }
                // 403 skips ahead by two retry attempts
                if (res.code() == 403) {
                    // From zero, a first 403 retries at 2 and a second reaches 4, which stops with
                    // an empty list.
                    return getWallpapersByTypeId(
                        context,
                        queryType,
                        queryId,
                        retryCount + 2
                    )
                }
                if (res.isSuccessful) {
                    val list: ArrayList<DyWallpaperEntity> = ArrayList()
                    // A missing body parses as an empty array, so the stored count becomes 0.
                    val jsonString = res.body()?.string() ?: "[]"
                    val jsonArray = JSONArray(jsonString)
                    for (i in 0 until jsonArray.length()) {
                        val json = jsonArray.optJSONObject(i)
                        // Elements that are not JSON objects are skipped and not counted.
                        if (json != null) {
                            list.add(json.toDyWallpaper(0))
                        }
                    }

                    // The stored count includes entries whose status is not 1, even though those
                    // are filtered out of the result.
                    when (queryType) {
                        QueryType.CATEGORY ->
                            database.dyCategoriesDao()
                                .updateCategoryCount(queryId, list.size, TagType.Wallpaper)

                        QueryType.COLOR ->
                            database.dyColorsDao()
                                .updateCount(queryId, list.size, TagType.Wallpaper)

                        else ->
                            database.dyTagsDao()
                                .updateCount(queryId, list.size, TagType.Wallpaper)
                    }

                    // Liked and downloaded flags come from local preferences, never from the
                    // server JSON.
                    list.forEach {
                        database.dyWallpapersDao().upsert(it)
                        it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(
                            context, it.uuid
                        )
                        it.liked =
                            DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
                    }
                    wallpaperEntities = list.filter { it.status == 1 }
                } else {
                    logMessage("code:" + res.code() + "=> Response: " + res.errorBody()?.string())
                }

            } catch (err: Exception) {
                logMessage("Error while loading themes: ${err.message}")
            }
        }
        return wallpaperEntities
    }
}
