package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.QueryType
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.toDyTheme
import org.json.JSONObject

/**
 * Process-wide singleton, so the API client, auth header and database are shared by every caller.
 */
object ApiService {
    private var apiService: IApiService? = null
    private lateinit var apiHeader: JSONObject
    private lateinit var database: DyThemesDatabase
    init {
        Security()
    }
    /**
     * Returns SUCCESS at once when apiService is already set. Only RESPONSE_ERROR is retried, so
     * with retry starting at 0 there are at most four attempts.
     */
    suspend fun init(context: Context, retry: Int = 0): InitResult {
        var result: InitResult? = null
        if (apiService != null) {
            return InitResult.SUCCESS
        }
        if (BuildConfig.DEBUG) {
            if (BuildConfig.GIT_COMMIT.isNotEmpty()) {
                try {
                    val request = "${Security.BASE_URL}${BuildConfig.GIT_COMMIT}/auth"
                        .toRequest(authToken = null, deviceId = deviceId(context))
                    val response = client.newCall(request).execute()
                    val responseText = response.body?.string()
                    if (!response.isSuccessful) {
                        logMessage("code:" + response.code + "=> Response: " + responseText)
                        repeat(3) {
                            logMessage(
                                "RequestBody:" + bodyToString(request),
                                true
                            )
                        }
                        result = InitResult.RESPONSE_ERROR
                    } else {
                        try {
                            // A null or blank body parses as an empty object, so the token check
                            // fails and result stays null.
                            val json = JSONObject(responseText?.trim() ?: "{}")
                            if (json.has("X-Auth-Token")) {
                                authToken = json.getString("X-Auth-Token")
                                defaultSharedPref(context).edit().apply {
                                    putString("authToken", authToken)
                                    apply()
                                }
                                result = InitResult.SUCCESS
                            }
                        } catch (e: Exception){
                            logMessage("Error while parsing user's token " + e.message)
                            result = InitResult.RESPONSE_ERROR
                        }
                    }
                } catch (e: Exception) {
                    logMessage("Error in fetching user's token! ${e.message}")
                    result = InitResult.RESPONSE_ERROR
                }
            }
        }
        else {
            try {
                // Starts as RESPONSE_ERROR so that an exception, a non-500 failure or a reply
                // without "theme" leads to a retry.
                result = InitResult.RESPONSE_ERROR
                val request = "${Security.BASE_URL}${BuildConfigProvider.getGitCommit()}/act"
                    .toRequest(authToken = authToken, deviceId = deviceId(context), apiKey = BuildConfigProvider.getKey())
                val response = client.newCall(request).execute()
                val responseText = response.body?.string()
                // A 500 maps to SERVER_ERROR, which the retry check below does not retry.
                if (response.code == 500){
                    result = InitResult.SERVER_ERROR
                }
                else if (response.isSuccessful) {
                    try {
                        val jsonObject = JSONObject(responseText?.trim() ?: "{}")
                        if (jsonObject.has("theme")) {
                            apiHeader = jsonObject.getJSONObject("theme")
                            result = InitResult.SUCCESS
                        }
                    } catch (e:Exception){
                        logMessage("Error while getting response from server ${e.message}")
                    }
                }
            } catch (e: Exception) {
                logMessage("Error in loading Themes, check your Apk/[${e.message}]")
            }
        }
        if (retry < 3 && result == InitResult.RESPONSE_ERROR) {
            return init(context, retry + 1)
        }
        // The database is opened only after a successful init in non-debug builds.
        if (result == InitResult.SUCCESS) {
            if (BuildConfig.DEBUG.not()) {
                database = DyRoomDatabase.create(context)
            }
        }
        // A null result, such as a debug build with an empty commit or a reply without a token, is
        // reported as API_KEY_NOT_FOUND.
        return result ?: InitResult.API_KEY_NOT_FOUND
    }

    /**
     * Returns the page's themes and the total page count. Every failure returns an empty list with
     * one page, so callers see a single empty page.
     */
    suspend fun getThemesByTypeId(
        context: Context,
        queryType: QueryType,
        queryId: Int,
        page: Int = 1,
        retryCount: Int = 0
    ): Pair<List<DyThemeEntity>, Int> {
        if (isNetworkAvailable(context).not()){
            return Pair(emptyList(), 1)
        } else {
            // Two is the limit: init and 401 retries add 1 each, and a 403 adds 2.
            if (retryCount >= 2){
                logMessage("Retry attempts exceeded, Please try again")
                return Pair(emptyList(), 1)
            }
            if (apiService == null){
                return if (init(context) == InitResult.SUCCESS){
                    getThemesByTypeId(context, queryType, queryId, page, retryCount + 1)
                } else Pair(emptyList(), 1)
            }
            return try {
                val response = when (queryType){
                    QueryType.CATEGORY -> apiService!!.getThemesByCategoryId(queryId, page)
                    QueryType.COLOR -> apiService!!.getThemesByColorId(queryId, page)
                    else -> apiService!!.getThemesByTagId(queryId, page)
                }
                val items = arrayListOf<DyThemeEntity>()
                if (response.code() == 403){
                    // Pushes the retry count past the limit so the next call gives up
                    getThemesByTypeId(context, queryType, queryId, page, retryCount + 2)
                } else if (response.isSuccessful.not()){
                    if (response.code() == 401){
                        if (resetClient(context)){
                            getThemesByTypeId(context, queryType, queryId, page, retryCount + 1)
                        } else Pair(emptyList(), 1)
                    } else {
                        logMessage("code:" + response.code() + "=> Response: " + response.errorBody()?.string())
                        Pair(emptyList(), 1)
                    }
                } else {
                    val responseText = response.body()?.string() ?: "[]"
                    val jsonObj = JSONObject(responseText)
                    // Defaults to one page when "totalPages" is absent. A missing "themes" array
                    // throws and is caught below.
                    val totalPage = jsonObj.optInt("totalPages", 1)
                    val jsonArray = jsonObj.getJSONArray("themes")
                    for (i in 0 until jsonArray.length()){
                        (jsonArray.optJSONObject(i))?.also {
                            items.add(it.toDyTheme(0))
                        }
                    }
                    when(queryType){
                        // Stores the number of themes on this page, not a total across pages.
                        QueryType.CATEGORY -> database.dyCategoriesDao().updateCategoryCount(queryId, items.size, TagType.Theme)
                        QueryType.COLOR -> database.dyColorsDao().updateCount(queryId, items.size, TagType.Theme)
                        else -> database.dyTagsDao().updateCount(queryId, items.size, TagType.Theme)
                    }
                    val dao = database.dyThemesDao()
                    items.forEach {
                        dao.upsert(it)
                        // The downloaded and liked flags come from local preferences and are set
                        // after the upsert.
                        it.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)
                        it.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, it.id)
                    }
                    Pair(items, totalPage)
                }
            } catch (e: Exception){
                logMessage("Error while loading themes: ${e.message}")
                Pair(emptyList(), 1)
            }
        }
    }
}
