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
import org.json.JSONObject

object ApiService {
    var apiService: IApiService? = null

    lateinit var database: DyThemesDatabase

    /**
     * Returns the wallpapers with the total page count. Every failure path returns an empty list
     * with a page count of 1.
     */
    suspend fun getWallpapersByTypeId(context: Context, queryType: QueryType, queryId: Int, page: Int, retryCount: Int = 0): Pair<List<DyWallpaperEntity>, Int> {
        if(!isNetworkAvailable(context)) return Pair(emptyList(), 1)
        // At most two attempts are made; a forbidden response jumps straight past this limit.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }

        if (apiService == null) {
            // Initializes lazily, and after a successful init retries once, which uses up one
            // attempt.
            val initResult = init(context)
            if (initResult == InitResult.SUCCESS) {
                return getWallpapersByTypeId(context, queryType, queryId, page, retryCount + 1)
            }
            return Pair(emptyList(), 1)
        }

        try {
            val response = when (queryType) {
                QueryType.CATEGORY -> apiService!!.getWallpapersByCategoryId(queryId, page)
                QueryType.COLOR -> apiService!!.getWallpapersByColorId(queryId, page)
                else -> apiService!!.getWallpapersByTagId(queryId, page)
            }

            // A forbidden response raises the retry count straight to the limit
            if(response.code() == 403) {
                return getWallpapersByTypeId(context, queryType, queryId, page, retryCount + 2)
            }

            if (true != response.isSuccessful) {
                logMessage("code:" + response.code() + "=> Response: " + response.errorBody()?.string())
            } else {
                val results: MutableList<DyWallpaperEntity> = ArrayList()
                // An empty body becomes "{}", so the getJSONArray call below throws and the catch
                // returns an empty result.
                val resp = JSONObject(response.body()?.string() ?: "{}")
                var totalPages = resp.optInt("totalPages", 1)
                val responseData = resp.getJSONArray("wallpapers")
                for (i in 0 until responseData.length()) {
                    val obj = responseData.optJSONObject(i)
                    if(obj != null) results.add(obj.toDyWallpaper(0))
                }

                // The stored count is this page's parsed size, taken before the status filter.
                when (queryType) {
                    QueryType.CATEGORY ->
                        database.dyCategoriesDao()
                            .updateCategoryCount(queryId, results.size, TagType.Wallpaper)

                    QueryType.COLOR ->
                        database.dyColorsDao().updateCount(queryId, results.size, TagType.Wallpaper)

                    else -> database.dyTagsDao().updateCount(queryId, results.size, TagType.Wallpaper)
                }

                database.dyWallpapersDao().run {
                    results.forEach { wallpaper ->
                        upsert(wallpaper)
                        // These flags are assigned after upsert, so they are set for the returned
                        // objects.
                        wallpaper.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, wallpaper.uuid)
                        wallpaper.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, wallpaper.id)
                    }
                }

                // Every parsed wallpaper was stored, but only those with status 1 are returned.
                return Pair(results.toMutableList().filter { it.status == 1 }.toList(), totalPages)
            }
        }catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
        }

        return Pair(emptyList(), 1)
    }
}
