package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import android.os.SystemClock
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

object ApiService {
    private const val PREFS_NAME = "dyThemeApp"
    private const val STORAGE_URL_THEME = "storage_url_Theme"
    private var apiService: IApiService? = null
    private lateinit var database: DyThemesDatabase
    private var initializing = false

    // Syncs theme tags, categories and colors from the server into the local database.
    // Returns null on success, otherwise an error message.
    suspend fun loadThemeMaster(context: Context, retryCount: Int = 0): String? {
        if (!context.isNetworkAvailable()) {
            val message = "Theme Master=> No Internet connection"
            return message
        }
        // The cap is checked after the network test, so an offline device gets the no-connection
        // message even after retries. Successful init and a 401 reset each add 1, so one init plus
        // one reset reaches the cap of 2.
        if (retryCount >= 2) {
            val message = "Theme Master=> Retry attempts exceeded, Please try again"
            logMessage(message)
            return message
        }
        // This waits once and never rechecks the flag, so a slow init can still leave apiService
        // null and start a second init below.
        if (initializing) {
            delay(2000)
        }
        if (apiService == null) {
            val result = init(context)
            return if (result == InitResult.SUCCESS) {
                loadThemeMaster(context, retryCount + 1)
            } else {
                "Error initializing"
            }
        } else {
            try {
                // With no rows of the Theme type, each timestamp falls back to 0L before it is
                // converted for the request.
                val latestTagUpdateTime: Long =
                    database.dyTagsDao().getLatestTimeTags(TagType.Theme) ?: 0L
                val latestColorUpdateTime =
                    database.dyColorsDao().getLatestTimeColors(TagType.Theme) ?: 0L
                val latestCategoryUpdateTime: Long =
                    database.dyCategoriesDao().getLatestTimeCategory(TagType.Theme) ?: 0L
                val jsonString = JSONObject().apply {
                    put("tagLastUpdate",latestTagUpdateTime.convertMillisToISO8601())
                    put("categoryLastUpdate",latestCategoryUpdateTime.convertMillisToISO8601())
                    put("colorLastUpdate",latestColorUpdateTime.convertMillisToISO8601())

                }.toString().trimIndent()
                val requestBody = RequestBody.create("application/json".toMediaTypeOrNull()!!, jsonString)
                val startTime = SystemClock.elapsedRealtime()
                // The request runs on the IO dispatcher. elapsedRealtime is monotonic, so the
                // measured time is unaffected by wall-clock changes.
                val response = withContext(Dispatchers.IO) {apiService!!.init(requestBody)}
                val totalTime = (SystemClock.elapsedRealtime() - startTime)

                logMessage("Code ${response.code()}⏱️ loadThemeMaster: Total Time = ${totalTime}ms, RetryCount = $retryCount")
                if (response.code() == 403) {
                    // A 403 adds 2, so the next call returns the retry-exceeded message without
                    // sending another request.
                    return loadThemeMaster(context, retryCount + 2)
                } else if (response.isSuccessful) {
                    // A null body becomes "{}", so all three arrays are empty and nothing is
                    // saved, but the call still counts as success.
                    val resp = response.body()?.string() ?: "{}"
                    val jsonObject = JSONObject(resp)
                    val ja: JSONArray = jsonObject.optJSONArray("tags") ?: JSONArray()
                    val jc: JSONArray = jsonObject.optJSONArray("categories") ?: JSONArray()
                    val jcl: JSONArray = jsonObject.optJSONArray("colors") ?: JSONArray()
                    val storageUrl =
                        jsonObject.optString("storage_server_url").toValidBaseFileUrl()
                    logMessage("Theme:storageUrl: $storageUrl" + "  ,c: ${jc.length()}, c:${jcl.length()} , t:${ja.length()}" + " ")
                    // Listed theme IDs are disabled one at a time before any categories, tags or
                    // colors are saved.
                    val disableIds: JSONArray? = jsonObject.optJSONArray("inactiveThemeIds")
                    if (disableIds != null) {
                        val ds = disableIds.toIntList()
                        if (ds.isNotEmpty()) {
                            val themesDao = database.dyThemesDao()
                            for (themeId in ds) {
                                themesDao.updateDisable(themeId)
                            }
                        }
                    }

                    // The storage URL is written even when it is absent, because optString yields
                    // "" here. commit() writes synchronously, so the value is stored before the
                    // rows.
                    val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    editor.putString(STORAGE_URL_THEME, storageUrl)
                    editor.commit()
                    //Save Categories
                    val typeTag = TagType.Theme
                    if (jc.length() > 0) {
                        val categoriesDao = database.dyCategoriesDao()
                        for (i in 0 until jc.length()) {
                            val jsonC: JSONObject = jc.optJSONObject(i)
                            // optInt gives 0 for a missing or non-numeric id, so such entries all
                            // upsert into the row with id 0.
                            val id = jsonC.optInt("id")
                            val name = jsonC.optString("name")
                            val imagePath = jsonC.optString("imagePath")
                            val time = jsonC.toTime()
                            val createdTime = jsonC.toCreatedTime()
                            // A missing status counts as true. When status is false, count is
                            // stored as -1 in place of the server's count. Tags and colors follow
                            // the same rule.
                            val count = if(jsonC.optBoolean("status",true)){
                                jsonC.optInt("count")
                            }else -1
                            val categoriesEntity = DyCategoryEntity(
                                id = id, name = name, imagePath = imagePath,
                                time = time, createdTime = createdTime,
                                type = typeTag, count = count
                            )
                            categoriesDao.upsert(categoriesEntity)
                        }
                    }
                    //Save Tags
                    if (ja.length() > 0) {
                        val tagsDao = database.dyTagsDao()
                        for (i in 0 until ja.length()) {
                            val jo: JSONObject = ja.optJSONObject(i)
                            val id = jo.optInt("id")
                            val name = jo.optString("name")
                            val time = jo.toTime()
                            val createdTime = jo.toCreatedTime()
                            val enable = if(jo.optBoolean("status",true)){
                                jo.optInt("count")
                            }else  -1
                            val dyTagsEntity = DyTagsEntity(
                                id = id, name = name,
                                time = time, createdTime = createdTime,
                                type = typeTag, count = enable
                            )
                            tagsDao.upsert(dyTagsEntity)
                        }
                    }
                    //Save Colors
                    if (jcl.length() > 0) {
                        val colorsDao = database.dyColorsDao()
                        for (i in 0 until jcl.length()) {
                            val jsonColors: JSONObject = jcl.optJSONObject(i)
                            val id = jsonColors.optInt("id")
                            val name = jsonColors.optString("name")
                            val time = jsonColors.toTime()
                            val hexCOde = jsonColors.optString("hexCode")
                            val enable = if(jsonColors.optBoolean("status",true)){
                                jsonColors.optInt("count")
                            }else -1
                            val dyColorsEntity = DyColorsEntity(
                                id = id,
                                name = name,
                                hexCode = hexCOde,
                                time = time,
                                type = typeTag,
                                count = enable
                            )
                            colorsDao.upsert(dyColorsEntity)
                        }
                    }

                } else {
                    val responseCode = response.code()
                    val errorBody = response.errorBody()?.string()
                    logMessage("code:$responseCode=> Response: $errorBody")
                    // A 401 retries only if resetClient succeeds. Otherwise it falls through to
                    // the generic error.
                    if (response.code() == 401) {
                        if (resetClient(context)) {
                            return loadThemeMaster(
                                context, retryCount + 1
                            )
                        }
                    }
                    return  "code:=> Unknown error occurred"
                }
                // null is the success result. Every failure path returns a message string.
                return null
            } catch (e: Exception) {
                logMessage("Error while Themes: loadThemeMaster ${e.message}")
                return e.message ?: "code:=> Unknown error occurred"
            }
        }

    }
}
