package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.toDyWallpaper
import org.json.JSONObject

object ApiService {

    private lateinit var database: DyThemesDatabase
    var apiService: IApiService? = null


    /**
     * Returns approved wallpapers and the total page count; every failure path returns an empty
     * list with one page. Recursion is bounded by retry, which stops at 2.
     */
    suspend fun getWallpapersByAuthorName(
        context: Context, author: String, page: Int, retry: Int = 0
    ): Pair<List<DyWallpaperEntity>, Int> {
        if (!context.isNetworkAvailable()) {
            return Pair(emptyList(), 1)
        }
        if (retry >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }
        // A local copy lets the nullable property smart-cast for the rest of the call.
        val apiService = this.apiService
        if (apiService == null) {
            if (init(context) != InitResult.SUCCESS) {
                return Pair(emptyList(), 1)
            }
            return getWallpapersByAuthorName(context, author, page, retry + 1)
        }
        try {
            val response = apiService.getWallpapersByCreator(author, page)
            if (response.code() == 403) {
                // Forbidden: push the retry count past the limit so no further attempts are made
                return getWallpapersByAuthorName(context, author, page, retry + 2)
            }
            return if (response.isSuccessful) {
                val list = arrayListOf<DyWallpaperEntity>()
                val resposeBody = response.body()?.string() ?: "[]"
                val obj = JSONObject(resposeBody)
                val totalPage = obj.optInt("totalPages", 1)
                val jSONArray = obj.getJSONArray("wallpapers")
                for (index in (0..<jSONArray.length())) {
                    jSONArray.optJSONObject(index)?.let {
                        list.add(it.toDyWallpaper(0))
                    }
                }
                // Every parsed row is stored, but downloaded and liked are filled in from local
                // prefs only after the upsert.
                this.database.dyWallpapersDao().apply {
                    list.forEach { dyWallpaper ->
                        upsert(dyWallpaper)
                        dyWallpaper.downloaded =
                            DyLocalPrefRepository.isDownloadedWallpaper(context, dyWallpaper.uuid)
                        dyWallpaper.liked = DyLocalPrefRepository.isLiked(
                            context, TagType.Wallpaper, dyWallpaper.id
                        )
                    }
                }
                // Only status 1 rows reach the caller, though all rows were stored.
                val approvedList = list.filter { it.status == 1 }
                Pair(approvedList, totalPage)
            } else {
                // A 401 resets the client and tries once more at retry + 1.
                if (response.code() == 401) {
                    if (!resetClient(context)) {
                        return Pair(emptyList(), 1)
                    }
                    return getWallpapersByAuthorName(context, author, page, retry + 1)
                }
                logMessage(
                    "code:${response.code()}=> Response: ${response.errorBody()?.string()}"
                )
                return Pair(emptyList(), 1)
            }
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
        }
        return Pair(emptyList(), 1)
    }

}
