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
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

// Holds the shared API and database handles and the coroutine that loads wallpaper pages,
// retries failed requests and saves the results.
object DyApiService {

    private var apiService: IDyApiService ? = null // Only initialized when needed
    private lateinit var database : DyThemesDatabase

    /**
     * onFinish gets (items, pageSize, totalItems, error); every failure path reports an empty list
     * with 10 and 1.
     */
    suspend fun getWallpapers(context : Context, page: Int, lastLocalTime: Long, onFinish: suspend (List<DyWallpaperEntity>, Int, Int, String?) -> Unit , retryCount: Int = 0) {
        if (!isNetworkAvailable(context)) {
            onFinish(emptyList(), 10, 1, "Wallpapers=> No Internet connection")
            return
        }

        // Each retry path raises retryCount, so recursion stops once the count reaches 3.
        if (retryCount >= 3) {
            logMessage(message = "Retry attempts exceeded, Please try again")
            onFinish(emptyList(), 10, 1, "Wallpapers=> Retry attempts exceeded, Please try again")
            return
        }

        // Initialize only when required
        if (apiService == null) {
            val initResult = init(context)
            if (initResult != InitResult.SUCCESS) {
                // An init failure returns without calling onFinish.
                return
            }
            // The first call after init counts as one attempt.
            getWallpapers(context, page, lastLocalTime, onFinish, retryCount+1)
            return
        }

        try {
            val date = convertMillisToISO8601(lastLocalTime)
            logMessage("Wallpaper date:$date", print = true)
            val filesResponse : Response<ResponseBody> = apiService!!.getRecentWallpapers(page,date)

            if(filesResponse.code() == 403) {
                // A 403 costs two attempts: starting from 0, a second 403 reaches 4 and stops.
                getWallpapers(context, page, lastLocalTime, onFinish, retryCount+2)
                return
            }

            if (!filesResponse.isSuccessful) {
                val code = filesResponse.code()
                val errorResponse : String? = filesResponse.errorBody()?.string()
                logMessage(message = "code:${code}=> Response: ${errorResponse}")
                if (filesResponse.code() == 401) {
                    // If the client cannot be reset, execution falls through to the generic error
                    // at the end.
                    val regionUpdate =  resetClient(context)
                    if(regionUpdate){
                        getWallpapers(context, page, lastLocalTime, onFinish, retryCount+1)
                        return
                    }
                }
            } else {
                val wallpapersList = mutableListOf<DyWallpaperEntity>()

                // A missing body becomes "{}", so getJSONArray throws and the catch reports the
                // error.
                val body = filesResponse.body()?.string() ?: run {"{}"}
                val json = JSONObject(body)

                val totalItems : Int = json.optInt("total")
                val currentPage : Int = json.optInt("page")
                val pageSize : Int = json.optInt("pageSize")

                val wallpapers: JSONArray = json.getJSONArray("wallpapers")
                val totalPages : Int = Math.ceil(totalItems.toDouble() / pageSize.toDouble()).toInt()

                logMessage(message = "wallpapers: $page code:${filesResponse.code()}=> Response: ${wallpapers.length()}")

                for (i in 0 until wallpapers.length()) {
                    // Entries that are not JSON objects come back as null and are skipped.
                    val item : JSONObject? = wallpapers.optJSONObject(i)
                    item?.let {
                        wallpapersList.add(it.toDyWallpaper(1))
                    }
                }

                val dao = database.dyWallpapersDao()

                for (dyWallpaper : DyWallpaperEntity in wallpapersList){
                    // The row is stored before the downloaded and liked flags are set, so those
                    // flags live only on the returned objects.
                    dao.upsert(dyWallpaper)
                    val downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, dyWallpaper.uuid)
                    dyWallpaper.downloaded = downloaded
                    val liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, dyWallpaper.id)
                    dyWallpaper.liked = liked
                }

                // Every item is stored, but only those with status 1 are returned.
                onFinish(wallpapersList.toMutableList().filter { i -> i.status == 1 }.toList(), pageSize , totalItems, null)
                return
            }

        } catch (e: Exception) {
            logMessage(message = "Error while loading wallpapers: ${e.message}")
            onFinish(emptyList(), 10, 1, e.message ?: "code:=> Unknown error occurred")
            return
        }

        // Reached for non-success codes that were not retried.
        onFinish(emptyList(), 10, 1, "code:=> Unknown error occurred")
    }

}
