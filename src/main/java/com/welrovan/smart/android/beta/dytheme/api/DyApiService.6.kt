package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyIconPackEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.toIconPack
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response

object DyApiService {
    private var apiService: IDyApiService? = null
    lateinit var database: DyThemesDatabase


    suspend fun getTopIconPacks(context: Context, retryCount: Int): List<DyIconPackEntity> {
        if (!context.isNetworkAvailable()) return emptyList()

        // Retry budget: init and 401 cost one attempt, 403 costs two. Starting from 0, a repeated
        // 403 gives two attempts (0, then 2) and stops at 4.
        if (retryCount >= 3) {
            return emptyList()
        }

        // The service is created lazily here, and the creation uses up one attempt.
        if (apiService == null) {

            val data = init(context)
            return if (data == InitResult.SUCCESS) {
                getTopIconPacks(context, retryCount + 1)
            } else {
                emptyList()
            }
        }
        try {
            val response =
                getTopItems(context, "Icon") ?: return emptyList()
            if (response.code() == 403) {
                // A 403 retries with the same client and is not rebuilt like a 401.
                return getTopIconPacks(context, retryCount + 2)
            }
            if (response.isSuccessful) {
                val iconPackList = mutableListOf<DyIconPackEntity>()
                // A null body is parsed as an empty array, so an empty list is inserted and
                // returned.
                val json = JSONArray(response.body()?.string() ?: "[]")
                val length = json.length()
                for (i in 0 until length) {
                    val element = json.optJSONObject(i)
                    // Entries that are not JSON objects are skipped.
                    element?.let {
                        iconPackList.add(it.toIconPack())
                    }
                }
                database.dyIconPacksDao().insertIconPacks(iconPackList)
                // downloaded and liked are set after the insert call, from local preferences.
                iconPackList.forEach {
                    it.downloaded = DyLocalPrefRepository.isDownloadedIconPack(context, it.uuid)
                    it.liked = DyLocalPrefRepository.isLiked(context, TagType.IconPack, it.id)
                }
                return iconPackList
            } else if (response.code() == 401) {
                // Rebuild the client after an authentication failure and retry
                if (resetClient(context)) {
                    return getTopIconPacks(context, retryCount + 1)
                } else {
                    return emptyList()
                }
            } else {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                return emptyList()
            }

        } catch (e: Exception) {
            // Any failure, including malformed JSON, is reported to callers as an empty list.
            logMessage("Error while loading top icon packs: ${e.message}")
            return emptyList()
        }
    }

     private suspend fun getTopItems(context: Context, itemType: String): Response<ResponseBody>? {
        if (!context.isNetworkAvailable()) return null
        val sharedPreferences = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)

        var countryCode = sharedPreferences.getString("countryCode", "")
        if (countryCode.isNullOrEmpty()) {
            val editor = sharedPreferences.edit()
            countryCode = loadCountry(editor)
        }
        // Without a country code no request is made, and the caller returns an empty list.
        if (countryCode.isNullOrEmpty()) {

            return null
        }
        // A missing or unparsable city is sent as an empty string.
        val cityName = sharedPreferences.getString("ip_data", null)
            ?.let { JSONObject(it) }
            ?.optJSONObject("city")
            ?.getName()
            ?.trim() ?: ""

        val service = apiService ?: return null
        // Only "Icon" uses the endpoint without time; every other type goes to
        // getTopItemsWithTime.
        return if (itemType == "Icon") {
            service.getTopItems(
                itemType = itemType,
                cityName = cityName.toBase64(),
                countryName = countryCode.toBase64()
            )
        } else {
            service.getTopItemsWithTime(
                itemType = itemType,
                cityName = cityName.toBase64(),
                countryName = countryCode.toBase64()
            )
        }
    }

}
