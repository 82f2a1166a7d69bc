package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.parseTimeToMs
import com.welrovan.smart.android.beta.dytheme.utils.toDyTheme
import com.welrovan.smart.android.beta.dytheme.utils.toDyWallpaper
import org.json.JSONObject

/**
 * Holds the API client, created on demand by getTopAll, and the database used to store fetched
 * items. database must be assigned before a successful fetch. Otherwise the lateinit access throws
 * inside getTopAll's try and the call returns the failure result.
 */
object ApiService {
    var apiService: IApiService? = null
    lateinit var database: DyThemesDatabase

    /**
     * Returns (themes, wallpapers, success). On any failure both lists are empty and the flag is
     * false. retryCount starts the attempt budget, and a value of 2 or more stops immediately.
     */
    suspend fun getTopAll(context: Context, retryCount: Int): Triple<List<DyThemeEntity>, List<DyWallpaperEntity>, Boolean> {
        // Without network no request or retry is made.
        if (!context.isNetworkAvailable()) {
            return Triple(emptyList(), emptyList(), false)
        }

        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return Triple(emptyList(), emptyList(), false)
        }

        // Creating the client consumes one attempt, so at most one more call follows.
        if (apiService == null) {
            val dbResult = init(context)
            if (dbResult != InitResult.SUCCESS) {
                return Triple(emptyList(), emptyList(), false)
            }
            return getTopAll(context, retryCount + 1)
        }

        try {
            val prefs = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
            var countryCode = prefs.getString("countryCode", "")
            if (countryCode.isNullOrEmpty()) {
                countryCode = loadCountry(prefs.edit())
            }
            // A country code still null after loadCountry costs an attempt and retries.
            val l5 = countryCode ?: return getTopAll(context, retryCount + 1)

            // City name from the cached IP lookup, empty when unknown
            var l3 = ""
            prefs.getString("ip_data", null)?.let {
                l3 = JSONObject(it).optJSONObject("city")?.getName() ?: ""
            }

            println("l3=>${l3.toBase64()}")
            println("l5=>${l5.toBase64()}")
            val api = apiService!!
            val response = api.getTopItems(l3.toBase64(), l5.toBase64())

            // Adding 2 puts the next call at the retry limit, so a 403 ends without another
            // request.
            if (response.code() == 403) {
                return getTopAll(context, retryCount + 2)
            } else if (response.isSuccessful) {
                // A missing body parses as an empty object, giving empty lists but a true flag.
                val body = response.body()?.string() ?: "{}"
                val json = JSONObject(body)

                val themeList = ArrayList<DyThemeEntity>()
                val wallpaperList = ArrayList<DyWallpaperEntity>()

                if (json.has("themes")) {
                    val theme = json.getJSONObject("themes")
                    theme.optJSONArray("theme")?.let { array ->
                        for (index in 0 until array.length()) {
                            // Entries that are not JSON objects are skipped.
                            val theme = array.optJSONObject(index) ?: continue
                            themeList.add(theme.toDyTheme(0))
                        }
                    }

                    // Theme timestamps go under _Theme keys and wallpaper timestamps under
                    // _Wallpaper keys in the same preferences file.
                    theme.optJSONObject("lastUpdateData")?.let {
                        val lastTagUpdate = it.optString("lastTagUpdate").parseTimeToMs()
                        val lastUpdate = it.optString("lastUpdate").parseTimeToMs()
                        val lastColorUpdate = it.optString("lastColorUpdate").parseTimeToMs()
                        val lastCategoryUpdate = it.optString("lastCategoryUpdate").parseTimeToMs()

                        context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
                            .edit()
                            .putLong("lastTagUpdate_Theme", lastTagUpdate)
                            .putLong("lastUpdate_Theme", lastUpdate)
                            .putLong("lastColorUpdate_Theme", lastColorUpdate)
                            .putLong("lastCategoryUpdate_Theme", lastCategoryUpdate)
                            .apply {
                                this.apply()
                            }
                    }
                }

                if (json.has("wallpapers")) {
                    val wallpapers = json.getJSONObject("wallpapers")
                    wallpapers.optJSONArray("wallpaper")?.let { array ->
                        for (index in 0 until array.length()) {
                            val theme = array.optJSONObject(index) ?: continue
                            wallpaperList.add(theme.toDyWallpaper(0))
                        }
                    }

                    wallpapers.optJSONObject("lastUpdateData")?.let {
                        val lastTagUpdate = it.optString("lastTagUpdate").parseTimeToMs()
                        val lastUpdate = it.optString("lastUpdate").parseTimeToMs()
                        val lastColorUpdate = it.optString("lastColorUpdate").parseTimeToMs()
                        val lastCategoryUpdate = it.optString("lastCategoryUpdate").parseTimeToMs()

                        context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
                            .edit()
                            .putLong("lastTagUpdate_Wallpaper", lastTagUpdate)
                            .putLong("lastUpdate_Wallpaper", lastUpdate)
                            .putLong("lastColorUpdate_Wallpaper", lastColorUpdate)
                            .putLong("lastCategoryUpdate_Wallpaper", lastCategoryUpdate)
                            .apply()
                    }
                }

                val themes = if (themeList.isNotEmpty()) {
                    val dao = database.dyThemesDao()
                    themeList.forEach { theme ->
                        dao.upsert(theme)
                        // Set after the upsert, so downloaded and liked come from local
                        // preferences, not the response.
                        theme.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
                        theme.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, theme.id)
                    }
                    themeList
                } else emptyList()

                val wallpapers = if (wallpaperList.isNotEmpty()) {
                    val dao = database.dyWallpapersDao()
                    wallpaperList.forEach { wallpaper ->
                        dao.upsert(wallpaper)
                        wallpaper.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, wallpaper.uuid)
                        wallpaper.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, wallpaper.id)
                    }
                    // Every wallpaper is stored, but only those with status 1 are returned. Themes
                    // are returned unfiltered.
                    wallpaperList.filter { it.status == 1 }
                } else emptyList()

                return Triple(themes, wallpapers, true)
            } else if (response.code() == 401) {
                // A 401 triggers a client reset and one retry, which counts against the limit.
                return if (resetClient(context)) {
                    getTopAll(context, retryCount + 1)
                } else Triple(emptyList(), emptyList(), false)
            }

            // Any other status is logged and falls through to the failure result.
            logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
        }
        return Triple(emptyList(), emptyList(), false)
    }

}
