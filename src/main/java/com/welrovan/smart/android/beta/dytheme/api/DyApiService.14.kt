package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import org.json.JSONObject
import java.net.HttpURLConnection

// Wallpaper download and like requests. Both check the network, retry on failure,
// and report errors through a callback.
object DyApiService {
    /**
     * While null, each request calls init(context) and retries only if it returns SUCCESS.
     */
    private var apiService: IDyApiService? = null

    suspend fun downloadWallpaper(context: Context, id: Int, onFinish: suspend (String) -> Unit, retryCount: Int = 0): String? {
        if (!isNetworkAvailable(context)) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }
        // The limit of 3 is shared by 403 retries (+2) and init retries (+1). This check runs
        // after the network check, so a lost connection is reported instead.
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }

        apiService?.let { service ->
            try {
                val response = service.downloadWallpaper(id)
                if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                    // A 403 adds 2 to the retry count, so a call starting at 0 gets one retry at
                    // count 2. A second 403 takes it to 4 and hits the limit.
                    return downloadWallpaper(context, id, onFinish, retryCount+2)
                }

                if (response.isSuccessful) {
                    // A missing body is parsed as an empty object. optString then returns an empty
                    // string rather than null.
                    val responseBody = response.body()?.string() ?: "{}"
                    val jsonObject = JSONObject(responseBody)
                    return jsonObject.optString("filepath")
                } else {
                    // The error body can only be read once
                    val errorMessage = "code:${response.code()}=> Response: ${response.errorBody()?.string()}"
                    logMessage(errorMessage)
                    onFinish(errorMessage)
                }
            } catch (e: Exception) {
                logMessage("Error while loading themes: ${e.message}")
                onFinish(e.message ?: "code:=> Unknown error occurred")
            }
        } ?: run {
            return when(init(context)) {
                InitResult.SUCCESS -> {
                    downloadWallpaper(context, id, onFinish, retryCount + 1)
                }

                else -> {
                    onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
                    null
                }
            }
        }
        // Reached after a non-403 error or an exception, once onFinish has been told.
        return null
    }

    suspend fun likeWallpaper(context: Context, id: Int, onFinish: suspend (String) -> Unit, retryCount: Int = 0): String? {
        if (!isNetworkAvailable(context)) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }

        apiService?.let { service ->
            try {
                val response = service.likeWallpaper(id)
                if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
                    return likeWallpaper(context, id, onFinish, retryCount+2)
                }
                if (response.isSuccessful) {
                    return "success"
                } else {
                    // Here a non-403 error is only logged; onFinish is not called.
                    logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                    return null
                }
            } catch (e: Exception) {
                logMessage("Error while loading themes: ${e.message}")
                onFinish(e.message ?: "code:=> Unknown error occurred")
            }
        } ?: run {
            when(init(context)) {
                InitResult.SUCCESS -> {
                    return likeWallpaper(context, id, onFinish, retryCount + 1)
                }
                else -> {
                    onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
                    return null
                }
            }
        }
        return null
    }

}
