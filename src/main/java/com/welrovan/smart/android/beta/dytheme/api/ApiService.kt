package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import android.os.Build
import androidx.core.content.edit
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiService {
    private const val BASE_ENDPOINT = "https://themeserver.example/javaapi/app/v1/"
    private const val BASE_URL = "https://themeserver.example"
    private const val MAX_RETRY = 2
    internal var apiService: IApiService? = null
    internal var clientIntTime: Long = 0L
    internal lateinit var database: DyThemesDatabase
    internal var errorCount = 0
    internal var errorOnIntercept = false
    internal var initializing = false
    var isAppUpdateInProgress = false
    private var isReinititalizing = false
    private val LOG_TAG = "ApiService"
    val BASE_FILE_URL =
        if (Build.VERSION.SDK_INT < 25) "http://themefiles.example" else "https://themefiles.example:8443"

    // The client is rebuilt after 30 minutes or after an intercept error
    private fun shouldRecreateClient(): Boolean {
        return (System.currentTimeMillis() - clientIntTime > 1800000L) || errorOnIntercept
    }

    fun isInitialized(): Boolean {
        return apiService != null
    }

    fun getDatabase(context: Context): DyThemesDatabase {
        if (!::database.isInitialized) {
            database = DyThemesDatabase.getDatabase(context)
        }
        return database
    }

    fun initDy(context: Context) {
        if (initializing) return
        if (apiService != null && !shouldRecreateClient()) {
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            initializing = true
            val preferences = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
            val remoteCfg = FirebaseRemoteConfig.getInstance()
            if (apiService != null && !shouldRecreateClient()) {
                if (preferences.getBoolean("pending_token_update", false)) {
                    remoteCfg.fetchAndActivate().addOnCompleteListener { cfgData ->
                        cfgData.result?.let {
                            if (remoteCfg.getBoolean("isItTimeToUpdateUserInfo")) {
                                runBlocking {
                                    initAct(context)
                                    updateFirebaseToken(context, getToken()!!)
                                }
                            } else {
                                runBlocking {
                                    initAct(context)
                                    updateUserInfo(context)
                                }
                            }
                        }
                    }
                }
                initializing = false
                return@launch
            }
            errorCount = 0
            errorOnIntercept = false
            if (preferences.getBoolean("pending_token_update", false)) {
                logMessage("pending token not update yet")
            }
            if (preferences.getBoolean("pending_l_data", false)) {
                logMessage("pending location data not update yet")
            }
            logMessage("Initializing Client multiple time Today: $errorCount")
            val retrofit = Retrofit.Builder().apply {
                baseUrl(BASE_ENDPOINT)
                addConverterFactory(GsonConverterFactory.create())
                client(getOkHttpClient(context))
            }.build()
            apiService = retrofit.create(IApiService::class.java)
            initializing = false
            clientIntTime = System.currentTimeMillis()
            remoteCfg.fetchAndActivate().addOnCompleteListener { cfgData ->
                cfgData.result?.let {
                    if (remoteCfg.getBoolean("isItTimeToUpdateUserInfo")) {
                        runBlocking {
                            updateFirebaseToken(context, getToken()!!)
                        }
                    } else {
                        runBlocking {
                            updateUserInfo(context)
                        }
                    }
                }
            }
            isReinititalizing = false
        }
    }

    suspend fun initAct(context: Context): Boolean {
        if (!::database.isInitialized) {
            database = DyThemesDatabase.getDatabase(context)
        }
        if (initializing) {
            logMessage("Already Initializing wait")
            delay(3000)
        }
        if (apiService != null && !shouldRecreateClient()) {
            return true
        }
        return withContext(Dispatchers.IO) {
            initializing = true
            errorCount = 0
            errorOnIntercept = false
            val retrofit = Retrofit.Builder().apply {
                baseUrl(BASE_ENDPOINT)
                addConverterFactory(GsonConverterFactory.create())
                client(getOkHttpClient(context))
            }.build()
            apiService = retrofit.create(IApiService::class.java)
            initializing = false
            clientIntTime = System.currentTimeMillis()
            true
        }
    }

    suspend fun findFileSize(urlString: String): Long {
        return withContext(Dispatchers.IO) {
            val url = URL(urlString)
            var fileSize: Long = 0
            (url.openConnection() as? HttpURLConnection)?.apply {
                requestMethod = "HEAD"
                connectTimeout = 60000
                readTimeout = 60000
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    fileSize = contentLengthLong
                }
                disconnect()
            }
            fileSize
        }
    }

    suspend fun downloadFile(
        url: String,
        file: File,
        downloadProgressFun: ((byteRead: Long, byteTotal: Long) -> Unit)?, onDone: (suc: Boolean) -> Unit
    ) {
        return withContext(Dispatchers.IO) {
            var fileFullyDownloaded = true
            val urlStorage = URL(url)
            val urlConnection = urlStorage.openConnection() as HttpURLConnection
            urlConnection.connectTimeout = 70000
            urlConnection.readTimeout = 70000
            urlConnection.requestMethod = "GET"
            val responseCode = urlConnection.responseCode
            if (responseCode >= 200 && responseCode < 300) {
                val fileSize = urlConnection.contentLengthLong
                if (file.length() < fileSize) {
                    val bis = urlConnection.inputStream.buffered()
                    val out = file.outputStream().buffered()
                    val buffer = ByteArray(256 * 1024)
                    var bytesRead: Int
                    var tmpTotal = 0L
                    while (bis.read(buffer, 0, 256 * 1024).also { bytesRead = it } >= 0) {
                        out.write(buffer, 0, bytesRead)
                        if (fileSize > 0) {
                            tmpTotal += bytesRead
                            downloadProgressFun?.invoke(
                                tmpTotal,
                                fileSize
                            )
                        }
                    }
                    out.close()
                    bis.close()
                    fileFullyDownloaded = true
                    if (fileSize > 0 && file.length() < fileSize) {
                        if (!file.delete()) {
                            file.deleteRecursively()
                        }
                        fileFullyDownloaded = false
                    }
                }
            } else {
                if (!file.delete()) {
                    file.deleteRecursively()
                }
                fileFullyDownloaded = false
            }
            urlConnection.disconnect()
            onDone(fileFullyDownloaded)
        }
    }

    suspend fun updateFirebaseToken(
        context: Context, token: String,
        retryCount: Int = 0
    ): String? {
        if (!context.isNetworkAvailable()) {
            context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE).edit {
                putBoolean("pending_token_update", true)
            }
            return "No Internet connection"
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("updateToken:Retry attempts exceeded, Please try again")
            context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE).edit {
                putBoolean("pending_token_update", true)
            }
            return "UpdateToken:Retry attempts exceeded, Please try again"
        }
        if (apiService == null) {
            logMessage("updateToken:Api client not initialized yet to update token")
            return "Not initialized yet"
        }
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                packageInfo.versionCode
            }
            val response =
                apiService!!.updateUser(versionCode, token.toBase64())
            when {
                response.code() == 403 -> "emptyList()"
                response.isSuccessful -> {
                    val errorResponse = response.body()?.string() ?: "{}"
                    logMessage("code:" + response.code() + "=> update Token Response: " + errorResponse)
                    context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
                        .edit {
                            putBoolean("pending_token_update", false)
                        }
                    null
                }
                response.code() >= 400 -> {
                    val errorResponse = response.errorBody()?.string()
                    if (errorResponse != null) {
                        try {
                            logMessage("code:" + response.code() + "=> Error Token Response: " + errorResponse)
                            val jObject = JSONObject(errorResponse)
                            jObject.getString("message") ?: "Unknown Error, Please try later"
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            "Unknown Error, Please try later"
                        }
                    } else {
                        "Unknown Error, Please try later"
                    }
                }
                else -> "Unknown Error, Please try later"
            }
        } catch (e: Exception) {
            "Unknown Error, Please try later"
        }
    }

    private suspend fun updateUserInfo(context: Context,
                                       retryCount: Int = 0): String? {
        if (!context.isNetworkAvailable()) {
            return "No Internet connection"
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("updateToken:Retry attempts exceeded, Please try again")
            return "UpdateToken:Retry attempts exceeded, Please try again"
        }
        if (apiService == null) return "Client Not initialized yet"
        return try {
            val preferences = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
            var ipDataString = preferences.getString("ip_data", null)
            if (ipDataString.isNullOrEmpty()) {
                //download data again
                loadCountry(preferences.edit())
                ipDataString = preferences.getString("ip_data", null)
            }
            ipDataString ?: return "No User Data"
            val c: JSONObject = JSONObject(ipDataString)
            val locObj = c.optJSONObject("location")
            val lat = locObj?.optDouble("latitude",0.0) ?: 0.0
            val lon = locObj?.optDouble("longitude",0.0) ?: 0.0
            val city = c.optJSONObject("city")?.getName() ?: ""
            val jsonArray = c.optJSONArray("subdivisions")
            val state = if ((jsonArray?.length() ?: 0)>0)jsonArray?.getJSONObject(0)?.getName() ?: "" else ""
            val latlonArray = arrayOf(if(lat!=0.0)lat.toString() else "", if (lon!=0.0)lon.toString() else "")
            val countryCode = preferences.getString("countryCode", "") ?: return "No CountryCode"
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                packageInfo.versionCode
            }
            val token = getToken() ?: ""
            val response =
                apiService!!.updateUserInfo(versionCode,
                    token.toBase64(),
                    latlonArray[0].toBase64(),
                    latlonArray[1].toBase64(),
                    city.toBase64(),
                    state.toBase64(),
                    countryCode.toBase64()
                    )
            when {
                response.code() == 403 -> "Error in updating user Info"
                response.isSuccessful -> {
                    val errorResponse = response.body()?.string() ?: "{}"
                    logMessage("code:" + response.code() + "=> update Token Response: " + errorResponse)
                    preferences.edit {
                        putBoolean("pending_token_update", false)
                        putBoolean("pending_l_data", false)
                    }
                    null
                }
                response.code() == 400 -> {
                    val errorResponse = response.errorBody()?.string()
                    if (errorResponse != null) {
                        try {
                            val jObject = JSONObject(errorResponse)
                            jObject.getString("message") ?: "Unknown Error, Please try later"
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            "Unknown Error, Please try later"
                        }
                    } else {
                        "Unknown Error, Please try later"
                    }
                }
                else -> "Unknown Error, Please try later"
            }
        } catch (e: Exception) {
            "Unknown Error, Please try later"
        }
    }
}
