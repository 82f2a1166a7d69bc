package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import android.os.Build
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object DyApiService {
    private val LOG_TAG = "DyApiService"
    internal var errorOnIntercept: Boolean = false
    internal var clientIntTime: Long = 0L
    private var isReinititalizing = false
    val isInitialized: Boolean get() = apiService != null
    private var initializing: Boolean = false
    private val BASE_URL: String = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) "http://api.example" else "https://api.example"
    val BASE_FILE_URL: String = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) "http://files.example" else "https://files.example:8443"
    private val BASE_ENDPOINT = "$BASE_URL/v1/api/mobileUser/"

    fun getDatabase(context: Context) : DyThemesDatabase {
        if (!::database.isInitialized) {
            database = DyThemesDatabase.getDatabase(context)
        }
        return database
    }

    private fun shouldRecreateClient(): Boolean =
        System.currentTimeMillis() - clientIntTime > 30 * 60 * 1000 || errorOnIntercept


    private suspend fun updateUserInfo(context: Context, retryCount: Int = 0): String? {
        if (!isNetworkAvailable(context)) {
            return "No Internet connection"
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("updateToken:Retry attempts exceeded, Please try again")
            return "UpdateToken:Retry attempts exceeded, Please try again"
        }
        if (apiService == null) {
            return "Client Not initialized yet"
        }
        try {
            // Load location data if not already loaded
            val sharedPreferences = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
            var locationDataString = sharedPreferences.getString("ip_data", null)
            if (locationDataString.isNullOrEmpty()) {
                val editor = sharedPreferences.edit()
                loadCountry(editor)
                locationDataString = sharedPreferences.getString("ip_data", null)
            }

            val ipDataJson = locationDataString ?: return "No User Data"

            val obj = JSONObject(ipDataJson)

            // Extract location info
            val location = obj.optJSONObject("location")
            val latitude = location?.optDouble("latitude", 0.0) ?: 0.0
            val longitude = location?.optDouble("longitude", 0.0) ?: 0.0

            val city = obj.optJSONObject("city")?.getName() ?: ""

            val subdivisions = obj.optJSONArray("subdivisions")
            val region = if (subdivisions != null && subdivisions.length() > 0) {
                subdivisions.getJSONObject(0).getName() ?: ""
            } else ""

            // Location strings, empty string if coordinates are zero
            val latString = if (latitude != 0.0) latitude.toString() else ""
            val lonString = if (longitude != 0.0) longitude.toString() else ""

            // Get country code
            val countryCode = sharedPreferences.getString("countryCode", "")
                ?: return "No CountryCode"

            // Get app version
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pInfo.longVersionCode.toInt()
            else
                pInfo.versionCode
            val firebaseToken = getToken() ?: ""

            val encodedFirebaseToken: String = firebaseToken.toBase64()
            val encodedLatitude: String = latString.toBase64()
            val encodedLongitude: String = lonString.toBase64()
            val encodedCity: String = city.toBase64()
            val encodedRegion: String = region.toBase64()
            val encodedCountryCode: String = countryCode.toBase64()

            val response = apiService!!.updateUserInfo(
                versionCode,
                encodedFirebaseToken,
                encodedLatitude,
                encodedLongitude,
                encodedCity,
                encodedRegion,
                encodedCountryCode
            )

            if (response.code() == 403) {
                return "Error in updating user Info"
            } else if (response.isSuccessful) {
                val responseBodyString = response.body()?.string() ?: "{}"
                logMessage("code:${response.code()}=> update Token Response: $responseBodyString")
                sharedPreferences.edit()
                    .putBoolean("pending_token_update", false)
                    .putBoolean("pending_l_data", false)
                    .apply()
                return null
            } else if (response.code() == 400) {
                val errorResponse = response.errorBody()?.string()
                errorResponse?.let {
                    try {
                        val errorJson = JSONObject(it)
                        val message = errorJson.getString("message")
                        return message ?: "Unknown Error, Please try later"
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
            return "Unknown Error, Please try later"
        } catch (e: Exception) {
            return "Unknown Error, Please try later"
        }
    }


    fun initDy(context: Context) {
        if(initializing)return
        if (apiService != null && !shouldRecreateClient()) {
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            initDy1(context)
        }
    }

    suspend fun downloadFile(
        url: String, file: File,
        downloadProgressFun: (Long, Long) -> Unit,
        onDone: (Boolean) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            return@withContext downloadFile2(url, onDone, file, downloadProgressFun)
        }
    }


    suspend fun initAct(context: Context): Boolean {
        if (!::database.isInitialized) {
            database = DyThemesDatabase.getDatabase(context)
        }
        if(initializing) {
            logMessage("Already Initializing wait")
            delay(3000)
        }
        if (apiService != null && !shouldRecreateClient()) {
            return true
        }
        return withContext(Dispatchers.IO) {
            return@withContext initAct2(context)
        }
    }


    // Function to find the size of the file at the given URL
    suspend fun findFileSize(urlString: String): Long {
        return withContext(Dispatchers.IO) {
            return@withContext findFileSize2(urlString)
        }
    }

    suspend fun updateFirebaseToken(
        context: Context,
        token: String,
        retryCount: Int = 0
    ): String? {
        if (!isNetworkAvailable(context)) {
            val sharedPreferences = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            // Store a flag to indicate that there is a pending Firebase token update
            editor.putBoolean("pending_token_update", true)
            editor.apply()
            return "No Internet connection"
        }
        if(retryCount >= MAX_RETRY) {
            logMessage("updateToken:Retry attempts exceeded, Please try again")

            val sharedPreferences = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            // Store a flag to indicate that there is a pending Firebase token update
            editor.putBoolean("pending_token_update", true)
            editor.apply()
            return "UpdateToken:Retry attempts exceeded, Please try again"
        }
        if(apiService == null) {
            logMessage("updateToken:Api client not initialized yet to update token")
            return "Not initialized yet"
        }
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)

            val versionCode =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt() else pInfo.versionCode

            val encodedToken = token.toBase64()

            val response = apiService!!.updateUser(versionCode, encodedToken)
            if(response.code() == 403) {
                return "emptyList()"
            }
            else if (response.isSuccessful) {
                val responseBodyString = response.body()?.string() ?: "{}"
                logMessage("code:${response.code()}=> update Token Response: $responseBodyString")

                val sharedPreferences = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                // Clear the pending Firebase token update flag
                editor.putBoolean("pending_token_update", false)
                editor.apply()

                null
            }
            else if(response.code() == 400) {
                val errorResponse = response.errorBody()?.string()
                errorResponse?.let {

                    try {
                        val errorJson = JSONObject(it)
                        return errorJson.getString("message") ?: "Unknown Error, Please try later"
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                "Unknown Error, Please try later"
            }
            else {
                "Unknown Error, Please try later"
            }
        } catch (e: Exception) {
            "Unknown Error, Please try later"
        }
    }


    var isAppUpdateInProgress = false
        private set

    lateinit var database: DyThemesDatabase
        private set
    private const val MAX_RETRY = 3
    // API service instance

    var apiService: IDyApiService? = null
        private set
}
