package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.InitResult

class DyApiService {

    companion object {
        /**
         * Shared by every DyApiService instance; stays null until init succeeds.
         */
        private var apiService: IDyApiService? = null
        private const val MAX_RETRY_COUNT = 3
    }

    /**
     * Returns "success" on a 2xx response and null otherwise; onFinish gets the message on
     * offline, retry-limit, init and exception failures.
     */
    suspend fun likeIconPack(
        context: Context,
        themeId: Int,
        onFinish: suspend (error: String) -> Unit,
        retryCount: Int = 0
    ): String? {
        // Check if there's an internet connection before sending the request
        if (!context.isNetworkAvailable()) {
            val errorMsg = "Theme $themeId=> No Internet connection"
            onFinish(errorMsg)
            return null
        }

        // Each 403 adds 2 and a successful init adds 1, so starting from 0 at most two requests
        // are sent: 0, then 2, then 4 stops.
        if (retryCount >= MAX_RETRY_COUNT) {
            logMessage("Retry attempts exceeded, Please try again")
            val errorMsg = "Theme  $themeId=> Retry attempts exceeded, Please try again"

            onFinish(errorMsg)
            return null

        }

        if (apiService == null) {
            val result = init(context)
            if (result == InitResult.SUCCESS) {
                return likeIconPack(context, themeId, onFinish, retryCount + 1)
            } else {
                val errorMsg = "Theme  $themeId=> Retry attempts exceeded, Please try again"
                onFinish(errorMsg)

                return null
            }
        }

        return try {
            val response = apiService!!.likeIconPack(themeId)


            if (response.code() == 403 ) {
                // Retry the request, counting this attempt twice
                return likeIconPack(context, themeId, onFinish, retryCount + 2)

            } else if (response.isSuccessful) {
                "success"
            } else {
                val errorMessage = "code:${response.code()}=> Response: ${response.errorBody()?.string()}"
                logMessage(errorMessage)
                null
            }
        } catch (e: Exception) {
            val errorMessage = "Error while loading themes: ${e.message}"
            logMessage(errorMessage)

            val errorMsg = e.message ?: "code:=> Unknown error occurred"
            onFinish(errorMsg)
            return null

        }

    }
}
