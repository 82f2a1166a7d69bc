package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import org.json.JSONObject

/**
 * Both calls share the companion's apiService, so the first successful init serves every instance.
 */
class ApiService {


    companion object {
        // Static instances
        private var apiService: IApiService? = null

    }


    /**
     * retryCount has no default here, unlike likeWallpaper. Any value of 2 or more fails at once.
     */
    suspend fun downloadWallpaper(
        context: Context,
        id: Int,
        onFinish: suspend (String?) -> Unit,
        retryCount : Int
    ): String? {

        // Check for network connectivity before making the request
        if (!context.isNetworkAvailable()) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }

        // Check if retry attempts have exceeded
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }

        // Attempt to initialize API service if not already done
        if (apiService == null) {
            // A successful init retries with retryCount + 1, so a later 403 gives at least 3 and
            // stops at the retry check. Init failure reports the same retry-exceeded message.
            val initResult = init(context)
            return if (initResult == InitResult.SUCCESS) {
                downloadWallpaper(context, id, onFinish, retryCount + 1)
            } else {
                onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
                null
            }
        }

        return try {

            // Connectivity is checked again on every recursive call, before the retry limit.
            val call = apiService?.downloadWallpaper(id)
            // let is inline, so each return inside it leaves the whole function and skips the
            // trailing null.
            call?.let { response ->
                if (response.code() == 403) {
                    // Retry the operation
                    return downloadWallpaper(context, id, onFinish, retryCount + 2)
                } else if (response.isSuccessful) {
                    // A missing body parses as an empty object, and optString then returns an
                    // empty string rather than null.
                    val jsonResponse = JSONObject(response.body()?.string() ?: "{}")
                    val filePath = jsonResponse.optString("filepath")
                    return filePath
                } else {
                    // Handle other non-success responses
                    val errorText = response.errorBody()?.string()
                    // The error body is read into errorText once and reused, because a response
                    // body can only be consumed once.
                    logMessage("code:${response.code()}=> Response: $errorText")
                    onFinish("code:${response.code()}=> Response: $errorText")
                }
            }
           null
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
            // The callback gets the raw exception message, without the theme id prefix.
            onFinish(e.message ?: "code:=> Unknown error occurred")
            null
        }
    }

    suspend fun likeWallpaper(context: Context, id: Int,  onFinish: suspend (String?) -> Unit,
                              retryCount : Int= 0): String? {

        // Check for network connectivity before making the request
        if (!context.isNetworkAvailable()) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }

        // Check if retry attempts have exceeded
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }

        // Attempt to initialize API service if not already done
        if (apiService == null) {
            val initResult = init(context)
            return if (initResult == InitResult.SUCCESS) {
                likeWallpaper(context, id, onFinish, retryCount + 1)
            } else {
                onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
                null
            }
        }
        return try {
            val call = apiService?.likeWallpaper(id)


            call?.let { response ->
                if (response.code() == 403) {
                    // Retry the operation
                    return likeWallpaper(context, id, onFinish, retryCount + 2)
                } else if (response.isSuccessful) {
                    return "success"
                } else {
                    // Handle other non-success responses
                    logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                }
            }
            null
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
            onFinish(e.message ?: "code:=> Unknown error occurred")
            null
        }
    }

}
