package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.parseTimeToMs
import com.welrovan.smart.android.beta.dytheme.utils.toDyWallpaper
import org.json.JSONObject

object DyApiService {

    private var apiService: IDyApiService? = null
    private lateinit var database: DyThemesDatabase

    /**
     * Loads the top wallpapers from the API, stores them and marks their download and like state.
     */
    suspend fun getTopWallpaper(context: Context, retryCount: Int = 0): List<DyWallpaperEntity> {
        // Offline is checked before the retry limit, so no network always returns an empty list,
        // whatever the count.
        if (!isNetworkAvailable(context)) return listOf()
        // Retries share one budget capped at 3. A 403 costs 2 and a 401 or a first init costs 1,
        // so from 0 a 403 is retried once, while 401s allow up to three requests.
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            return listOf()
        }

        if (apiService == null)
            // After a successful init the call repeats with apiService set, so it goes on to the
            // request.
            return when (init(context)) {
                InitResult.SUCCESS -> getTopWallpaper(
                    context,
                    retryCount + 1
                )

                else -> listOf()
            }

        try {
            val response = getTopItems(context, "Wallpaper") ?: return listOf()
            if (response.code() == 403) return getTopWallpaper(context, retryCount + 2)
            if (!response.isSuccessful) {
                if (response.code() == 401) {
                    return if (resetClient(context)) getTopWallpaper(
                        context,
                        retryCount + 1
                    )
                    else listOf()
                }
                logMessage("code:" + response.code() + "=> Response: " + response.errorBody()?.string())
                return listOf()
            }

            val data = mutableListOf<DyWallpaperEntity>()
            // A missing body parses as an empty object, so no items are read and an empty list is
            // returned.
            val json = JSONObject(response.body()?.string() ?: "{}")
            val dt = json.optJSONArray("items")
            if (dt != null) {
                for (i in 0 until dt.length()) {
                    val item = dt.optJSONObject(i)
                    if (item != null) data.add(item.toDyWallpaper(0))
                }
            }

            val lastUpdateData = json.optJSONObject("lastUpdateData")
            if (lastUpdateData != null) {
                val lastTagUpdate = lastUpdateData.optString("lastTagUpdate").parseTimeToMs()
                val lastUpdate = lastUpdateData.optString("lastUpdate").parseTimeToMs()
                val lastColorUpdate = lastUpdateData.optString("lastColorUpdate").parseTimeToMs()
                val lastCategoryUpdate = lastUpdateData.optString("lastCategoryUpdate").parseTimeToMs()
                val editor = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).edit()
                // Keys carry the "_Wallpaper" suffix to match the "Wallpaper" request type.
                editor.putLong("lastTagUpdate_Wallpaper", lastTagUpdate)
                    .putLong("lastUpdate_Wallpaper", lastUpdate)
                    .putLong("lastColorUpdate_Wallpaper", lastColorUpdate)
                    .putLong("lastCategoryUpdate_Wallpaper", lastCategoryUpdate).apply()
                editor.apply()
            }

            val dao = database.dyWallpapersDao()
            // Download and like state are set after the upsert, from local preferences rather than
            // the API item.
            data.forEach {
                dao.upsert(it)
                it.downloaded =
                    DyLocalPrefRepository.isDownloadedWallpaper(context, it.uuid)
                it.liked =
                    DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
            }
            // Every item is upserted, but only items with status 1 are returned.
            return data.filter { wp ->
                wp.status == 1
            }
        } catch (e: Exception) {
            // Any failure while requesting or parsing is logged and gives an empty list.
            logMessage("Error while loading top wallpapers: ${e.message}")
        }

        return listOf()
    }

}
