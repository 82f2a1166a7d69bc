package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.beta.dytheme.utils.toDyTheme
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

object DyApiService {

    private lateinit var database: DyThemesDatabase

    private var apiService: IDyApiService? = null


    suspend fun getThemes(
        context: Context,
        page: Int,
        lastLocalTime: Long,  // sent to the server as an ISO 8601 date
        onFinish: suspend (themes: List<DyThemeEntity>,pageSize:Int,total:Int, error: String?) -> Unit,
        retryCount: Int = 0
    ) {
        if (!isNetworkAvailable(context)) {
            // Failures report page size 10 and total 1 along with the error text.
            onFinish(emptyList(),10,1, "Themes=> No Internet connection")
            return
        }
        // Retries share one budget of 3: a 403 spends 2 and other retries spend 1. So from 0, two
        // 403 answers in a row stop the loop at 4.
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish(emptyList(),10,1, "Themes=> Retry attempts exceeded, Please try again")
            return
        }
        if (apiService==null) {
            val result = init(context)
            if (result == InitResult.SUCCESS)
                getThemes(context, page,lastLocalTime,onFinish, retryCount + 1)
            return
        }
        try {
            val time = convertMillisToISO8601(lastLocalTime)
            logMessage("date:${time}", true)
            val response: Response<ResponseBody> = apiService!!.getRecentThemes(page,time)

            if (response.code() == 403) {
                // A 403 retries with the same arguments but spends two retries, so it is tried
                // again at most once.
                getThemes(context, page, lastLocalTime,onFinish, retryCount + 2)
                return

            } else if (response.code() == 401) {
                // The client is rebuilt before the retry, so the next request goes through a fresh
                // client.
                val success = resetClient(context)
                if (!success)
                    return
                getThemes(context, page,lastLocalTime,onFinish, retryCount + 1)
                return

            } else if (!response.isSuccessful) {
                logMessage(
                    "code:${response.code()}=> Response: ${response.errorBody()?.string()}"
                )
            } else {
                // A missing body becomes "{}", so getJSONArray below throws and the catch reports
                // the error.
                val json = JSONObject(response.body()?.string() ?: "{}")
                val total = json.optInt("total")
                json.optInt("page")
                val pageSize = json.optInt("pageSize")
                val themes = json.getJSONArray("themes")
                logMessage(
                    "themes: $page code:${response.code()}=> Response: ${themes.length()}"
                )

                val dyThemeList = mutableListOf<DyThemeEntity>()
                for (index in 0 until themes.length()) {
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the array.
                    val themeJson = themes.optJSONObject(index) ?: continue
                    val theme = toDyTheme(themeJson, 1)
                    dyThemeList.add(theme)
                }

                val themeDao = database.dyThemesDao()
                for (theme in dyThemeList) {
                    themeDao.upsert(theme)
                    // The local flags are set after upsert, so only the returned objects carry
                    // them.
                    theme.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
                    theme.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, theme.id)
                }
                onFinish(dyThemeList,pageSize,total,null)
                return
            }

        } catch (err: Exception) {
            logMessage("Error while loading themes: ${err.message}")
            onFinish(emptyList(), 10, 1, err.message ?: " Unknown error occurred")
            return
        }
        // Reached only when the server answered with an unhandled error code
        onFinish(emptyList(), 10,1,"code=> Unknown error occurred")
    }

}
