package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.toDyTheme
import org.json.JSONObject

object ApiService {

    private var apiService: IApiService? = null

    private lateinit var database: DyThemesDatabase

    // Loads a theme by id, stores it locally and reports the outcome through onFinish
    // (null on success, an error message otherwise).
    suspend fun loadTheme(
        context: Context,
        id: String,
        source: String,
        onFinish: suspend (String?) -> Unit,
        retryCount: Int = 0
    ): DyThemeEntity? {

        if (!isNetworkAvailable(context)) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }

        // Two attempts at most: the first call and one retry; every retry path below raises
        // retryCount, so the recursion always ends.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }

        // The client is created on first use; after a successful init the load runs again as a
        // counted retry.
        val apiService = apiService ?: run {
            val result = init(context)
            if (result == InitResult.SUCCESS) {
                return loadTheme(context, id, source, onFinish, retryCount + 1)
            }
            return null
        }

        return try {

            val response = apiService.getTheme(id)
            if (response.code() == 403) {
                // A 403 adds 2, so the next call stops at the retry limit without sending another
                // request.
                return loadTheme(context, id, source, onFinish, retryCount + 2)
            }

            if (response.isSuccessful) {
                // A missing body is parsed as an empty JSON object.
                val str = response.body()?.string() ?: "{}"
                logMessage("id: $id  code:${response.code()}=> Response: $str",true)

                val jsonObject = JSONObject(str)

                val theme = jsonObject.toDyTheme(0)
                val list = listOf(theme)
                database.dyThemesDao().let {
                    list.forEach { theme ->

                        it.upsert(theme)
                        // These flags come from local preferences and are set after the upsert,
                        // onto the returned entity.
                        theme.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
                        theme.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, theme.id)

                    }
                }
                onFinish(null)
                return list.first()
            } else {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                // A 401 rebuilds the client and retries once.
                if (response.code() == 401) {
                    if (resetClient(context))
                        return loadTheme(context, id, source, onFinish, retryCount + 1)
                    else
                        return null
                } else {
                    onFinish("code:=> Unknown error occurred")
                    return null
                }
            }

        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
            val message = e.message
            onFinish(message ?: "code:=> Unknown error occurred")
            null
        }
    }

}
