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
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

object ApiService {
    /**
     * This must be set before a successful response is handled. Otherwise the access throws, and
     * the catch below turns that into an empty list.
     */
    lateinit var database: DyThemesDatabase
    private var apiService: IApiService? = null


    suspend fun getTopWallpaper(context: Context, retryCount: Int = 0): List<DyWallpaperEntity> {
        if (!isNetworkAvailable(context)) return emptyList()

        // Every recursive call raises retryCount, so the chain stops after at most two extra
        // attempts.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return emptyList()
        }

        // Creating the client uses up one attempt before the request is retried.
        if (apiService == null) {
            if (init(context) != InitResult.SUCCESS) return emptyList()
            return getTopWallpaper(context, retryCount + 1)
        }

        try {
            val response = getTopItems(context, "Wallpaper")
                ?: return emptyList()

            when {
                response.code() == 403 -> {
                    // Skipping two attempts makes the next call stop at the retry limit
                    return getTopWallpaper(context, retryCount + 2)
                }

                response.isSuccessful -> {
                    val list = mutableListOf<DyWallpaperEntity>()
                    // A missing body is treated as an empty object, which gives no items and no
                    // timestamps.
                    val bodyStr = response.body()?.string() ?: "{}"
                    val jsonObject = JSONObject(bodyStr)
                    val jsonArray = jsonObject.optJSONArray("items")
                    if (jsonArray != null) {
                        for (i in 0 until jsonArray.length()) {
                            jsonArray.optJSONObject(i)?.let { json ->
                                list.add(json.toDyWallpaper(0))
                            }
                        }
                    }

                    jsonObject.optJSONObject("lastUpdateData")?.let {
                        val tagUpdate = it.optString("lastTagUpdate").parseTimeToMs()
                        val lastUpdate = it.optString("lastUpdate").parseTimeToMs()
                        val lastColorUpdate = it.optString("lastColorUpdate").parseTimeToMs()
                        val lastCategoryUpdate =
                            it.optString("lastCategoryUpdate").parseTimeToMs()

                        val preference =
                            context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
                        val edit = preference.edit()
                        edit.putLong("lastTagUpdate_Wallpaper", tagUpdate)
                            .putLong("lastUpdate_Wallpaper", lastUpdate)
                            .putLong("lastColorUpdate_Wallpaper", lastColorUpdate)
                            .putLong("lastCategoryUpdate_Wallpaper", lastCategoryUpdate)
                            .apply()
                        edit.apply()
                    }
                    val repository = database.dyWallpapersDao()
                    list.forEach {
                        repository.upsert(it)
                        it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, it.uuid)
                        it.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
                    }

                    // All items are upserted, but only those with status 1 are returned.
                    return list.toMutableList().filter { it.status == 1 }.toList()
                }

                // The client is rebuilt once per attempt, and this retry counts toward the limit.
                response.code() == 401 -> {
                    if (resetClient(context)) {
                        return getTopWallpaper(context, retryCount + 1)
                    } else {
                        return emptyList()
                    }
                }

                else -> {
                    logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                    return emptyList()
                }
            }
        } catch (e: Exception) {
            // Parse and network failures fall through to the empty-list return below.
            logMessage("Error while loading top wallpapers: ${e.message}")
        }

        return emptyList()
    }

    private suspend fun getTopItems(
        context: Context,
        tag: String
    ): Response<ResponseBody>? {
        if (!isNetworkAvailable(context)) return null

        val remoteConfig = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
        var code = remoteConfig.getString("countryCode", "")
        // The country code is loaded once and cached. Without it no request is sent.
        if (code.isNullOrEmpty()) {
            code = loadCountry(remoteConfig.edit())
        }

        if (code.isNullOrEmpty()) return null

        // The city falls back to an empty string when ip_data or its city entry is absent.
        val city = remoteConfig.getString("ip_data", null)?.let {
            JSONObject(it).optJSONObject("city")?.getName() ?: ""
        } ?: ""

        // Icon requests are never sent. Returning null makes the caller return an empty list.
        if (tag == "Icon") {
            return null
        }

        println("l3=>${city.toBase64()}")
        println("l5=>${code.toBase64()}")
        // This returns null while the client is not initialised.
        return apiService?.getTopItems(city.toBase64(), code.toBase64())
    }
}
