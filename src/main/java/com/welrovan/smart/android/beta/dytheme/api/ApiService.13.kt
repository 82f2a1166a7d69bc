package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.beta.dytheme.utils.toDyWallpaper
import org.json.JSONObject

object ApiService {

    private var apiService: IApiService? = null
    private lateinit var database: DyThemesDatabase

    //Wallpapers Api ====================================================================================================

    suspend fun getWallpapers(
        context: Context,
        page: Int,
        lastLocalTime: Long,
        onFinish: suspend (wallpapers: List<DyWallpaperEntity>, statusCode: Int, message: String?) -> Unit,
        retryCount: Int = 0
    ) {
        if (!context.isNetworkAvailable) {
            onFinish(emptyList(), 1, "Wallpapers=> No Internet connection");
            return
        }

        // Only calls with retryCount 0 or 1 reach the request, so at most two requests are made
        // per load.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish(emptyList(), 1, "Wallpapers=> Retry attempts exceeded, Please try again");
            return
        }

        if (apiService == null) {
            // The call after init counts as one attempt, so init followed by a 401 reset uses up
            // both attempts.
            if (init(context) != InitResult.SUCCESS) return
            return getWallpapers(context, page, lastLocalTime, onFinish, retryCount + 1)
        }

        val ce = "code:=> Unknown error occurred"
        try {
            val wpDate = lastLocalTime.convertMillisToISO8601()
            logMessage("Wallpaper date:${wpDate}", true);
            val response = apiService!!.getRecentWallpapers(page, wpDate);
            if (response.code() == 403) {
                // Adding 2 makes the next call stop at the retry limit, so a 403 is reported as
                // retries exceeded without sending another request.
                return getWallpapers(context, page, lastLocalTime, onFinish, retryCount + 2)
            } else if (!response.isSuccessful) {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                if (response.code() == 401) {
                    // If the reset fails, control falls through to the generic error after the
                    // try.
                    if (resetClient(context)) {
                        return getWallpapers(context, page, lastLocalTime, onFinish, retryCount + 1)
                    }
                }
            } else {
                // A missing body parses as an empty object, and the getJSONArray call below then
                // throws, which the catch reports.
                val data = JSONObject(response.body()?.string() ?: "{}");

                val total = data.optInt("total");
                val curPage = data.optInt("page");
                val totalPages = data.optInt("totalPages");

                // Extract the wallpapers array from the response
                val wallpapers = data.getJSONArray("wallpapers")

                // Parse the wallpapers array into a list of DyWallpaperEntity objects
                logMessage("wallpapers: $page code:${response.code()}=> Response: ${wallpapers.length()}");

                val list = ArrayList<DyWallpaperEntity>()
                for (i in 0 until wallpapers.length()) {
                    // Entries that are not JSON objects are skipped.
                    val wpJson = wallpapers.optJSONObject(i) ?: continue
                    val wallpaper = wpJson.toDyWallpaper(1)
                    list.add(wallpaper)
                }

                val dao = database.dyWallpapersDao()
                // Every parsed wallpaper is upserted, including those that the status filter below
                // leaves out.
                list.forEach {
                    dao.upsert(it)
                    val localFile = it.uuid
                    it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(
                        context, localFile
                    )
                    it.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
                }

                val result = list.filter { it.status == 1 }
                // On success the second argument is totalPages, while every failure passes 1.
                onFinish(result, totalPages, null)
                return
            }
        } catch (e: Exception) {
            logMessage("Error while loading wallpapers: ${e.message}");
            onFinish(emptyList(), 1, e.message ?: ce);
            return
        }
        // Failed response that could not be recovered by a client reset
        onFinish(emptyList(), 1, ce);
    }

}
