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
import org.json.JSONObject

object ApiService {
    private var apiService: IApiService? = null
    private lateinit var database: DyThemesDatabase

    /**
     * Loads a page of themes changed since [lastLocalTime], stores them and reports
     * them through [onFinish], retrying or refreshing the client when needed.
     */
    suspend fun getThemes(
        context: Context,
        page: Int = 1,
        lastLocalTime: Long = 0,
        onFinish: suspend (List<DyThemeEntity>, Int, String?) -> Unit,
        retryCount: Int = 0
    ) {

        if (!context.isNetworkAvailable()) {
            onFinish(emptyList(), 1, "Themes=> No Internet connection")
            return
        }
        // The cap allows at most two requests per call chain. For example, building the client
        // raises the count to 1, and a 401 raises it to 2, which ends here.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish(emptyList(), 1, "Themes=> Retry attempts exceeded, Please try again")
            return
        }
        if (apiService == null) {
            // After the client is created, the nested call counts as a retry, so a 401 that
            // follows leaves no room for another attempt.
            if (init(context) == InitResult.SUCCESS)
                getThemes(context, page, lastLocalTime, onFinish, retryCount + 1)
            return
        }
        try {

            val date = convertMillisToISO8601(lastLocalTime)
            logMessage("date:$date", true)

            val response = apiService!!.getRecentThemes(page, date)
            if (response.code() == 403) {
                // Forbidden: call again with the retry limit reached so the caller gets the error
                getThemes(context, page, lastLocalTime, onFinish, retryCount + 2)
                return
            }

            if (response.isSuccessful) {
                val list = mutableListOf<DyThemeEntity>()
                val jsonString = response.body()?.string() ?: "{}"
                val jsonObject = JSONObject(jsonString)
                val total = jsonObject.optInt("total")
                val currentPage = jsonObject.optInt("page")
                val totalPages = jsonObject.optInt("totalPages")

                // A body without "themes", including the "{}" fallback, makes this throw. The
                // catch below then reports the exception message.
                val themes = jsonObject.getJSONArray("themes")

                logMessage("themes: $page code:${response.code()}=> Response: ${themes.length()}")
                for (i in 0 until themes.length()) {
                    val theme = themes.optJSONObject(i)
                    theme?.let {
                        list.add(it.toDyTheme(1))
                    }
                }

                database.dyThemesDao().let { dao ->
                    list.forEach { theme ->
                        dao.upsert(theme)
                        // These flags are set after the upsert call, from local preferences, so
                        // the list passed to onFinish carries this device's download and like
                        // state.
                        theme.downloaded =
                            DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
                        theme.liked =
                            DyLocalPrefRepository.isLiked(context, TagType.Theme, theme.id)
                    }
                }


                // The page count is 0 when "totalPages" is absent, while error paths always pass
                // 1.
                onFinish(list, totalPages, null)
                return

            } else if (response.code() == 401) {
                if (!resetClient(context)) return
                // A 401 rebuilds the client and requests the same page again, counting as one
                // retry.
                return getThemes(context, page, lastLocalTime, onFinish, retryCount + 1)
            } else {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                onFinish(emptyList(), 1, "code=> Unknown error occurred")
                return
            }
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
            onFinish(emptyList(), 1, e.message ?: " Unknown error occurred")
        }
    }


}
