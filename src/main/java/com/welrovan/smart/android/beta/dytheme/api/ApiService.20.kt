package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import android.content.SharedPreferences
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
import kotlin.text.trimIndent
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

object ApiService {

    /**
     * Set while init runs, so a concurrent loadWallpaperMaster waits briefly before using the
     * client.
     */
    var initializing = false
    var apiService: IApiService? = null
    lateinit var database: DyThemesDatabase

    private suspend fun resetClient(context: Context): Boolean {
        // Folders and the connection holder are replaced only when a reset was requested. The
        // result reflects whether an API client is present, not whether a reset happened.
        if (connectApiCoupled.reset) {
            objectForReset.resetFoldersExceptDefault(activityContext)
            connectApiCoupled = ConnectApiCoupled(loginLiveData, connectionLiveData)
        }
        return apiService != null
    }



    suspend fun init(context: Context, counterItter: Int = 0): InitResult {
        if (!isNetworkAvailable(context)) {
            return InitResult.NO_INTERNET
        }
        // Attempts are numbered 0 to 4, so at most five tries run before giving up. Connectivity
        // is checked first, so losing the network mid-retry yields NO_INTERNET rather than
        // RETRY_EXCEEDED.
        if (counterItter > 4) {
            return InitResult.RETRY_EXCEEDED
        }
        initializing = true
        database = DyThemesDatabase.getInstance(context)
        val dyDb: DyThemesDatabase = database
        val packageName = context.packageName
        val isPremium = context.isPremium
        logMessage("LAUNCHER_NAME: $packageName  ,isPremium: $isPremium")
        // Retries wait 4 s here on top of the 14 s in the catch, so each retry is about 18 s after
        // the previous failure.
        if (counterItter > 0) {
            delay(4000)
        }
        try {
            val jwtReceivedEntity = dyDb.jwtReceivedTokenDao().getLast()
            initializing = false
            return InitResult.SUCCESS
        } catch (e: Exception) {
            logMessage("init: ${e.message}")
            reset()
            // The recursion depth is bounded by the counter check above.
            delay(14_000)
            return init(context, counterItter + 1)
        }
    }

    suspend fun loadWallpaperMaster(context: Context, retryCount: Int) :String?{
            if (!isNetworkAvailable(context)) {
                return "Wallpaper Master=> No Internet connection"
            }
            // Two attempts are allowed (0 and 1). Every recursive path below adds at least one.
            if (retryCount >= 2) {
                logMessage("Wallpaper Master=> Retry attempts exceeded, Please try again")
                return "Wallpaper Master=> Retry attempts exceeded, Please try again"
            }
        if (initializing) {
            // give a running init() time to finish
            delay(2000)
        }
        if (apiService == null) {
            if (init(context) != InitResult.SUCCESS) {
                return "Error initializing"
            }
            // A successful init still counts as an attempt, so only one more try remains after it.
            return loadWallpaperMaster(context, retryCount + 1)
        }
        try {
                // Each value is 0 when the table has no rows for this type, so the request asks
                // for everything since the earliest timestamp.
                val tags = database.dyTagsDao().getLatestTimeTags(TagType.Wallpaper) ?: 0L
                val colors = database.dyColorsDao().getLatestTimeColors(TagType.Wallpaper) ?: 0L
                val categories = database.dyCategoriesDao().getLatestTimeCategory(TagType.Wallpaper) ?: 0L
                val cid = JSONObject()
                cid.put("tagLastUpdate", convertMillisToISO8601(tags))
                cid.put("categoryLastUpdate", convertMillisToISO8601(categories))
                cid.put("colorLastUpdate", convertMillisToISO8601(colors))

                val requestBody = RequestBody.create("application/json".toMediaTypeOrNull()!!, cid.toString().trimIndent())
                val call = apiService!!.getWallpaperMasterUpdated(requestBody)


                // The result is null on success and an error text otherwise. The early returns
                // inside the lambda exit this function, not just the lambda.
                val parseError=call.let { it ->
                    if (it.code() == 403) {
                        // A 403 bumps the count by two, so the recursive call stops at the retry
                        // limit and returns its message without another request.
                        return loadWallpaperMaster(context, retryCount +2)
                    } else if (it.isSuccessful) {
                        // A missing body is parsed as an empty object, so every list below becomes
                        // empty and nothing is written.
                        val data = it.body()?.string()?:"{}"
                            val dataObj = JSONObject(data)
                            val dyTags = dataObj.optJSONArray("tags")?: JSONArray()
                            val dyCategories = dataObj.optJSONArray("categories")?: JSONArray()
                            val dyColors = dataObj.optJSONArray("colors")?: JSONArray()
                            val storageUrl = dataObj.optString("storage_server_url").toValidBaseFileUrl()
                            val deletedWallpapers: List<Int> = dataObj.optJSONArray("inactiveWallpaperIds")?.toIntList() ?: emptyList()
                            // Server-reported inactive ids are disabled locally before the new
                            // master data is stored.
                            if (deletedWallpapers.isNotEmpty()){
                                val dyWallpapersDao = database.dyWallpapersDao()
                                for (dyWallpapers in deletedWallpapers) {
                                dyWallpapersDao.updateDisable(dyWallpapers)
                                }
                            }

                            logMessage("WALL:storageUrl: $storageUrl  ,c: ${dyCategories.length()}, c:${dyColors.length()} , t:${dyTags.length()} ")

                                val save: SharedPreferences.Editor =
                                    context.getSharedPreferences("dyThemeApp", 0).edit()

                                save.putString("storage_url_Wallpaper", storageUrl)
                                // commit writes synchronously, so the URL is stored before the
                                // entities below are saved.
                                save.commit()

                                val mEntityList1 = database.dyCategoriesDao()
                                for (i in 0 until dyCategories.length()) {
                                    val categoryData = dyCategories.optJSONObject(i)

                                    // An entry whose status is false is stored with count -1. A
                                    // missing status counts as active.
                                    val entity = DyCategoryEntity(0,
                                        categoryData.optInt("id"),
                                        categoryData.optString("name"),
                                        categoryData.optString("imagePath"),
                                        categoryData.toTime(),
                                        categoryData.toCreatedTime(),
                                        TagType.Wallpaper,
                                        if (categoryData.optBoolean("status", true)) categoryData.optInt("count") else -1)

                                    // Insert
                                    mEntityList1.upsert(entity)
                                }

                                val mEntityList2 = database.dyTagsDao()
                                for (i in 0 until dyTags.length()) {
                                    val nameValue = dyTags.optJSONObject(i)

                                    val entityInserted = DyTagsEntity(
                                        0,
                                        nameValue.optInt("id"),
                                        nameValue.optString("name"),
                                        nameValue.toTime(),
                                        nameValue.toCreatedTime(),TagType.Wallpaper,
                                        if (nameValue.optBoolean("status", true)) nameValue.optInt("count") else -1)
                                    mEntityList2.upsert(entityInserted)
                                }

                                val mEntityList3 = database.dyColorsDao()
                                for (i in 0 until dyColors.length()) {
                                    val nameValue = dyColors.optJSONObject(i)

                                    val entityInserted = DyColorsEntity(
                                        0,
                                        nameValue.optInt("id"),
                                        nameValue.optString("name"),
                                        nameValue.optString("hexCode"),
                                        nameValue.toTime(), TagType.Wallpaper,
                                        if (nameValue.optBoolean("status", true)) nameValue.optInt("count") else -1
                                    )
                                    mEntityList3.upsert(entityInserted)
                                }

                        null
                    } else {
                        logMessage("code:${it.code()}=> Response: ${it.errorBody()?.string()}")
                        // On 401 the client is rebuilt only when the reset flag is set. The call
                        // is retried only if an API client exists afterwards.
                        if (it.code() == 401) {
                            val reset = resetClient(context)
                            if (reset) {
                                return loadWallpaperMaster(context, retryCount + 1)
                            }
                        }
                        "code:=> Unknown error occurred"

                    }
                }

                return parseError
        } catch (e: Exception) {
            logMessage("Error while Wallpapers:loadWallpaperMaster ${e.message}")
            // Any exception, including a JSON parse failure, is reported as its message rather
            // than thrown.
            return e.message ?:"code:$=> Unknown error occurred"
        }

    }


}
