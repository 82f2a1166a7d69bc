package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyIconPackEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.toIconPack
import org.json.JSONObject

// Loads and downloads icon packs from the API, retrying on failure and reporting
// errors through a callback.
internal object DyApiService {
    /**
     * Must be assigned before the insert below, or it throws UninitializedPropertyAccessException.
     */
    private lateinit var database: DyThemesDatabase
    private var apiService: IDyApiService? = null

    suspend fun loadIconPack(
        context: Context,
        id: String,
        source: String,
        onFinish: suspend (String?) -> Unit,
        retryCount: Int = 0
    ): DyIconPackEntity? {
        // Check if the device is connected to the internet
        if (!context.isNetworkAvailable) {
            onFinish.invoke("Theme $id=> No Internet connection")
            return null
        }
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish.invoke("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }
        // The property is copied into a local val so it can be smart-cast to non-null.
        val apiService = apiService
        if (apiService == null) {
            val initResult = init(context)
            // If initialisation fails give up without reporting
            if (initResult != InitResult.SUCCESS) {
                return null
            }
            // Initialising uses up one retry, so after init a request gets at most two attempts.
            return loadIconPack(
                context,
                id,
                source,
                onFinish,
                retryCount + 1
            )
        } else {
            try {
                // Make the request to load the icon pack
                val response = apiService.getIconPack(id)
                // A 403 adds 2 to the retry count, so it allows at most one more attempt: 0
                // becomes 2, and a second 403 gives 4, which stops. After an init retry (count 1),
                // a 403 gives 3, which stops at once.
                if (response.code() == 403) {
                    return loadIconPack(
                        context,
                        id,
                        source,
                        onFinish,
                        retryCount + 2
                    )
                }
                if (response.isSuccessful) {
                    // Parse the response body into a JSONObject
                    val responseBody = response.body()?.string() ?: "{}"
                    val responseJson = JSONObject(responseBody)
                    val iconPack = responseJson.toIconPack()
                    // Signal success to the callback
                    onFinish.invoke(null)
                    val iconPacks = listOf(iconPack)
                    database.dyIconPacksDao().insertIconPacks(iconPacks)
                    // These flags are set after the insert, so only the returned object carries
                    // them.
                    iconPacks.forEach {
                        it.downloaded =
                            DyLocalPrefRepository.isDownloadedIconPack(context, it.uuid)
                        it.liked = DyLocalPrefRepository.isLiked(
                            context,
                            TagType.IconPack, it.id
                        )
                    }
                    return iconPacks.first()
                } else {
                    // The error body goes only to the log. The callback gets the generic message
                    // below.
                    logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                }
            } catch (e: Exception) {
                // Call the callback function with the error message
                logMessage("Error while loading themes: ${e.message}")
                onFinish.invoke(e.message ?: "code:=> Unknown error occurred")
                return null
            }
            // Call the callback function with the error message
            onFinish.invoke("code:=> Unknown error occurred")
            return null
        }
    }

    suspend fun downloadIconPack(
        context: Context,
        id: Int,
        onFinish: suspend (String?) -> Unit,
        retryCount: Int = 0
    ): String? {
        // Check if the device is connected to the internet
        if (!context.isNetworkAvailable) {
            onFinish.invoke("Theme $id=> No Internet connection")
            return null
        }
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish.invoke("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }
        val apiService = apiService
        if (apiService == null) {
            val initResult = init(context)
            // If initialisation fails return the error message
            if (initResult != InitResult.SUCCESS) {
                onFinish.invoke("Theme  $id=> Retry attempts exceeded, Please try again")
                return null
            }
            return downloadIconPack(context, id, onFinish, retryCount + 1)
        } else {
            try {
                // Make the request to download the icon pack
                val response = apiService.downloadIconPack(id)
                // This uses the same 403 retry rule as loadIconPack: a 403 allows at most one more
                // attempt.
                if (response.code() == 403) {
                    return downloadIconPack(context, id, onFinish, retryCount + 2)
                }
                if (response.isSuccessful) {
                    // Parse the response body into a JSONObject
                    val responseBody = response.body()?.string() ?: "{}"
                    val json = JSONObject(responseBody)
                    return json.optString("filepath")
                } else {
                    // Call the callback function with the error message
                    // (the error body can be read only once)
                    val errorMessage = "code:${response.code()}=> Response: ${response.errorBody()?.string()}"
                    logMessage(errorMessage)
                    onFinish.invoke(errorMessage)
                    return null
                }
            } catch (e: Exception) {
                // Call the callback function with the error message
                logMessage("Error while loading themes: ${e.message}")
                onFinish.invoke(e.message ?: "code:=> Unknown error occurred")
                return null
            }
        }
    }

}
