package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import android.util.Log
import com.welrovan.smart.android.beta.BuildConfig
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.toDyWallpaper
import org.json.JSONObject

object ApiService {

    private const val TAG = "ApiService"

    private var apiService: IApiService? = null

    private lateinit var database: DyThemesDatabase

    suspend fun init(context: Context, retryCount: Int = 0): InitResult {
        logMessage("isInitialized : ${IRetrofitClient.isInitialized}", true)

        return try {
            apiService = IRetrofitClient.instance
            database = DyThemesDatabase.getInstance(context)
            InitResult.SUCCESS
        } catch (e: Exception) {
            e.printStackTrace()
            InitResult.INITIALIZATION_FAILED
        }
    }

    fun logMessage(message: String, force: Boolean = false) {
        // Release builds log only forced messages.
        if (!BuildConfig.DEBUG && !force) return
        val TAG = "ApiService"
        Log.d(TAG, "$message")
    }

    suspend fun searchWallpaperQuery(
        context: Context,
        query: String,
        page: Int,
        retryCount: Int
    ): Pair<List<DyWallpaperEntity>, Int> {
        if (!context.isNetworkAvailable()) {
            return Pair(emptyList(), 1)
        }

        // Two attempts at most: a lazy init uses one, so only one search follows it. Every failure
        // path returns an empty list with one page.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }

        // Initializes on first use. A failed init gives up at once instead of retrying.
        if (apiService == null) {
            if (init(context) != InitResult.SUCCESS) return Pair(emptyList(), 1)
            return searchWallpaperQuery(context, query, page, retryCount + 1)
        }

        try {
            val response = apiService!!.searchWallpaper(query, page)
            if (response.code() == 403) {
                // Retried with the count pushed to the limit, so no further request is made
                return searchWallpaperQuery(
                    context,
                    query,
                    page,
                    retryCount = retryCount + 2
                )

            } else if (response.isSuccessful) {
                val resultList = java.util.ArrayList<DyWallpaperEntity>()
                val responseString = response.body()?.string() ?: "{}"
                val obj = JSONObject(responseString)

                // A response without "totalPages" is treated as a single page.
                val totalPages = obj.optInt("totalPages", 1)

                // Throws when "wallpapers" is missing, including for an empty body read as "{}".
                // The catch below then returns an empty result.
                val resArray = obj.getJSONArray("wallpapers")
                for (i in 0 until resArray.length()) {
                    // Entries that are not objects are skipped, not failed.
                    val dyWallpaperObj = resArray.optJSONObject(i) ?: continue
                    resultList.add(dyWallpaperObj.toDyWallpaper(0))
                }

                // Rows are upserted before the local downloaded and liked flags are set, so the
                // stored copy keeps its earlier values. Rows whose status is not 1 are still
                // stored but left out of the returned list.
                val dao = database.dyWallpapersDao()
                resultList.forEach {
                    dao.upsert(it)
                    it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, it.uuid)
                    it.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
                }

                /**
                 * return Result
                 */
                return Pair(resultList.toMutableList().filter { it.status == 1 }.toList(), totalPages)

            } else {
                val statusCode = response.code()
                val errorBodyString = response.errorBody()?.string()

                logMessage("code:$statusCode=> Response: $errorBodyString")
                return Pair(emptyList(), 1)
            }
        } catch (e: Exception) {
            val error = "Error while loading themes: ${e.message}"
            logMessage(error)
        }
        return Pair(emptyList(), 1)
    }
}
