package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.utils.toCreatedTime
import com.welrovan.smart.android.beta.dytheme.utils.toIntList
import com.welrovan.smart.android.beta.dytheme.utils.toTime
import com.welrovan.smart.android.beta.dytheme.utils.toValidBaseFileUrl
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

object DyApiService {

    private var apiService: IDyApiService? = null
    private lateinit var database: DyThemesDatabase
    private var initializing: Boolean = false

    // Loads the icon pack master data and stores its categories, tags and colors.
    // Returns null on success, otherwise an error message.
    suspend fun loadIconPackMaster(context: Context, retryCount: Int = 0): String? {
        if (!isNetworkAvailable(context)) {
            return "IconPack Master=> No Internet connection"
        }
        // Every recursive retry raises retryCount, so this caps the chain. A 403 adds 2: from 0 it
        // goes to 2, leaves one more try, and a second 403 reaches 4 and stops here.
        if (retryCount >= 3) {
            logMessage("IconPacks Master=> Retry attempts exceeded, Please try again").also {
                return "IconPacks Master=> Retry attempts exceeded, Please try again"
            }
        }
        // Waits once for an init already in progress. The flag is not checked again after the
        // delay.
        if (initializing) {
            delay(2000L)
        }
        // A successful init still counts as an attempt, because the call repeats with retryCount +
        // 1.
        if (apiService == null) {
            if (init(context) != InitResult.SUCCESS) {
                return "Error initializing"
            }
            return loadIconPackMaster(context, retryCount + 1)
        }
        try {
            val response = apiService!!.getIconPackMaster()
            if (response.code() == 403) {
                return loadIconPackMaster(context, retryCount + 2)
            }
            if (!response.isSuccessful) {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                // Only a 401 with a successful resetClient is retried. Any other failure returns
                // the generic message.
                if (response.code() == 401) {
                    if (resetClient(context)) {
                        return loadIconPackMaster(context, retryCount + 1)
                    }
                }
                return "code:=> Unknown error occurred"
            }
            // A missing body parses as an empty object, so every list below is empty and nothing
            // is upserted.
            val responseBody = response.body()?.string() ?: "{}"

            val json = JSONObject(responseBody)

            // Missing arrays are treated as empty rather than failing the parse.
            val tagsJson = json.optJSONArray("tags") ?: JSONArray()
            val categoriesJson = json.optJSONArray("categories") ?: JSONArray()
            val colorsJson = json.optJSONArray("colors") ?: JSONArray()
            val storageUrl = json.optString("storage_server_url").toValidBaseFileUrl()
            json.optJSONArray("inactiveIconsIds")?.toIntList()

            // commit() writes synchronously, so the storage URL is saved before any rows are
            // upserted.
            val sharedPreferences = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString("storage_url_IconPack", storageUrl)
            editor.commit()

            // Every category, tag and color from this response is stored with the IconPack tag
            // type.
            val tagType = TagType.IconPack

            // Ids, names and counts read the first key and fall back to the alternate one when the
            // first is 0 or empty. For example, categoryId 0 with id 7 gives catId 7.
            val categoriesList = buildList {
                for (i in 0 until categoriesJson.length()) {
                    val themeObject = categoriesJson.optJSONObject(i)
                    // Entries without a status are kept. Only an explicit false skips them.
                    val status = themeObject.optBoolean("status", true)
                    if (status) {
                        add(
                            DyCategoryEntity(
                                catId = themeObject.optInt("categoryId").takeIf { it != 0 } ?: themeObject.optInt("id"),
                                name = themeObject.optString("categoryName").takeIf { it.isNotEmpty() } ?: themeObject.optString("name"),
                                imagePath = themeObject.optString("imagePath"),
                                weight = themeObject.toTime(),
                                createdAt = themeObject.toCreatedTime(),
                                count = themeObject.optInt("iconsCount").takeIf { it != 0 } ?: themeObject.optInt("count"),
                                tagType = tagType
                            )
                        )
                    }
                }
            }
            // Rows are upserted one by one. If one fails, the earlier rows stay stored and the
            // exception message is returned.
            if (categoriesList.isNotEmpty()) {
                val categoryDao = database.dyCategoriesDao()
                categoriesList.forEach {
                    categoryDao.upsert(it)
                }
            }


            val tagsList = buildList {
                for (i in 0 until tagsJson.length()) {
                    val tagObject = tagsJson.optJSONObject(i)
                    val status = tagObject.optBoolean("status", true)
                    if (status) {
                        add(
                            DyTagsEntity(
                                tagId = tagObject.optInt("tagId").takeIf { it != 0 } ?: tagObject.optInt("id"),
                                name = tagObject.optString("tagName").takeIf { it.isNotEmpty() } ?: tagObject.optString("name"),
                                weight = tagObject.toTime(),
                                createdAt = tagObject.toCreatedTime(),
                                count = tagObject.optInt("iconsCount").takeIf { it != 0 } ?: tagObject.optInt("count"),
                                tagType = tagType
                            )
                        )
                    }
                }
            }
            if (tagsList.isNotEmpty()) {
                val tagsDao = database.dyTagsDao()
                tagsList.forEach {
                    tagsDao.upsert(it)
                }
            }

            val colorsList = buildList {
                for (i in 0 until colorsJson.length()) {
                    val colorObject = colorsJson.optJSONObject(i)
                    val status = colorObject.optBoolean("status", true)
                    if (status) {
                        add(
                            DyColorsEntity(
                                colorId = colorObject.optInt("colorId").takeIf { it != 0 } ?: colorObject.optInt("id"),
                                name = colorObject.optString("colorName").takeIf { it.isNotEmpty() } ?: colorObject.optString("name"),
                                hexCode = colorObject.optString("hexCode"),
                                weight = colorObject.toTime(),
                                count = colorObject.optInt("iconsCount").takeIf { it != 0 } ?: colorObject.optInt("count"),
                                tagType = tagType
                            )
                        )
                    }
                }
            }
            if (colorsList.isNotEmpty()) {
                val colorsDao = database.dyColorsDao()
                colorsList.forEach {
                    colorsDao.upsert(it)
                }
            }
        } catch (e: Exception) {
            logMessage("Error while loading icon packs: ${e.message}")
            return e.message ?: "code:=> Unknown error occurred"
        }
        return null
    }

    private suspend fun updateEmptyThemes(ids: List<Int>){
        // An empty list returns before the database is touched.
        if (ids.isEmpty()) return
        val dao = database.dyThemesDao()
        ids.forEach { id ->
            dao.updateDisable(id)
        }
    }
}
