package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.parseTimeToMs
import com.welrovan.smart.android.beta.dytheme.utils.toDyTheme
import org.json.JSONObject

object DyApiService {


    private var apiService: IDyApiService? = null
    private lateinit var database: DyThemesDatabase


    //----------------------------------Theme List---------------------------------
    // Loads the top themes, stores the update timestamps and saves each theme to the local database.
    suspend fun getTopThemes(context: Context, retryCount: Int): List<DyThemeEntity> {

        if (!context.isNetworkAvailable()) {
            return emptyList()
        }

        // Every recursive path raises the count by at least one, so this limit always ends the
        // recursion.
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            return emptyList()
        }

        if (apiService == null) {
            if (init(context) != InitResult.SUCCESS) {
                return emptyList()
            }
            // A successful init uses up one attempt before the first request is made.
            return getTopThemes(context, retryCount + 1)
        }

        try {
            val response = getTopItems(context, "Theme")

            if (response == null) {
                return emptyList()
            }

            if(response.code()==403){
                // A 403 adds two to the count, so it gets at most one retry: from 0 the next call
                // runs at 2, and a second 403 reaches 4 and stops.
                return getTopThemes(context,retryCount + 2)
            }

            if (!response.isSuccessful) {
                if (response.code() == 401) {
                    // retry again
                    if (!resetClient(context)) {
                        return emptyList()
                    }
                    // A 401 gets a retry only if the client could be rebuilt; otherwise the list
                    // is empty.
                    return getTopThemes(context,retryCount + 1)
                }

                logMessage(
                    "code:${response.code()}=> Response: ${response.errorBody()?.string()}"
                )
                return emptyList()
            }

            val items = mutableListOf<DyThemeEntity>()

            // A missing body parses as an empty object, which gives an empty list.
            val jsonString: String = response.body()?.string() ?: "{}"

            val itemsData = JSONObject(jsonString)
            itemsData.optJSONArray("items")?.let { array ->
                for (i in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped.
                    array.optJSONObject(i)?.let { item ->
                        items.add(item.toDyTheme(0))
                    }
                }
            }

            itemsData.optJSONObject("lastUpdateData")?.let { lastUpdate ->
                val lastTagUpdateMs = parseTimeToMs(lastUpdate.optString("lastTagUpdate"))
                val lastUpdateMs = parseTimeToMs(lastUpdate.optString("lastUpdate"))
                val lastColorUpdateMs = parseTimeToMs(lastUpdate.optString("lastColorUpdate"))
                val lastCategoryUpdateMs = parseTimeToMs(lastUpdate.optString("lastCategoryUpdate"))

                context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).edit().apply {
                    putLong("lastTagUpdate_Theme", lastTagUpdateMs).putLong("lastUpdate_Theme", lastUpdateMs)
                        .putLong("lastColorUpdate_Theme", lastColorUpdateMs)
                        .putLong("lastCategoryUpdate_Theme", lastCategoryUpdateMs).apply()
                    apply()
                }
            }

            // save to db and loop
            if (items.isEmpty()) return items

            database.dyThemesDao().apply {
                for (item in items) {
                    upsert(item)
                    // The downloaded and liked flags are set after upsert, so upsert gets the
                    // entity as toDyTheme built it.
                    item.downloaded =
                        DyLocalPrefRepository.isDownloadedTheme(context, item.packageName)
                    item.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, item.id)
                }
            }

            return items

        } catch (e: Exception) {
            // Parse, network and database errors all end in an empty list.
            logMessage("Error while loading themes: ${e.message}")
        }

        return emptyList()

    }

}
