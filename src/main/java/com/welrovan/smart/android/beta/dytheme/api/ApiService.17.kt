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

object ApiService {

    internal var apiService: IApiService? = null
    internal lateinit var database: DyThemesDatabase


    // Fetches one wallpaper, stores it locally and reports errors through onFinish.
    // A missing client is initialised and a 401 resets the client before one more attempt.
    suspend fun loadWallpaper(
        context: Context,
        id: String,
        source: String = "",
        onFinish: suspend (String?) -> Unit,
        retryCount: Int = 0,
    ): DyWallpaperEntity? {

        if (!context.isNetworkAvailable()) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }

        // Each retry path adds at least one, so a wallpaper costs at most two client attempts per
        // top-level call.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }

        if (apiService == null) {
            if (init(context) == InitResult.SUCCESS) {
                return loadWallpaper(context, id, source, onFinish, retryCount.inc())
            }


            return null
        }
        try {
            val response = apiService!!.getWallpaper(id)

            if (response.code() == 403) {

                // Adding 2 makes the next call hit the retry limit, so a 403 is reported as
                // retries exceeded and never requested again.
                return loadWallpaper(context, id, source, onFinish, retryCount + 2)

            } else if (!response.isSuccessful) {
                val errorMessage = "code:${response.code()}=> Response: ${response.errorBody()?.string()}"
                logMessage(errorMessage)

                if (response.code() == 401) {

                    // A 401 whose client reset fails falls through to the generic error below.
                    if (resetClient(context)) {
                        return loadWallpaper(context, id, source, onFinish, retryCount.inc())
                    }
                }

            } else {
                (response.body()?.string() ?: "{}").let {
                    val stickerList = listOf(toDyWallpaper(JSONObject(it), 0))
                    val stickerDao = database.dyWallpapersDao()
                    val stickerEntityList = stickerList.map { wallpaper ->
                        stickerDao.upsert(wallpaper)
                        // These flags are set after the upsert, so the values passed to it do not
                        // carry them.
                        wallpaper.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, wallpaper.uuid)
                        wallpaper.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper,wallpaper.id)
                        wallpaper
                    }

                    // first() throws if no wallpaper has status 1; the catch below turns that into
                    // an onFinish message.
                    val item = stickerEntityList.filter { wallpaper -> wallpaper.status == 1 }.first()
                    onFinish.invoke(null)
                    return item

                }
            }

        } catch (ex: Exception) {
            logMessage("Error while loading themes: ${ex.message}")
            onFinish(ex.message ?: "code:=> Unknown error occurred")
            return null

        }

        // Reached for any failed response other than 403, and for 401 when no retry was made.
        onFinish("code:=> Unknown error occurred")
        return null
    }

}
