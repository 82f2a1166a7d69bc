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
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Loads the wallpaper master data, syncs tags, categories and colors into the local
// database, and retries or resets the client when the server responds with an error.
object DyApiService {

    private var apiService: IDyApiService? = null
    private lateinit var database: DyThemesDatabase
    private var initializing = false

    /**
     * Returns null only after a successful response has been stored; any other outcome returns a
     * message string instead of throwing. firstTime selects the full fetch over the incremental
     * one.
     */
    suspend fun loadWallpaperMaster(context: Context, firstTime: Boolean, retryCount: Int = 0): String? {
        if (!context.isNetworkAvailable()) {
            return "Wallpaper Master=> No Internet connection"
        }
        // Shared retry budget of three. Init and 401 cost one attempt and 403 costs two, so two
        // 403s in a row (0 → 2 → 4) end the retries.
        if (retryCount >= 3) {
            logMessage("Wallpaper Master=> Retry attempts exceeded, Please try again")
            return "Wallpaper Master=> Retry attempts exceeded, Please try again"

        }
        // Waits one fixed 2 seconds and does not loop, so the apiService check below can still
        // find it null and start init.
        if (initializing) {
            delay(2000)
        }
        if (apiService == null) {
            val initResponse = init(context)
            if (initResponse != InitResult.SUCCESS) {
                return "Error initializing"
            }
            // A successful init uses up one retry before the first real request.
            return loadWallpaperMaster(context, firstTime, retryCount + 1)
        }
        try {
            val result = if (firstTime) {
                apiService!!.getWallpaperMaster()
            } else {
                // Each table with no wallpaper rows sends 0 millis as its last-update time.
                val latestTime_tags = database.dyTagsDao()
                    .getLatestTimeTags(TagType.Wallpaper) ?: 0L

                val latestTime_colors = database.dyColorsDao()
                    .getLatestTimeColors(TagType.Wallpaper) ?: 0L

                val latestTime_category = database.dyCategoriesDao()
                    .getLatestTimeCategory(TagType.Wallpaper) ?: 0L

                val payload = JSONObject()
                payload.put("tagLastUpdate", convertMillisToISO8601(latestTime_tags))
                payload.put(
                    "categoryLastUpdate",
                    convertMillisToISO8601(latestTime_category)
                )
                payload.put("colorLastUpdate", convertMillisToISO8601(latestTime_colors))
                val requestBody = payload.toString()
                    .trimIndent().toRequestBody("application/json".toMediaTypeOrNull()!!)
                apiService!!.getWallpaperMasterUpdated(requestBody)
            }
            // Checked before isSuccessful and retried at double cost.
            if (result.code() == 403) {
                return loadWallpaperMaster(context, firstTime, retryCount + 2)
            }
            if (result.isSuccessful) {
                // A missing body parses as an empty object, so every array is empty, nothing is
                // upserted, and the call still counts as success.
                val response = result.body()?.string() ?: "{}"
                val jsonObject = JSONObject(response)
                val tagsArray = jsonObject.optJSONArray("tags") ?: JSONArray()
                val categoryArray = jsonObject.optJSONArray("categories") ?: JSONArray()
                val colorsArray = jsonObject.optJSONArray("colors") ?: JSONArray()
                val storageUrl = jsonObject.optString("storage_server_url")
                    .toValidBaseFileUrl()

                // Inactive ids are only disabled locally, one update per id.
                jsonObject.optJSONArray("inactiveWallpaperIds")?.let {
                    val list = it.toIntList()
                    if (list.isNotEmpty()) {
                        val dyWallpapersDao = database.dyWallpapersDao()
                        for (wallpaperId in list) {
                            dyWallpapersDao.updateDisable(wallpaperId)
                        }
                    }
                }
                logMessage("WALL:storageUrl: $storageUrl  ,c: ${categoryArray.length()}, c:${colorsArray.length()} , t:${tagsArray.length()} ")
                val preferences = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
                val editor = preferences.edit()
                editor.putString("storage_url_Wallpaper", storageUrl)
                // commit writes synchronously, so the storage URL is saved before any rows are
                // upserted.
                editor.commit()
                val entityType = TagType.Wallpaper

                val categoryTags = mutableListOf<DyCategoryEntity>()
                for (i in 0 until categoryArray.length()) {
                    val obj = categoryArray.optJSONObject(i)
                    // Entries without "status" are kept. Entries with status false are skipped but
                    // not removed from the database.
                    if (obj.optBoolean("status", true)) {
                        // An id of 0 or a missing id falls back to "id", e.g. {"id": 7} gives 7.
                        // Names and counts fall back to "name" and "count" the same way.
                        val tagId = obj.optInt("categoryId")
                            .takeIf { it != 0 } ?: obj.optInt("id")
                        categoryTags.add(
                            DyCategoryEntity(
                                categoryId = tagId,
                                tagName = obj.optString("categoryName").takeIf { it.isNotEmpty() }
                                    ?: obj.optString("name"),
                                tagCount = obj.optInt("wallpaperCount")
                                    .takeIf { it != 0 } ?: obj.optInt("count"),
                                entityType = entityType,
                                imageName = obj.optString("imagePath"),
                                _timeMillis = obj.toTime(),
                                _createdTime = obj.toCreatedTime()
                            )
                        )
                    }
                }
                // Rows are upserted one by one, so if a later one throws, the earlier ones stay
                // stored.
                if (categoryTags.isNotEmpty()) {
                    val dyTagsCategoryDao = database.dyCategoriesDao()
                    for (categoryTag in categoryTags) {
                        dyTagsCategoryDao.upsert(categoryTag)
                    }
                }

                val tags = mutableListOf<DyTagsEntity>()
                for (i in 0 until tagsArray.length()) {
                    val obj = tagsArray.optJSONObject(i)
                    if (obj.optBoolean("status", true)) {
                        val tagId = obj.optInt("tagId")
                            .takeIf { it != 0 } ?: obj.optInt("id")
                        tags.add(
                            DyTagsEntity(
                                tagId = tagId,
                                tagName = obj.optString("tagName").takeIf { it.isNotEmpty() }
                                    ?: obj.optString("name"),
                                entityType = entityType,
                                tagCount = obj.optInt("wallpaperCount")
                                    .takeIf { it != 0 } ?: obj.optInt("count"),
                                _timeMillis = obj.toTime(),
                                _createdTime = obj.toCreatedTime()
                            )
                        )
                    }
                }
                if (tags.isNotEmpty()) {
                    val dyTagsDao = database.dyTagsDao()
                    for (tag in tags) {
                        dyTagsDao.upsert(tag)
                    }
                }

                // Colors take the same fallbacks as categories and tags, with no created time but
                // with a hex code.
                val colors = mutableListOf<DyColorsEntity>()
                for (i in 0 until colorsArray.length()) {
                    val obj = colorsArray.optJSONObject(i)
                    if (obj.optBoolean("status", true)) {
                        val colorId = obj.optInt("colorId")
                            .takeIf { it != 0 } ?: obj.optInt("id")
                        colors.add(
                            DyColorsEntity(
                                colorId = colorId,
                                tagName = obj.optString("colorName").takeIf { it.isNotEmpty() }
                                    ?: obj.optString("name"),
                                entityType = entityType,
                                tagCount = obj.optInt("wallpaperCount")
                                    .takeIf { it != 0 } ?: obj.optInt("count"),
                                _timeMillis = obj.toTime(),
                                hcode = obj.optString("hexCode")
                            )
                        )
                    }
                }
                if (colors.isNotEmpty()) {
                    val dyColorsDao = database.dyColorsDao()
                    for (color in colors) {
                        dyColorsDao.upsert(color)
                    }
                }
                return null
            }
            logMessage("code:" + result.code() + "=> Response: ${result.errorBody()?.string()}")
            // Only 401 triggers a client reset; if the reset fails, the generic message below is
            // returned.
            if (result.code() == 401) {
                if (resetClient(context)) {
                    return loadWallpaperMaster(context, firstTime, retryCount + 1)
                }
            }
            return "code:=> Unknown error occurred"
        } catch (ex: Exception) {
            logMessage("Error while Wallpapers:loadWallpaperMaster ${ex.message}")
            // Network or JSON failures become the returned message rather than propagating.
            return ex.message ?: "code:$=> Unknown error occurred"
        }
    }

}
