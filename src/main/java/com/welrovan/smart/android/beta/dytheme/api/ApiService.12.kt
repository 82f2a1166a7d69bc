package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import org.json.JSONObject

class ApiService {

    companion object {
        /**
         * Shared by all instances and null until init succeeds. Each call reads it once into a
         * local, so the null check and the request use the same client.
         */
        internal var apiService: IApiService? = null

    }

    /**
     * Returns the file path on success, or null after reporting the reason through onFinish. Each
     * recursive retry raises retryCount, and at 2 the call gives up.
     */
    suspend fun downloadTheme(context: Context, id: Int, onFinish: suspend (String) -> Unit, retryCount: Int = 0): String? {
        // Checked before the retry limit, so a lost connection is reported as such even on a
        // retry.
        if (!isNetworkAvailable(context)) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }

        val service = apiService
        if (service == null) {
            // A successful init still uses up one attempt, because the recursive call increments
            // retryCount.
            val newToken = init(context)
            if (InitResult.SUCCESS == newToken) {
                return downloadTheme(context,id, onFinish, retryCount + 1)
            }
            onFinish( "Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }
        try {
            val response = service.downloadTheme(id)
            // 403 pushes the retry count past the limit, so the next call gives up
            if(response.code() == 403){
                return downloadTheme(context,id, onFinish, retryCount + 2)
            }
            if (response.isSuccessful) {
                // A missing body parses as "{}", so a success without filePath returns an empty
                // string rather than null.
                val jsonString = response.body()?.string() ?: "{}"
                return JSONObject(jsonString).optString("filePath")
            } else {
                val code =response.code()
                val message =  response.errorBody()?.string()
                logMessage("code:$code=> Response: $message")
                // 401: rebuild the client and try once more
                if(response.code() == 401 && resetClient(context)){
                    return downloadTheme(context,id, onFinish, retryCount + 1)
                }
                onFinish("code:$code=> Response: $message")
                return null
            }
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
            onFinish(e.message?: "code:=> Unknown error occurred")
            return null
        }
    }

    /**
     * Returns "success" or null, with the same retry limit as downloadTheme.
     */
    suspend fun likeTheme(context: Context, id: Int, onFinish: suspend (String) -> Unit, retryCount: Int = 0): String? {
        if (!isNetworkAvailable(context)) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme Like $id=> Retry attempts exceeded, Please try again")
            return null
        }

        val service = apiService
        if (service == null) {
            val newToken = init(context)
            if (InitResult.SUCCESS == newToken) {
                return likeTheme(context,id, onFinish, retryCount + 1)
            }
            onFinish( "Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }
        try {
            val response = service.likeTheme(id)
            // 403 pushes the retry count past the limit, so the next call gives up
            if(response.code() == 403){
                return likeTheme(context,id, onFinish, retryCount + 2)
            }
            if (response.isSuccessful) {
                return "success"
            }else{
                val code =response.code()
                val message =  response.errorBody()?.string()
                logMessage("code:$code=> Response: $message")
                return null
            }
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
            onFinish(e.message?:"code:=> Unknown error occurred")
            return null
        }
    }

}
