package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import org.json.JSONObject

class DyApiService {

    companion object {
        /**
         * Shared by every instance, so one successful init serves all later calls until it is
         * replaced.
         */
        private var apiService: IDyApiService? = null

    }

    // Downloads a theme and returns its file path, retrying up to three times
    suspend fun downloadTheme(
        context: Context,
        id: Int,
        onFinish: suspend (String?) -> Unit,
        retryCount: Int = 0
    ): String? {

        if (!isNetworkAvailable(context)) {
            val message = "Theme $id=> No Internet connection"
            onFinish(message);
            return null
        }

        // Retry limit
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            val message = "Theme  $id=> Retry attempts exceeded, Please try again"
            onFinish(message);
            return null
        }

        if (apiService == null) {
            val success = init(context)
            if (success != InitResult.SUCCESS) {
                val message = "Theme  $id=> Retry attempts exceeded, Please try again"
                onFinish(message);
                return null
            }
            // A successful init uses up one attempt before the real request is made.
            return downloadTheme(context, id, onFinish, retryCount + 1)
        }

        return try {

            val response = apiService!!.downloadTheme(id)
            when {
                response.code() == 403 -> {
                    // A 403 costs two attempts, so it is retried at most once: a 403 at count 0
                    // retries at 2, and any later 403 reaches the limit.
                    return downloadTheme(context, id, onFinish, retryCount + 2)
                }

                response.isSuccessful -> {
                    // A null body becomes an empty object, so optString yields an empty string
                    // instead of a path.
                    val responseBody = response.body()?.string() ?: "{}"

                    // A body that is not a JSON object throws here and is reported by the catch
                    // below.
                    val jsonObject = JSONObject(responseBody)
                    jsonObject.optString("filePath")

                }
                else -> {

                    // The error body can only be read once
                    val message = "code:${response.code()}=> Response: ${response.errorBody()?.string()}"
                    logMessage(message)
                    // resetClient runs only on a 401, and a failed reset falls through to
                    // reporting the error.
                    if (response.code() == 401 && resetClient(context)) {
                        // After reset, retry downloadTheme with incremented counter
                        return downloadTheme(context, id, onFinish, retryCount + 1)
                    }
                    // Report the error if the client could not be reset or another error occurred
                    onFinish(message);
                    return null
                }
            }
        } catch (e: Exception) {

            logMessage("Error while loading themes: ${e.message}")
            // onFinish is only called on failure paths; a successful download returns the path
            // without it.
            onFinish(e.message ?: "code:=> Unknown error occurred");
            null
        }
    }

    suspend fun likeTheme(
        context: Context,
        id: Int,
        onFinish: suspend (String?) -> Unit,
        retryCount: Int = 0
    ): String? {
        if (!isNetworkAvailable(context)) {
            val message = "Theme $id=> No Internet connection"
            onFinish(message)
            return null
        }

        // Retry limit
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            val message = "Theme  $id=> Retry attempts exceeded, Please try again"
            onFinish(message)
            return null
        }

        if (apiService == null) {
            val success = init(context)
            if (success != InitResult.SUCCESS) {
                val message = "Theme  $id=> Retry attempts exceeded, Please try again"
                onFinish(message)
                return null
            }
            return likeTheme(context, id, onFinish, retryCount + 1)
        }

        return try {

            // A 403 here also costs two attempts, matching downloadTheme.
            val response = apiService!!.likeTheme(id)
            when {
                response.code() == 403 -> {
                    return likeTheme(context, id, onFinish, retryCount + 2)
                }
                response.isSuccessful -> {
                    "success"
                }
                else -> {
                    logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                    null
                }
            }
        } catch (e: Exception) {

            logMessage("Error while loading themes: ${e.message}")
            onFinish(e.message ?: "code:=> Unknown error occurred");
            null
        }
    }



}
