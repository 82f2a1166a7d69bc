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

//noinspection StaticFieldLeak
object DyApiService {
    private var apiService: IDyApiService? = null
    private lateinit var database: DyThemesDatabase

    suspend fun loadTheme(
        context: Context,
        id: String,
        source: String,
        onFinish: suspend (String?) -> Unit,
        retryCount: Int = 0
    ): DyThemeEntity? {
        if (!context.isNetworkAvailable()) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }

        // Retry budget: an init or a 401 adds one attempt and a 403 adds two, so the chain always
        // ends. For example, two 403s go 0 → 2 → 4 and stop here.
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }

        // With no client yet, init runs and the whole call restarts, using up one attempt.
        val service = apiService ?: run {
            val initResult = init(context = context)
            return when (initResult) {
                InitResult.SUCCESS -> loadTheme(
                    context = context,
                    id = id,
                    source = source,
                    onFinish = onFinish,
                    retryCount = retryCount + 1
                )

                else -> null
            }
        }
        try {
            val response = service.getTheme(id)
            // A 403 retries at once, before the success check, so its body is never logged.
            when (response.code()) {
                // Forbidden: retry, consuming two attempts
                403 -> return loadTheme(context, id, source, onFinish, retryCount + 2)
            }
            if (response.isSuccessful) {
                // A null body is parsed as an empty JSON object instead of failing.
                val responseJson = response.body()?.string() ?: "{}"
                logMessage("id: $id  code:${response.code()}=> Response: $responseJson", true)
                val dyThemeEntity = JSONObject(responseJson).toDyTheme(0)
                // The returned entity gets its downloaded and liked flags from the local prefs,
                // not from the response.
                database.dyThemesDao().let { dao ->
                    listOf(dyThemeEntity).forEach {
                        dao.upsert(it)
                        val isInstalled: Boolean =
                            DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)
                        it.downloaded = isInstalled
                        it.liked =
                            DyLocalPrefRepository.isLiked(context, TagType.Theme, it.id)
                    }
                }
                onFinish(null)
                return dyThemeEntity
            } else {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                // Unauthorized: refresh the client and retry
                if (response.code() == 401) {
                    return if (resetClient(context)) {
                        loadTheme(
                            context = context,
                            id = id,
                            source = source,
                            onFinish = onFinish,
                            retryCount = retryCount + 1
                        )
                    } else null
                }
            }
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
            onFinish(e.message ?: "code:=> Unknown error occurred")
            return null
        }
        // Reached for any failed response other than 401 or 403.
        onFinish("code:=> Unknown error occurred")
        return null
    }
}
