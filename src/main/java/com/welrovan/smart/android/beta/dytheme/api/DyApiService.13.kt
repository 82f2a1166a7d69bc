package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.toDyWallpaper
import org.json.JSONObject

object DyApiService {
    private var apiService: IDyApiService? = null
    private lateinit var database: DyThemesDatabase

    // Fetches a wallpaper, stores it, and retries or reports failures through onFinish.
    suspend fun loadWallpaper(
        context: Context,
        id: String,
        source: String,
        onFinish: suspend (String?) -> Unit,
        retryCount: Int
    ): DyWallpaperEntity? {

        // Checked before the retry cap, so a lost connection is reported at once and uses no
        // attempt.
        if (!isNetworkAvailable(context)) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }

        // Attempts are counted from the caller's value; a 403 adds two, so from 0 a second 403 in
        // a row ends the retries.
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }

        // A successful init counts as one attempt; a failed init returns null without calling
        // onFinish.
        if (apiService == null) {
            val initResult = init(context)
            if (initResult == InitResult.SUCCESS) {
                return loadWallpaper(context, id, source, onFinish, retryCount + 1)
            } else {
                return null
            }
        }

        try {
            val response = apiService!!.getWallpaper(id)
            if (response.code() == 403) {
                return loadWallpaper(context, id, source, onFinish, retryCount + 2)
            } else {
                if (response.isSuccessful) {
                    val themesResponse = response.body()?.string() ?: "{}"
                    val json = JSONObject(themesResponse)
                    val themes = listOf(json.toDyWallpaper(0))
                    // Save to database
                    database.dyWallpapersDao().let { dao ->
                        themes.forEach { entity ->
                            dao.upsert(entity)
                            // These flags are set after upsert, so they are set on the returned
                            // entity, not on the values passed to upsert.
                            entity.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, entity.uuid)
                            entity.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, entity.id)
                        }

                    }
                    // first() throws if the parsed wallpaper's status is not 1; the catch below
                    // reports that through onFinish.
                    val theme = themes.toMutableList().filter { it.status == 1 }.toList().first()
                    onFinish(null)
                    return theme

                } else {
                    logMessage(
                        "code:${response.code()}=> Response: ${
                            response.errorBody()?.string()
                        }"
                    )
                    if (response.code() == 401) {
                        val isReset = resetClient(context)
                        if (isReset) {
                            return loadWallpaper(
                                context,
                                id, source, onFinish,
                                retryCount = retryCount + 1
                            )
                        }
                    }
                }

            }
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
            onFinish(e.message ?: "code:=> Unknown error occurred")
            return null
        }
        // Reached for error codes other than 401/403, or when the client reset fails.
        onFinish("code:=> Unknown error occurred")
        return null
    }

}
