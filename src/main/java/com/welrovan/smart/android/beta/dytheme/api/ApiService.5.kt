package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import androidx.core.content.edit
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.parseTimeToMs
import com.welrovan.smart.android.beta.dytheme.utils.toDyTheme
import org.json.JSONObject

object ApiService {
    private var apiService: IApiService? = null
    private lateinit var database: DyThemesDatabase

    suspend fun getTopThemes(
        context: Context,
        retryCount: Int = 0
    ): List<DyThemeEntity> {
        val items = arrayListOf<DyThemeEntity>()
        if(!context.isNetworkAvailable()) {
            return emptyList()
        }
        // Each recursive call raises retryCount, so this caps the attempts. For example, init at 0
        // runs the fetch at 1, and a 401 there moves to 2 and stops here.
        if(retryCount >= 2) {
            ApiService.logMessage("Retry attempts exceeded, Please try again")
            return emptyList()
        }
        // A first call with no client runs init and then retries. That init uses up one of the two
        // attempts.
        apiService ?: run {
            when(init(context)) {
                InitResult.SUCCESS -> return getTopThemes(context, retryCount+1)
                else -> return emptyList()
            }
        }
        try {
            val response = getTopItems(context, "Theme")
            response ?: return emptyList()
            // A 403 jumps past the retry limit, so the next call gives up at once
            if(response.code() == 403){
                return getTopThemes(context, retryCount+2)
            }
            if (!response.isSuccessful) {
                if(response.code() == 401) {
                    if(resetClient(context)) {
                        return getTopThemes(context, retryCount+1)
                    }
                    return emptyList()
                }
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                return emptyList()
            }
            val topResponse = response.body()?.string()
            // A missing body parses as an empty object, giving no items and no timestamp update.
            val json = JSONObject(topResponse ?: "{}")
            val jsonArray = json.optJSONArray("items")
            if (jsonArray != null) {
                for (i in 0 until jsonArray.length()) {
                    // Entries that are not JSON objects are skipped instead of failing the whole
                    // list.
                    val themeItem = jsonArray.optJSONObject(i) ?: continue
                    items.add(themeItem.toDyTheme(0))
                }
            }
            val lastUpdate = json.optJSONObject("lastUpdateData")
            lastUpdate?.let {
                val lastTagUpdate = it.optString("lastTagUpdate").parseTimeToMs()
                val lastUpdate = it.optString("lastUpdate").parseTimeToMs()
                val lastColorUpdate = it.optString("lastColorUpdate").parseTimeToMs()
                val lastCategoryUpdate = it.optString("lastCategoryUpdate").parseTimeToMs()
                val sharedPrefs = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
                sharedPrefs.edit {
                    // The "_Theme" suffix matches the "Theme" kind requested above.
                    putLong("lastTagUpdate_Theme", lastTagUpdate)
                        .putLong("lastUpdate_Theme", lastUpdate)
                        .putLong("lastColorUpdate_Theme", lastColorUpdate)
                        .putLong("lastCategoryUpdate_Theme", lastCategoryUpdate)
                        .apply()
                }
            }
            if (items.isNotEmpty()) {
                database.dyThemesDao().apply {
                    items.forEach {
                        upsert(it)
                        // These local flags are set after upsert, so they go on the returned items
                        // rather than into the upsert call.
                        it.downloaded = DyLocalPrefRepository.isDownloadedTheme(
                            context,
                            it.packageName
                        )
                        it.liked =
                            DyLocalPrefRepository.isLiked(context, TagType.Theme, it.id)
                    }
                }
            }
            return items
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
        }
        return emptyList()
    }
}
