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
 * Holds a single shared API client, built on demand; the two flags track an app-version update and
 * a client reset that are in progress.
 */
object ApiService {
    private var apiService: IApiService? = null
    private var isAppUpdateInProgress = false
    private var isReinititalizing = false

    fun updateAppVersion(context: Context, appVersion: Int) {
        if (!isNetworkAvailable(context)) return
        // Without a client, try to build one from the stored uuid; with no uuid yet, give up
        // quietly rather than report.
        if (apiService == null) {
            logMessage("updateAppVersion:Api client not initialized waiting to initialize", true)
            val sharedPreferences = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
            val uuid = sharedPreferences.getString("uuid", "")
            if (uuid.isNullOrEmpty()) {
                logMessage(
                    "updateAppVersion:Api client not initialized because no uuid generated",
                    true
                )
                return
            }
            initClient(uuid, context)
        }
        // initClient can still leave the client null, so check again before launching the update.
        if (apiService == null) {
            logMessage("updateAppVersion:Api client not initialized yet to update", true)
            return
        }
        try {
            GlobalScope.launch(Dispatchers.IO) {
                updateAppVersionInBackground(appVersion, context)
            }
        } catch (e: Exception) {
            isAppUpdateInProgress = false
        }
    }

    /**
     * Returns null when the report was accepted, otherwise a message meant for the user.
     */
    suspend fun reportContent(
        context: Context,
        id: Int,
        type: TagType,
        reason: String,
        additionalNotes: String,
        retryCount: Int = 0
    ): String? {
        val defaultError = "Unknown Error, Please try later"
        if (!isNetworkAvailable(context)) return "No Internet connection"
        // Caps the retries after init: each successful init retries with retryCount + 1, so at
        // most two extra calls happen before this message.
        if (retryCount >= 2) {
            logMessage("reportContent:Retry attempts exceeded, Please try again", false)
            return "Retry attempts exceeded, Please try again"
        }
        val api = apiService ?: run {
            delay(500)
            val res = init(context)
            if (res == InitResult.SUCCESS) return reportContent(context, id, type, reason, additionalNotes, retryCount + 1)
            return "Error initializing"
        }
        return try {
            // Any type other than Theme or IconPack is sent as "wallpaper".
            val tType = if (type == TagType.Theme) "theme" else if (type == TagType.IconPack) "icon" else "wallpaper"
            val response = api.report(
                id.toString().toBase64(),
                tType.toBase64(),
                reason.toBase64(),
                additionalNotes.toBase64()
            )

            if (response.code() == 403) {
                return "emptyList()"
            } else if (response.isSuccessful) {
                val string = response.body()?.string() ?: "{}"
                logMessage("code:${response.code()}=> Response: $string")
                null
            } else if (response.code() >= 400) {
                val string = response.errorBody()?.string()
                if (string != null) {
                    try {
                        return JSONObject(string).getString("message").toString()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                defaultError
            } else {
                defaultError
            }
        } catch (e: Exception) {
            e.printStackTrace()
            defaultError
        }
    }

    /**
     * Two response shapes are read: one with an "ip" key carries "countrycode" and is stored as
     * ip_data2; the other needs a nested "country" object, or getJSONObject throws. An empty code
     * stores nothing, subscribes to nothing and returns "".
     */
    private suspend fun loadCountry(mEditor: SharedPreferences.Editor): String? {
        val huaweiParsedObject = loadJSON() ?: return null
        val countryCode = if (huaweiParsedObject.has("ip")) {
            huaweiParsedObject.optString("countrycode", "")
        } else huaweiParsedObject.getJSONObject("country").optString("iso_code", "")
        // Locale.ROOT keeps the check stable on every device; under a Turkish locale "in" would
        // become "İN" and never match.
        val isIndia = countryCode.toUpperCase(Locale.ROOT) == "IN"
        if (countryCode.isNotEmpty()) {
            val dialCode = TrendsApiFactory.getDialCode(countryCode)
            mEditor.putBoolean("isIndia", isIndia)
                .putString("dialing_code", dialCode)
                .putString("countryCode", countryCode)
            if (huaweiParsedObject.has("ip")) {
                mEditor.putString("ip_data2", huaweiParsedObject.toString())
            } else {
                mEditor.putString("ip_data", huaweiParsedObject.toString())
            }
            mEditor.commit()
        }
        // A failed topic subscription does not change the returned country code.
        try {
            if (countryCode.isNotEmpty()) subscribe(countryCode)
        } catch (ignored: Exception) {
        }
        return countryCode
    }

    private suspend fun loadJSON(): JSONObject? = withContext(Dispatchers.IO) {
        return@withContext fetchJsonInBackground()
    }

    /**
     * Trims before encoding, and NO_WRAP keeps the output on one line, so " ab " becomes "YWI=".
     */
    private fun String.toBase64(): String =
        Base64.encodeToString(
            trim().toByteArray(charset("UTF-8")),
            Base64.NO_WRAP
        ).trim()

    private suspend fun getToken(): String? {
        try {
            return FirebaseMessaging.getInstance().token.await()
        } catch (e: Exception) {
            return null
        }
    }

    fun subscribeFirebase(code: String) {
        GlobalScope.launch(Dispatchers.IO) {
            subscribeFirebaseInBackground(code)
        }
    }

    private suspend fun subscribe(code: String) {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(code).await()
        } catch (e: Exception) {
            return
        }
        try {
            Log.d("TAG", "Subscribed for country $code")
        } catch (e: Exception) {
        }
    }

    /**
     * The unsubscribe task is not awaited, so the log line can print before it finishes.
     */
    fun unsubscribe(code: String) {
        try {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(code)
            Log.d("TAG", "Unsubscribed for country $code")
        } catch (e: Exception) {
        }
    }

    private fun isGooglePlayServicesAvailable(context: Context): Boolean {
        try {
            return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (ignored: Exception) {
        }
        return false
    }

    private suspend fun resetClient(context: Context): Boolean {
        // While another reset runs, wait 4 s and report whether a client exists rather than start
        // a second init.
        if (isReinititalizing) {
            delay(4000)
            return apiService != null
        }
        apiService = null
        val mPrefs: SharedPreferences = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
        val mEditor = mPrefs.edit()
        // The stored uuid is blanked before init runs.
        mEditor.putString("uuid", "")
        mEditor.commit()
        isReinititalizing = true
        val initResult = init(context, 0)
        logMessage("Re-Initializing result:=> $initResult")
        isReinititalizing = false
        return initResult == InitResult.SUCCESS
    }

}
