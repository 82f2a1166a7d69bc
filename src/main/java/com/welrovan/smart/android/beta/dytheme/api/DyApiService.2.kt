package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.news.trends.TrendsApiFactory
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.json.JSONException
import org.json.JSONObject

/**
 * Singleton state is shared by every caller, so a reset here affects reports and version updates
 * already in progress.
 */
object DyApiService {

    internal var apiService: IDyApiService? = null
    private var isAppUpdateInProgress = false
    private var isReinititalizing = false

    fun setAppUpdateInProgress(isAppUpdateInProgress: Boolean) {
        this.isAppUpdateInProgress = isAppUpdateInProgress
    }

    fun updateAppVersion(context: Context, appVersion: Int) {
        if (!isNetworkAvailable(context)) {
            return
        }
        if (apiService == null) {
            logMessage("updateAppVersion:Api client not initialized waiting to initialize", true)
            val prefs = context.getSharedPreferences("dyThemeApp", 0)
            val uuid = prefs.getString("uuid", "")
            if (uuid.isNullOrEmpty()) {
                logMessage("updateAppVersion:Api client not initialized because no uuid generated", true)
                return
            }
            initClient(uuid, context)
        }

        // initClient can leave the client unset, so check again before launching.
        if (apiService == null) {
            logMessage("updateAppVersion:Api client not initialized yet to update", true)
            return
        }
        try {
            GlobalScope.launch(Dispatchers.IO) {
                updateAppVersionAsync(appVersion, context)
            }
        } catch (e: Exception) {
            // Clears the flag if the launch itself throws, since the async update will not run.
            isAppUpdateInProgress = false
        }
    }

    suspend fun reportContent(context: Context,id:String,type:TagType,reason:String,retryCount: Int = 0):String?{
        val responseError = "Unknown Error, Please try later"
        if (!isNetworkAvailable(context)) {
            return "No Internet connection"
        }
        // At most three attempts, and each retry happens only after a successful init.
        if (retryCount >= 3) {
            logMessage("reportContent:Retry attempts exceeded, Please try again")
            return "Retry attempts exceeded, Please try again"
        }
        // Local copy keeps this call on one client even if a reset clears the field meanwhile.
        val apiService = this.apiService
        if (apiService != null) {
            try {
                val convertedType = when(type) {
                    TagType.Wallpaper -> "wallpaper"
                    TagType.Theme -> "theme"
                    TagType.IconPack -> "icon"
                    else -> "wallpaper"
                }
                val response =  apiService.report(
                    id.toBase64(),
                    convertedType.toBase64(),
                    reason.toBase64()
                )
                if (response.code() == 403) {
                    return "emptyList()"
                } else if (response.isSuccessful) {
                    val responseBody = response.body()?.string() ?: "{}"
                    logMessage(
                        "code:${response.code()}=> Response: $responseBody"
                    )
                } else if (response.code() == 400) {
                    val errorBody = response.errorBody()?.string()
                    // A 400 reply carries its text in "message". An unreadable body falls back to
                    // the generic error.
                    errorBody?.let { json ->
                        return try {
                            JSONObject(json).getString("message") ?: responseError
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            responseError
                        }
                    }
                    return responseError
                } else {
                    return responseError
                }
            } catch (e: Exception) {
                return responseError
            }
        } else {
            // Client not ready yet: wait, initialize and try again
            delay(500)
            val resultInit = init(context)
            if (resultInit == InitResult.SUCCESS) {
                return reportContent(context, id, type, reason,retryCount + 1)
            } else {
                return "Error initializing"
            }
        }
        // Only a successful response reaches here, so null means success and any string is a
        // message for the user.
        return null
    }

    @Throws(JSONException::class)
    private suspend fun loadCountry(editor:SharedPreferences.Editor): String? {
        val json = loadJSON() ?: return null
        val modifiedJson: String
        // The lookup reply comes in two shapes: with an "ip" key the code is at "countrycode",
        // otherwise at "country.iso_code". getJSONObject throws if "country" is absent.
        val countryCode = if (json.has("ip")) {
            json.optString("countrycode","")
        } else {
            json.getJSONObject("country").optString("iso_code","")
        }
        val isIndia = countryCode.toUpperCase(Locale.ROOT) == "IN"
        modifiedJson = json.toString()
        // Preferences are only written for a non-empty code, but an empty code is still returned.
        if (countryCode.isNotEmpty()) {
            val dialingCode = TrendsApiFactory.getDialCode(countryCode)
            editor.putBoolean("isIndia", isIndia)
                .putString("dialing_code", dialingCode)
                .putString("countryCode",countryCode)
            // Each reply shape is cached under its own key, so one never overwrites the other.
            if (json.has("ip")) {
                editor.putString("ip_data2", modifiedJson)
            } else {
                editor.putString("ip_data", modifiedJson)
            }
            // commit writes synchronously, so the values are stored before the topic subscription
            // starts.
            editor.commit()
        }
        try {
            if (countryCode.isNotEmpty()) {
                subscribe(countryCode)
            }
        } catch (e: Exception) {
        }
        return countryCode
    }

    private suspend fun loadJSON(): JSONObject? {
        return withContext(Dispatchers.IO) {
            fetchJson()
        }
    }


    /**
     * Input is trimmed first, and Base64.DEFAULT adds line breaks, so "ab" encodes to "YWI=\n".
     */
    internal fun String.toBase64():String {
        return Base64.encodeToString(this.trim().toByteArray(), Base64.DEFAULT)
    }

    /**
     * Any failure to get the token gives null.
     */
    suspend fun getToken(): String? {
        try {
            val token = FirebaseMessaging.getInstance().token.await()
            return token
        } catch (e: Exception) {

        }
        return null
    }

    fun subscribeFirebase(code:String) {
        GlobalScope.launch(Dispatchers.IO) {
            subscribe(code)
        }
    }

    /**
     * Logs only after the subscription completes. A failure returns quietly.
     */
    suspend fun subscribe(code:String){
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(code).await()
        } catch (e: Exception) {
            return
        }
        try {
            Log.d("TAG","Subscribed for country $code")
        } catch (e: Exception) {

        }
    }

    /**
     * Not awaited, so the log line does not mean the unsubscription has finished.
     */
    fun unsubscribe(code:String) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(code)
            Log.d("TAG","Unsubscribed for country $code")
        } catch (e: Exception) {

        }
    }

    private fun isGooglePlayServicesAvailable(context: Context):Boolean {
        var status = false
        try {
            // Any exception while checking counts as unavailable.
            status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (e: Exception) {
        }
        return status
    }

    private suspend fun resetClient(context: Context): Boolean {
        // Another reset is already running: give it time to finish
        if (isReinititalizing) {
            // Waits 4 seconds for the running reset, then reports whether it produced a client.
            delay(4000)
            return apiService != null
        }
        // Client and stored uuid are cleared before init runs.
        apiService = null
        context.getSharedPreferences("dyThemeApp", 0).edit().putString("uuid", "").commit()
        isReinititalizing = true
        val result = init(context, 0)
        logMessage("Re-Initializing result:=> $result")
        isReinititalizing = false
        return result == InitResult.SUCCESS
    }
}
