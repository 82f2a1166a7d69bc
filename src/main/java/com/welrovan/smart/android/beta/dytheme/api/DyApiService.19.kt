package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.beta.dytheme.utils.toCreatedTime
import com.welrovan.smart.android.beta.dytheme.utils.toIntList
import com.welrovan.smart.android.beta.dytheme.utils.toTime
import com.welrovan.smart.android.beta.dytheme.utils.toValidBaseFileUrl
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

object DyApiService {
    private lateinit var database: DyThemesDatabase
    private var apiService: IDyApiService? = null
    private var initializing = false


    /**
     * Loads the theme master data: checks the network and the retry count, initialises the
     * service when needed, fetches either the full master data or only what changed since the
     * latest stored times, disables inactive themes and stores the returned tags, categories
     * and colours locally. Returns null on success, otherwise an error message.
     */
    suspend fun loadThemeMaster(context: Context, firstTime: Boolean, retryCount: Int): String? {
        // The network check comes before the retry cap, so an offline call uses up no attempt and
        // simply returns the message.
        if (!isNetworkAvailable(context)) {
            return "Theme Master=> No Internet connection"
        }
        // Recursive calls share this cap. Init success and a 401 reset each add one, and a 403
        // adds two. Starting from 0, a 403 allows one more attempt; starting from 1 or higher, it
        // ends the run here.
        if (retryCount >= 3) {
            logMessage("Theme Master=> Retry attempts exceeded, Please try again")
            return "Theme Master=> Retry attempts exceeded, Please try again"
        }

        // This waits once and does not check the flag again. If initialisation is still running
        // after 2 seconds, apiService may still be null and init is called again.
        if (initializing) {
            delay(2000)
        }
        if (apiService == null) {
            val result = init(context)
            // A successful init uses up one attempt, because the retry runs with retryCount + 1.
            return if (result == InitResult.SUCCESS) {
                loadThemeMaster(context, firstTime, retryCount + 1)
            } else "Error initializing"
        }

        try {
            val response = if (firstTime) {
                apiService!!.getThemesMaster()
            } else {
                // Fetch latest times
                val latestTimeTags: Long =
                    database.dyTagsDao().getLatestTimeTags(TagType.Theme) ?: 0L
                val latestTimeColors: Long =
                    database.dyColorsDao().getLatestTimeColors(TagType.Theme) ?: 0L
                val latestTimeCategory: Long =
                    database.dyCategoriesDao().getLatestTimeCategory(TagType.Theme) ?: 0L
                val jsonBody = JSONObject().apply {
                    put("tagLastUpdate", latestTimeTags.convertMillisToISO8601())
                    put("categoryLastUpdate", latestTimeCategory.convertMillisToISO8601())
                    put("colorLastUpdate", latestTimeColors.convertMillisToISO8601())
                }.toString().trimIndent()
                // Prepare request body
                val requestBody =
                    RequestBody.create("application/json".toMediaTypeOrNull()!!, jsonBody)
                apiService!!.getThemesMasterUpdated(requestBody)
            }
            // A 403 is handled before the isSuccessful check, so it never reaches the 401 reset
            // path.
            if (response.code() == 403) {
                return loadThemeMaster(context, firstTime, retryCount + 2)
            }
            if (!response.isSuccessful) {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                if (response.code() == 401) {
                    // The client is reset and the call retried only on a 401 where resetClient
                    // reports success. Any other failure returns the generic message.
                    if (resetClient(context)) {
                        return loadThemeMaster(context, firstTime, retryCount + 1)
                    }
                }
                return "code:=> Unknown error occurred"
            }

            // A missing body is parsed as an empty object. Every array is then empty, nothing is
            // upserted, and null (success) is still returned.
            val responseBodyNew = response.body()?.string() ?: "{}"
            val responseJson = JSONObject(responseBodyNew)

            // Extract Arrays
            val tagsArray = responseJson.optJSONArray("tags") ?: JSONArray()
            val categoriesArray = responseJson.optJSONArray("categories") ?: JSONArray()
            val colorsArray = responseJson.optJSONArray("colors") ?: JSONArray()
            val storageUrl: String = responseJson.optString("storage_server_url").toValidBaseFileUrl()

            logMessage(
                "Theme:storageUrl: $storageUrl  " +
                        ",c: ${categoriesArray.length()}" +
                        ", c:${colorsArray.length()} " +
                        ", t:${tagsArray.length()} "
            )
            // Inactive themes are disabled before any new tags, categories or colours are stored.
            val inActiveIds = responseJson.optJSONArray("inactiveThemeIds")?.toIntList()
            if (inActiveIds?.isNotEmpty() == true) {
                val themesDYDao = database.dyThemesDao()
                inActiveIds.forEach {
                    themesDYDao.updateDisable(it)
                }
            }

            val editor = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).edit()
            editor.putString("storage_url_Theme", storageUrl)
            // commit() writes synchronously, so the storage URL is saved before this method
            // returns.
            editor.commit()

            val type = TagType.Theme
            val categories = mutableListOf<DyCategoryEntity>()
            for (i in 0 until categoriesArray.length()) {
                val categoryJson = categoriesArray.optJSONObject(i)
                // Only an explicit "status": false skips an entry; a missing status counts as
                // active.
                if (!categoryJson.optBoolean("status", true)) continue
                categories.add(
                    DyCategoryEntity(
                        categoryId = categoryJson.optInt("categoryId").takeIf { it != 0 } ?: categoryJson.optInt("id"),
                        categoryName = categoryJson.optString("categoryName").takeIf { it.isNotEmpty() } ?: categoryJson.optString("name"),
                        count = categoryJson.optInt("themeCount").takeIf { it != 0 } ?: categoryJson.optInt("count"),
                        createdTime = categoryJson.toTime(),
                        time = categoryJson.toCreatedTime(),
                        imagePath = categoryJson.optString("imagePath"),
                        type = type
                    )
                )
            }
            // Rows are upserted one at a time, so an entry that is already stored is overwritten
            // rather than duplicated.
            if (categories.isNotEmpty()) {
                val categoryDYDao = database.dyCategoriesDao()
                categories.forEach { categoryItem ->
                    categoryDYDao.upsert(categoryItem)
                }
            }


            val tags = mutableListOf<DyTagsEntity>()
            for (i in 0 until tagsArray.length()) {
                val tagJson = tagsArray.optJSONObject(i)
                if (!tagJson.optBoolean("status", true)) continue
                tags.add(
                    DyTagsEntity(
                        tagId = tagJson.optInt("tagId").takeIf { it != 0 } ?: tagJson.optInt("id"),
                        tagName = tagJson.optString("tagName").takeIf { it.isNotEmpty() } ?: tagJson.optString("name"),
                        count = tagJson.optInt("themeCount").takeIf { it != 0 } ?: tagJson.optInt("count"),
                        createdTime = tagJson.toTime(),
                        time = tagJson.toCreatedTime(),
                        type = type
                    )
                )
            }
            if (tags.isNotEmpty()) {
                val tagDYDao = database.dyTagsDao()
                tags.forEach { item ->
                    tagDYDao.upsert(item)
                }
            }

            val colors = mutableListOf<DyColorsEntity>()
            for (i in 0 until colorsArray.length()) {
                val colorJson = colorsArray.optJSONObject(i)
                if (!colorJson.optBoolean("status", true)) continue
                colors.add(
                    DyColorsEntity(
                        colorsId = colorJson.optInt("colorId").takeIf { it != 0 } ?: colorJson.optInt("id"),
                        colorName = colorJson.optString("colorName").takeIf { it.isNotEmpty() } ?: colorJson.optString("name"),
                        count = colorJson.optInt("themeCount").takeIf { it != 0 } ?: colorJson.optInt("count"),
                        createdTime = colorJson.toTime(),
                        hexCode = colorJson.optString("hexCode"),
                        type = type
                    )
                )
            }
            if (colors.isNotEmpty()) {
                val colorsDYDao = database.dyColorsDao()
                colors.forEach { item ->
                    colorsDYDao.upsert(item)
                }
            }
            // Null means success; callers treat any non-null string as an error message.
            return null
        } catch (e: Exception) {
            // Exceptions are not retried. The exception message is returned, or the generic
            // message when it has none.
            logMessage("Error while Themes: loadThemeMaster ${e.message}")
            return if (e.message == null) {
                "code:=> Unknown error occurred"
            } else e.message.toString()
        }
    }

}
