package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.core.content.edit
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.welrovan.smart.android.beta.BuildConfig
import com.welrovan.smart.android.beta.common.Crash
import com.welrovan.smart.android.beta.common.ServerSetting
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.QueryType
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.byShift
import com.welrovan.smart.android.beta.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.beta.dytheme.utils.parseTimeToMs
import com.welrovan.smart.android.beta.dytheme.utils.toCreatedTime
import com.welrovan.smart.android.beta.dytheme.utils.toDyTheme
import com.welrovan.smart.android.beta.dytheme.utils.toDyWallpaper
import com.welrovan.smart.android.beta.dytheme.utils.toIntList
import com.welrovan.smart.android.beta.dytheme.utils.toTime
import com.welrovan.smart.android.beta.dytheme.utils.toValidBaseFileUrl
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils
import com.welrovan.smart.android.news.trends.TrendsApiFactory
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.cert.CertPathValidatorException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.text.trimIndent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds a single shared API client, built on demand; the two flags track an app-version update and
 * a client reset that are in progress.
 */
object ApiService {
    /**
     * Both bases are getters, so every read passes the default through ServerSetting.url again,
     * and each new client takes whatever that returns at build time.
     */
    private val BASE_ENDPOINT get() = ServerSetting.url("https://themeserver.example/javaapi/app/v1/")
    private val BASE_URL get() = ServerSetting.url("https://themeserver.example")
    /**
     * The retry cap used by updateFirebaseToken, updateUserInfo and updateAppVersionInBackground;
     * the other request methods compare against the literal 2, which has the same value.
     */
    private const val MAX_RETRY = 2
    /**
     * The shared client. Null means none has been built yet or resetClient has cleared it, and
     * nearly every request method reacts to null by running init and then calling itself again.
     */
    internal var apiService: IApiService? = null
    /**
     * Wall-clock milliseconds at which the current client was built; shouldRecreateClient measures
     * the client's age from this value.
     */
    internal var clientIntTime: Long = 0L
    internal lateinit var database: DyThemesDatabase
    /**
     * Set back to 0 each time this object builds a client.
     */
    internal var errorCount = 0
    /**
     * When true, shouldRecreateClient reports true whatever the client's age; every client build
     * in this object clears it again.
     */
    internal var errorOnIntercept = false
    /**
     * Set while init, initAct or initDy build a client. Callers that see it wait a fixed 2 to 4
     * seconds and then carry on, so it works as a hint rather than a lock.
     */
    internal var initializing = false
    /**
     * True while updateAppVersionInBackground is sending the version; its finally block clears it
     * on every exit.
     */
    var isAppUpdateInProgress = false
    /**
     * Set by resetClient for the length of its init call, so a second reset in that window waits
     * instead of blanking the uuid again.
     */
    private var isReinitializing = false
    private val LOG_TAG = "ApiService"
    /**
     * The file base is chosen by SDK level on every read: below 25 the plain-http base, from 25 on
     * the https base.
     */
    val BASE_FILE_URL
        get() = if (Build.VERSION.SDK_INT < 25) ServerSetting.url("http://themefiles.example") else ServerSetting.url("https://themefiles.example:8443")

    // The client is rebuilt after 30 minutes or after an intercept error
    private fun shouldRecreateClient(): Boolean {
        // Example: a client built at 1,000,000 ms is stale at 2,800,001 ms, because the gap then
        // exceeds 1,800,000 ms.
        return (System.currentTimeMillis() - clientIntTime > 1800000L) || errorOnIntercept
    }

    /**
     * Reports only that a client object exists; a client older than 30 minutes still counts as
     * initialised here.
     */
    fun isInitialized(): Boolean {
        return apiService != null
    }

    fun getDatabase(context: Context): DyThemesDatabase {
        // The lateinit reference is assigned once, and later calls return that same database
        // whatever context they pass.
        if (!::database.isInitialized) {
            database = DyThemesDatabase.getDatabase(context)
        }
        return database
    }

    /**
     * Lets other code test the lateinit before touching it, since reading it while unassigned
     * throws.
     */
    internal fun hasDatabase(): Boolean = ::database.isInitialized

    // The client of initDy and initAct: the stored uuid in every request, timeouts as in initClient.
    private fun getOkHttpClient(context: Context): OkHttpClient {
        // A missing uuid gives an empty string, so the interceptor is still installed, just with
        // no uuid value to send.
        val uuid = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).getString("uuid", "") ?: ""
        return OkHttpClient.Builder().addInterceptor(ApiServiceInterceptor(context, uuid))
            .connectTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS).build()
    }

    /**
     * Builds the client in the background and returns at once; nothing tells the caller when the
     * client is ready or whether the build worked.
     */
    fun initDy(context: Context) {
        // Returns without doing anything while a build is running, or while the current client is
        // younger than 30 minutes and no intercept error is flagged.
        if (initializing) return
        if (apiService != null && !shouldRecreateClient()) {
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            this.initDy(context)
            initializing = true
            // The pending flags come from the UserRemoteConfig preferences, while the choice
            // between a token update and a user-info update comes from Firebase Remote Config.
            val preferences = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
            val remoteCfg = FirebaseRemoteConfig.getInstance()
            // Checked again inside the coroutine: if a fresh client appeared in the meantime, no
            // new client is built and only a pending token update is followed up.
            if (apiService != null && !shouldRecreateClient()) {
                if (preferences.getBoolean("pending_token_update", false)) {
                    // The remote config fetch completes asynchronously, so initializing has
                    // already been cleared by the time this listener runs.
                    remoteCfg.fetchAndActivate().addOnCompleteListener { cfgData ->
                        cfgData.result?.let {
                            // A true flag sends only the FCM token and a false flag sends the full
                            // location and country record; both first make sure a client exists
                            // through initAct.
                            if (remoteCfg.getBoolean("isItTimeToUpdateUserInfo")) {
                                GlobalScope.launch(Dispatchers.IO) {
                                    initAct(context)
                                    updateFirebaseToken(context, getToken()!!)
                                }
                            } else {
                                GlobalScope.launch(Dispatchers.IO) {
                                    initAct(context)
                                    updateUserInfo(context)
                                }
                            }
                        }
                    }
                }
                // Cleared before the return so later initDy or init calls are not told a build is
                // still running.
                initializing = false
                return@launch
            }
            // Counters are reset before the build so the new client starts with no recorded
            // errors.
            errorCount = 0
            errorOnIntercept = false
            // These two checks only log; the pending updates themselves are sent later by init or
            // by the remote-config branch below.
            if (preferences.getBoolean("pending_token_update", false)) {
                logMessage("pending token not update yet")
            }
            if (preferences.getBoolean("pending_l_data", false)) {
                logMessage("pending location data not update yet")
            }
            logMessage("Initializing Client multiple time Today: $errorCount")
            // Unlike initClient, this client targets BASE_ENDPOINT, so whichever builder ran last
            // decides which server base the shared apiService talks to.
            val retrofit = Retrofit.Builder().apply {
                baseUrl(BASE_ENDPOINT)
                addConverterFactory(GsonConverterFactory.create())
                client(getOkHttpClient(context))
            }.build()
            // The client is assigned first; clearing initializing and stamping clientIntTime right
            // after it marks the client as fresh for shouldRecreateClient.
            apiService = retrofit.create(IApiService::class.java)
            initializing = false
            clientIntTime = System.currentTimeMillis()
            // The listener runs on the main thread, so its requests go to the IO dispatcher.
            remoteCfg.fetchAndActivate().addOnCompleteListener { cfgData ->
                cfgData.result?.let {
                    // After every fresh build, the same remote-config choice runs whether or not
                    // an update is pending, so each build pushes either the token or the user info
                    // once when the fetch yields a result.
                    if (remoteCfg.getBoolean("isItTimeToUpdateUserInfo")) {
                        GlobalScope.launch(Dispatchers.IO) {
                            updateFirebaseToken(context, getToken()!!)
                        }
                    } else {
                        GlobalScope.launch(Dispatchers.IO) {
                            updateUserInfo(context)
                        }
                    }
                }
            }
            // Also clears the flag that resetClient sets, so a reset is not left marked as running
            // once this build finishes.
            isReinitializing = false
        }
    }

    /**
     * Suspending form of initDy: it makes sure a client exists before returning, and every path
     * that completes returns true.
     */
    suspend fun initAct(context: Context): Boolean {
        // Unlike initDy, this also assigns the database, since the callers go on to use it.
        if (!::database.isInitialized) {
            database = DyThemesDatabase.getDatabase(context)
        }
        // Waits one fixed 3 s for a running build and does not check the flag again afterwards.
        if (initializing) {
            logMessage("Already Initializing wait")
            delay(3000)
        }
        // A fresh client is reused; a stale one, or one flagged by an intercept error, is rebuilt
        // below.
        if (apiService != null && !shouldRecreateClient()) {
            return true
        }
        // The build runs on the IO dispatcher and uses BASE_ENDPOINT with the uuid interceptor,
        // the same kind of client initDy builds.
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

    /**
     * Asks the server for the size with a HEAD request, so no body is transferred.
     */
    suspend fun findFileSize(urlString: String): Long {
        return withContext(Dispatchers.IO) {
            val url = URL(urlString)
            // Stays 0 for any status other than 200, for example 206 or 404, and when the
            // connection is not an HTTP one.
            var fileSize: Long = 0
            (url.openConnection() as? HttpURLConnection)?.apply {
                requestMethod = "HEAD"
                connectTimeout = 60000
                readTimeout = 60000
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // contentLengthLong is -1 when the server sends no Content-Length, so a 200
                    // without that header returns -1 rather than 0.
                    fileSize = contentLengthLong
                }
                disconnect()
            }
            fileSize
        }
    }

    /**
     * Writes the URL's body into file and reports through onDone, which runs on the IO dispatcher
     * after the transfer ends.
     */
    suspend fun downloadFile(
        url: String,
        file: File,
        downloadProgressFun: ((byteRead: Long, byteTotal: Long) -> Unit)?, onDone: (suc: Boolean) -> Unit
    ) {
        return withContext(Dispatchers.IO) {
            // Starts true, so a local file already at least as long as the server's length skips
            // the transfer and still reports success.
            var fileFullyDownloaded = true
            try {
            val urlStorage = URL(url)
            val urlConnection = urlStorage.openConnection() as HttpURLConnection
            // 70 s limits for both connecting and each read, longer than the 60 s that
            // findFileSize uses.
            urlConnection.connectTimeout = 70000
            urlConnection.readTimeout = 70000
            urlConnection.requestMethod = "GET"
            val responseCode = urlConnection.responseCode
            // Any 2xx code counts as success; everything else takes the delete branch below.
            if (responseCode >= 200 && responseCode < 300) {
                val fileSize = urlConnection.contentLengthLong
                // Downloads when the length is unknown or the local file is shorter. Example:
                // server length 5,000,000 with a local 1,200,000-byte file downloads again, while
                // a local 5,000,000-byte file does not.
                if (fileSize < 0 || file.length() < fileSize) {
                    val bis = urlConnection.inputStream.buffered()
                    // outputStream opens the file without append, so a partial file is overwritten
                    // from the first byte rather than resumed.
                    val out = file.outputStream().buffered()
                    // 256 * 1024 = 262,144 bytes per read.
                    val buffer = ByteArray(256 * 1024)
                    var bytesRead: Int
                    var tmpTotal = 0L
                    // read returns -1 at the end of the stream; a read of 0 bytes does not end the
                    // loop.
                    while (bis.read(buffer, 0, 256 * 1024).also { bytesRead = it } >= 0) {
                        out.write(buffer, 0, bytesRead)
                        // Progress is reported only when the length is known; an unknown length
                        // gets no progress callbacks at all.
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
                    // A short transfer is thrown away. Example: 4,000,000 bytes received of
                    // 5,000,000 deletes the file and reports false; with an unknown length nothing
                    // is checked.
                    if (fileSize > 0 && file.length() < fileSize) {
                        if (!file.delete()) {
                            // deleteRecursively is the fallback when delete fails, which also
                            // covers a directory sitting at that path.
                            file.deleteRecursively()
                        }
                        fileFullyDownloaded = false
                    }
                }
            } else {
                // A non-2xx reply removes whatever was at the path, even a complete earlier
                // download.
                if (!file.delete()) {
                    file.deleteRecursively()
                }
                fileFullyDownloaded = false
            }
            urlConnection.disconnect()
            } catch (e: IOException) {
                file.delete()
                fileFullyDownloaded = false
            }
            onDone(fileFullyDownloaded)
        }
    }

    /**
     * Returns null when the server accepted the token, otherwise a message; offline and over-limit
     * calls also mark the token update as pending in UserRemoteConfig.
     */
    suspend fun updateFirebaseToken(
        context: Context, token: String,
        retryCount: Int = 0
    ): String? {
        // No request is made offline; the pending flag lets init or initDy send the token later.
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
        // Without a client the pending flag is left unchanged and no request is made.
        if (apiService == null) {
            logMessage("updateToken:Api client not initialized yet to update token")
            return "Not initialized yet"
        }
        return try {
            // The version code is read from the installed package; on Android P and later the long
            // code is narrowed to Int.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                packageInfo.versionCode
            }
            val response =
                apiService!!.updateUser(versionCode, token.toBase64())
            when {
                // A 403 returns the non-null text emptyList(), so callers see a failure and the
                // pending flag keeps its previous value.
                response.code() == 403 -> "emptyList()"
                // Only a successful reply clears the pending token flag.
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
                            // getString throws when the message key is absent, and the catch below
                            // turns that into the generic text.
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

    /**
     * Sends location, city, state, country and token to the server; returns null on success,
     * otherwise a message. Unlike updateFirebaseToken, failures here never set a pending flag.
     */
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
            // When ip_data is empty, loadCountry is asked to fetch it; it commits synchronously,
            // so the reread below sees any value it stored.
            if (ipDataString.isNullOrEmpty()) {
                //download data again
                loadCountry(preferences.edit())
                // If the fetched response carries an ip key, loadCountry stores it as ip_data2
                // instead, so this still reads null and the method returns No User Data.
                ipDataString = preferences.getString("ip_data", null)
            }
            ipDataString ?: return "No User Data"
            val ipData: JSONObject = JSONObject(ipDataString)
            val locObj = ipData.optJSONObject("location")
            // A missing location object or missing coordinate falls back to 0.0.
            val lat = locObj?.optDouble("latitude",0.0) ?: 0.0
            val lon = locObj?.optDouble("longitude",0.0) ?: 0.0
            val city = ipData.optJSONObject("city")?.getName() ?: ""
            val jsonArray = ipData.optJSONArray("subdivisions")
            // State is the name of the first subdivision only; an empty or absent array gives an
            // empty string.
            val state = if ((jsonArray?.length() ?: 0)>0)jsonArray?.getJSONObject(0)?.getName() ?: "" else ""
            // A 0.0 coordinate is sent as an empty string. Example: latitude 48.85 becomes
            // "48.85", and a missing longitude becomes "".
            val latlonArray = arrayOf(if(lat!=0.0)lat.toString() else "", if (lon!=0.0)lon.toString() else "")
            // getString with a default of empty text returns that default when the key is absent,
            // so a missing code is sent as an empty encoded field.
            val countryCode = preferences.getString("countryCode", "") ?: return "No CountryCode"
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                packageInfo.versionCode
            }
            // A missing FCM token is sent as an empty field rather than failing the update.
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
                // A 403 returns a fixed message and leaves both pending flags set.
                response.code() == 403 -> "Error in updating user Info"
                // Success clears both pending flags, the location one and the token one.
                response.isSuccessful -> {
                    val errorResponse = response.body()?.string() ?: "{}"
                    logMessage("code:" + response.code() + "=> update Token Response: " + errorResponse)
                    preferences.edit {
                        putBoolean("pending_token_update", false)
                        putBoolean("pending_l_data", false)
                    }
                    null
                }
                // Only a 400 body is parsed for a message; any other failing code gives the
                // generic text.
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

    /**
     * Starts a background version update; it returns before the server answers and reports nothing
     * to the caller.
     */
    fun updateAppVersion(context: Context, appVersion: Int) {
        // Offline calls return at once and do not touch update_needed.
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
            // initClient builds synchronously from the stored uuid, so the second null check below
            // sees its result at once.
            initClient(uuid, context)
        }
        // initClient can still leave the client null, so check again before launching the update.
        if (apiService == null) {
            logMessage("updateAppVersion:Api client not initialized yet to update", true)
            return
        }
        try {
            // The request runs in its own coroutine; isAppUpdateInProgress is raised inside that
            // coroutine, not here.
            GlobalScope.launch(Dispatchers.IO) {
                updateAppVersionInBackground(appVersion, context)
            }
        } catch (e: Exception) {
            isAppUpdateInProgress = false
        }
    }

    // Clears "update_needed" once the server has the version (CMMAppFilter re-sends while it is set).
    private suspend fun updateAppVersionInBackground(appVersion: Int, context: Context, retryCount: Int = 0) {
        // The client is read once per call; a retry after a 401 reads the new client that
        // resetClient built.
        val api = apiService ?: return
        isAppUpdateInProgress = true
        try {
            val response = api.updateAppVersion(appVersion)
            if (response.isSuccessful) {
                context.getSharedPreferences("app_version", Context.MODE_PRIVATE).edit { putBoolean("update_needed", false) }
            } else if (response.code() == 401 && retryCount < MAX_RETRY && resetClient(context)) {
                updateAppVersionInBackground(appVersion, context, retryCount + 1)
            }
        } catch (e: Exception) {
            // Any exception ends the update quietly, and update_needed stays set.
            logMessage("updateAppVersion: ${e.message}")
        } finally {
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
        // Offline calls return at once without using up a retry.
        if (!isNetworkAvailable(context)) return "No Internet connection"
        // Caps the retries after init: each successful init retries with retryCount + 1, so at
        // most two extra calls happen before this message.
        if (retryCount >= 2) {
            logMessage("reportContent:Retry attempts exceeded, Please try again", false)
            return "Retry attempts exceeded, Please try again"
        }
        // With no client, waits 500 ms, runs init and, on success, calls itself again with
        // retryCount plus 1.
        val api = apiService ?: run {
            delay(500)
            val res = init(context)
            if (res == InitResult.SUCCESS) return reportContent(context, id, type, reason, additionalNotes, retryCount + 1)
            return "Error initializing"
        }
        return try {
            // Any type other than Theme or IconPack is sent as "wallpaper".
            val tType = if (type == TagType.Theme) "theme" else if (type == TagType.IconPack) "icon" else "wallpaper"
            // All four fields are sent trimmed and Base64 encoded; the id is turned into text
            // first.
            val response = api.report(
                id.toString().toBase64(),
                tType.toBase64(),
                reason.toBase64(),
                additionalNotes.toBase64()
            )

            // A 403 returns the non-null text emptyList(), which callers read as a failed report.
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
                        // getString throws when message is missing; the catch logs it and the
                        // method falls through to defaultError.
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
        // A null JSON result from loadJSON returns null, and nothing is written or subscribed.
        val huaweiParsedObject = loadJSON() ?: return null
        val countryCode = if (huaweiParsedObject.has("ip")) {
            huaweiParsedObject.optString("countrycode", "")
        } else huaweiParsedObject.getJSONObject("country").optString("iso_code", "")
        // Locale.ROOT keeps the check stable on every device; under a Turkish locale "in" would
        // become "İN" and never match.
        val isIndia = countryCode.uppercase(Locale.ROOT) == "IN"
        if (countryCode.isNotEmpty()) {
            // The dial code is looked up from the country code through TrendsApiFactory and stored
            // next to it.
            val dialCode = TrendsApiFactory.getDialCode(countryCode)
            mEditor.putBoolean("isIndia", isIndia)
                .putString("dialing_code", dialCode)
                .putString("countryCode", countryCode)
            if (huaweiParsedObject.has("ip")) {
                mEditor.putString("ip_data2", huaweiParsedObject.toString())
            } else {
                mEditor.putString("ip_data", huaweiParsedObject.toString())
            }
            // commit writes synchronously, so callers such as updateUserInfo and init can read
            // countryCode and ip_data right after this returns.
            mEditor.commit()
        }
        // A failed topic subscription does not change the returned country code.
        try {
            // The device is subscribed to an FCM topic named by the country code.
            if (countryCode.isNotEmpty()) subscribe(countryCode)
        } catch (ignored: Exception) {
        }
        return countryCode
    }

    /**
     * Runs fetchJsonInBackground on the IO dispatcher; a null result means no country data was
     * obtained.
     */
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

    /**
     * The extension and this function would both compile to toBase64(String) on the object, so the
     * JvmName gives this one a different JVM name. init calls this plain-argument form.
     */
    @JvmName("toBase64Of")
    private fun toBase64(value: String): String = value.toBase64()

    /**
     * Waits for the FCM registration token; any failure gives null.
     */
    private suspend fun getToken(): String? {
        try {
            return FirebaseMessaging.getInstance().token.await()
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Fire-and-forget form of subscribe for callers outside a coroutine.
     */
    fun subscribeFirebase(code: String) {
        GlobalScope.launch(Dispatchers.IO) {
            subscribeFirebaseInBackground(code)
        }
    }

    private suspend fun subscribeFirebaseInBackground(code: String) = subscribe(code)

    /**
     * A failed subscription returns without logging; the log line runs only once the topic task
     * has completed.
     */
    suspend fun subscribe(code: String) {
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

    /**
     * Any result other than SUCCESS, such as services that need an update, counts as unavailable,
     * as does an exception from the check.
     */
    private fun isGooglePlayServicesAvailable(context: Context): Boolean {
        try {
            return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (ignored: Exception) {
        }
        return false
    }

    /**
     * Throws away the client and the stored uuid and creates a new server-side user through init;
     * returns whether that succeeded.
     */
    private suspend fun resetClient(context: Context): Boolean {
        // While another reset runs, wait 4 s and report whether a client exists rather than start
        // a second init.
        if (isReinitializing) {
            delay(4000)
            return apiService != null
        }
        // Clearing the client first makes init skip its early SUCCESS return and build again.
        apiService = null
        val mPrefs: SharedPreferences = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
        val mEditor = mPrefs.edit()
        // The stored uuid is blanked before init runs.
        mEditor.putString("uuid", "")
        mEditor.commit()
        // Raised just before init runs and lowered right after it, so the flag spans exactly the
        // init call.
        isReinitializing = true
        // With the uuid blanked, init takes the create-user path and asks the server for a new
        // uuid; if another init holds the initializing flag, this waits 4 s and reports that one's
        // result instead.
        val initResult = init(context, 0)
        logMessage("Re-Initializing result:=> $initResult")
        isReinitializing = false
        // Any result other than SUCCESS, including FAILED_NO_NETWORK, makes the callers give up
        // their retry.
        return initResult == InitResult.SUCCESS
    }

    /**
     * Makes sure a usable client exists, creating a server-side user first if no uuid is stored,
     * and reports the outcome as an InitResult.
     */
    suspend fun init(context: Context, retryCount: Int = 0): InitResult {
        // The database is assigned before any early return, so callers may use it whenever init
        // returns.
        getDatabase(context)
        // An existing client counts as success even if it is older than 30 minutes; init does not
        // check staleness.
        if (null != apiService) {
            return InitResult.SUCCESS
        }

        // Caps the retries started below when no country is found. Attempts 0 and 1 run, and the
        // call with retryCount 2 gives up.
        if (retryCount >= 2) {
            return InitResult.ATTEMPT_FAILED
        }

        // If another call is already initializing, this one waits 4 s and reports whatever that
        // call produced instead of starting a second attempt. It never retries from here.
        if (initializing) {
            delay(4000)
            return if (null != apiService) {
                InitResult.SUCCESS
            } else {
                InitResult.ATTEMPT_FAILED
            }
        } else {
            logMessage("Initializing attempt $retryCount")
            initializing = true
        }

        val sp = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
        // Country, IP data and pending updates are kept where updateUserInfo, initDy and GameZopUtils read them.
        val userPrefs = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
        val uuid = sp.getString("uuid", "")

        // A stored uuid means the user already exists. Only the client is rebuilt and any pending
        // location or token update is sent, so no network check is needed on this path.
        if (!uuid.isNullOrEmpty()) {
            // Only reached with no client, so this builds one from the stored uuid synchronously
            // before any pending update is sent.
            initClient(uuid, context)

            // Location takes priority: when both flags are pending only updateUserInfo runs, and
            // its success clears the token flag as well.
            if (userPrefs.getBoolean("pending_l_data", false)) {
                // The update's result is only logged; init reports SUCCESS whether or not it
                // worked.
                val firebase_status = updateUserInfo(context)
                logMessage("firebase_status: ${firebase_status ?: "success"} ")
                initializing = false
                return InitResult.SUCCESS
            } else if (userPrefs.getBoolean("pending_token_update", false)) {
                // Without an FCM token the pending flag stays set and init still reports SUCCESS.
                val token = getToken() ?: return InitResult.SUCCESS.also { initializing = false }
                val firebase_status = updateFirebaseToken(context, token)
                logMessage("firebase_status: ${firebase_status ?: "success"} ")
                initializing = false
                return InitResult.SUCCESS
            }

            initializing = false
            return InitResult.SUCCESS

        } else {
            if (!context.isNetworkAvailable()) {
                initializing = false
                return InitResult.FAILED_NO_NETWORK
            }
        }

        // Only reached without a stored uuid and with network. A cached country code is used as it
        // is; otherwise one lookup is made.
        var country = userPrefs.getString("countryCode", "")

        if (country.isNullOrEmpty()) {
            val editor = userPrefs.edit()
            country = loadCountry(editor)
        }

        // Without a country no user is created. The flag is cleared before recursing so the next
        // attempt is not treated as a concurrent one.
        if (country.isNullOrEmpty()) {
            delay(2000)
            initializing = false
            return init(context, retryCount + 1)
        }

        var lat: String = ""
        var lon: String = ""
        var city: String = ""
        var state: String = ""

        // Only ip_data is read; a response that loadCountry stored as ip_data2 leaves location,
        // city and state empty.
        var ipData = userPrefs.getString("ip_data", null)
        if (null != ipData) {
            val ipDataJsonObj = JSONObject(ipData)
            val locJsonObj = ipDataJsonObj.optJSONObject("location")
            val latD = locJsonObj?.optDouble("latitude", 0.0) ?: 0.0
            val lonD = locJsonObj?.optDouble("longitude", 0.0) ?: 0.0

            val cityObj = ipDataJsonObj.optJSONObject("city")
            // City and state names go through getName, so a name found under none of en, de, fr or
            // es is sent as empty.
            city = cityObj?.getName() ?: ""

            val subdJsonArr = ipDataJsonObj.optJSONArray("subdivisions")
            if ((subdJsonArr?.length() ?: 0) > 0) {
                val subdObj = subdJsonArr?.getJSONObject(0)
                state = subdObj?.getName() ?: ""
            }

            // 0.0 is the fallback for a missing coordinate, so it is sent as an empty string
            // rather than "0.0".
            if (latD != 0.0) lat = latD.toString()
            if (lonD != 0.0) lon = lonD.toString()

        } else {
            // Without IP data, location is marked pending so a later init with a stored uuid sends
            // it through updateUserInfo.
            val editor = userPrefs.edit()
            editor.putBoolean("pending_l_data", true)
            editor.apply()
        }

        try {
            // crashUid is sent as its own createUser field and stands in for the token when none
            // is available; a null value ends init here.
            val crashUid = Crash.getUserid(context) ?: return InitResult.FAILED_NO_TOKEN.also { initializing = false }
            // Measures how long the FCM token takes to arrive, on the monotonic clock.
            val firebaseStart = SystemClock.elapsedRealtime()
            @Suppress("LocalVariableName")
            val token = getToken() ?: run {
                // With no token, crashUid is sent in its place when Play Services is missing or a
                // token update is already pending. The flag asks for the real token to be sent
                // later. Otherwise init fails with FAILED_NO_TOKEN.
                if (!isGooglePlayServicesAvailable(context) || userPrefs.getBoolean("pending_token_update", false)) {
                    val editor = userPrefs.edit()
                    editor.putBoolean("pending_token_update", true)
                    editor.apply()
                    crashUid
                } else return InitResult.FAILED_NO_TOKEN.also { initializing = false }
            }
            logMessage("Loading firebase time:=> ${SystemClock.elapsedRealtime() - firebaseStart}ms")
            val pkg = context.packageName
            // The version code is read through ThemeUtils for this app's own package and sent as a
            // plain number.
            val available_vc = ThemeUtils.get().getVersionCode(context, pkg)

            /******* LOGGING *****/
            logMessage("token: $token")
            // These values reach logcat only in debug builds, since none of these calls passes
            // force.
            logMessage("country: $country")
            logMessage("lat,lon: $lat,$lon")
            logMessage("city: $city")
            logMessage("state: $state")

            // The first createUser field is computed at run time with byShift and then encoded
            // like the rest.
            val v1 = "mdlekrohnl".byShift(-3)

            // This one-off client has no ApiServiceInterceptor or custom timeouts, since no uuid exists
            // yet.
            val build: Retrofit = Retrofit.Builder()
                .baseUrl(ServerSetting.url("https://api.launcher.example/javaapi/cmm/v1/"))
                .build()

            // This local shadows the shared property, which stays null until initClient runs with
            // the new uuid.
            val apiService = build.create(IApiService::class.java)

            // Every text field is trimmed and Base64 encoded through toBase64Of, the fixed text
            // beta included; only the version code goes as a number.
            val response = apiService.createUser(
                toBase64(v1), toBase64(token),
                toBase64(crashUid), toBase64(country),
                toBase64("beta"), available_vc,
                toBase64(lat), toBase64(lon),
                toBase64(city), toBase64(state),
            )
            if (response.isSuccessful) {
                // A missing body parses as an empty object, which yields an empty uuid and ends in
                // ATTEMPT_FAILED.
                val jsonResponse = response.body()?.string() ?: "{}"
                logMessage("code:" + response.code() + "=> Response: $jsonResponse")

                val json = JSONObject(jsonResponse)
                // optString returns an empty string when uuid is missing.
                val newUuid = json.optString("uuid")
                // Only a non-empty uuid is stored, so the next init takes the stored-uuid path.
                if (newUuid.length > 0) {
                    val editor = sp.edit()
                    editor.putString("uuid", newUuid)
                    editor.apply()

                    // Builds the shared client with the new uuid before the flag is cleared, so
                    // callers that wake after their 4 s wait find it.
                    initClient(newUuid, context)
                    initializing = false
                    return InitResult.SUCCESS
                }
            } else {
                logMessage("code:" + response.code() + "=> Response: " + response.errorBody()?.string())
            }
        } catch (psex: CertPathValidatorException) {
            // A certificate validation failure is logged apart from other errors but ends in the
            // same ATTEMPT_FAILED.
            logMessage("Error CertPathValidatorException creating user: " + psex.message)

        } catch (ex: Exception) {
            logMessage("Error while creating user: " + ex.message)
        }
        // Reached on an unsuccessful reply, an empty uuid or any exception.
        initializing = false
        return InitResult.ATTEMPT_FAILED
    }

    /**
     * Returns the first name present in the order en, de, fr, es. It returns "" when "names" is
     * absent or none of these keys exist.
     */
    fun JSONObject.getName(): String {
        // Example: names {"de":"Wien","fr":"Vienne"} gives Wien. An en key with an empty value
        // still wins, giving empty text even when de is filled.
        return optJSONObject("names")?.let { nameField ->
            try {
                when {
                    nameField.has("en") -> nameField.optString("en", "")
                    nameField.has("de") -> nameField.optString("de", "")
                    nameField.has("fr") -> nameField.optString("fr", "")
                    nameField.has("es") -> nameField.optString("es", "")
                    else -> ""
                }
            } catch (ex: Exception) {
                ""
            }
        } ?: ""
    }

    /**
     * Each new client replaces apiService, resets errorCount and errorOnIntercept, and records
     * clientIntTime.
     */
    internal fun initClient(uuid: String, context: Context) {
        // Synchronous and not guarded by initializing; it uses the launcher API base rather than
        // BASE_ENDPOINT, with the same timeouts and uuid interceptor as getOkHttpClient.
        errorCount = 0
        val builder = Retrofit.Builder()
            .baseUrl(ServerSetting.url("https://api.launcher.example/javaapi/cmm/v1/"))

        val interceptor = ApiServiceInterceptor(context, uuid)
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.addInterceptor(interceptor)
        clientBuilder.connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
        builder.client(clientBuilder.build())

        val build: Retrofit = builder.build()
        apiService = build.create(IApiService::class.java)
        clientIntTime = System.currentTimeMillis()
        errorOnIntercept = false
    }

    /**
     * Returns (themes, wallpapers, success). On any failure both lists are empty and the flag is
     * false. retryCount starts the attempt budget, and a value of 2 or more stops immediately.
     */
    suspend fun getTopAll(context: Context, retryCount: Int): Triple<List<DyThemeEntity>, List<DyWallpaperEntity>, Boolean> {
        // Without network no request or retry is made.
        if (!context.isNetworkAvailable()) {
            return Triple(emptyList(), emptyList(), false)
        }

        // Example: a call at 0 with no client runs init and retries at 1; a 401 there resets and
        // retries at 2, which stops here.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return Triple(emptyList(), emptyList(), false)
        }

        // Creating the client consumes one attempt, so at most one more call follows.
        if (apiService == null) {
            // A failed init ends the call without a retry.
            val dbResult = init(context)
            if (dbResult != InitResult.SUCCESS) {
                return Triple(emptyList(), emptyList(), false)
            }
            return getTopAll(context, retryCount + 1)
        }

        try {
            // Country and city are read from UserRemoteConfig, where loadCountry caches them.
            val prefs = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
            var countryCode = prefs.getString("countryCode", "")
            if (countryCode.isNullOrEmpty()) {
                countryCode = loadCountry(prefs.edit())
            }
            // A country code still null after loadCountry costs an attempt and retries.
            val country = countryCode ?: return getTopAll(context, retryCount + 1)

            // City name from the cached IP lookup, empty when unknown
            var city = ""
            // Only ip_data is read for the city; ip_data2 is not consulted.
            prefs.getString("ip_data", null)?.let {
                city = JSONObject(it).optJSONObject("city")?.getName() ?: ""
            }

            // These println calls write the encoded city and country to standard output in every
            // build, separately from logMessage.
            println("l3=>${city.toBase64()}")
            println("l5=>${country.toBase64()}")
            val api = apiService!!
            // This overload takes only the encoded city and country, unlike the tag-based request
            // that getTopThemes and getTopWallpaper send.
            val response = api.getTopItems(city.toBase64(), country.toBase64())

            // Adding 2 puts the next call at the retry limit, so a 403 ends without another
            // request.
            if (response.code() == 403) {
                return getTopAll(context, retryCount + 2)
            } else if (response.isSuccessful) {
                // A missing body parses as an empty object, giving empty lists but a true flag.
                val body = response.body()?.string() ?: "{}"
                val json = JSONObject(body)

                val themeList = ArrayList<DyThemeEntity>()
                val wallpaperList = ArrayList<DyWallpaperEntity>()

                if (json.has("themes")) {
                    // getJSONObject throws if themes is not an object, and the catch turns that
                    // into the failure result.
                    val theme = json.getJSONObject("themes")
                    theme.optJSONArray("theme")?.let { array ->
                        for (index in 0 until array.length()) {
                            // Entries that are not JSON objects are skipped.
                            val theme = array.optJSONObject(index) ?: continue
                            // Items from this list are built with toDyTheme(0), as in the other
                            // non-recent lists.
                            themeList.add(theme.toDyTheme(0))
                        }
                    }

                    // Theme timestamps go under _Theme keys and wallpaper timestamps under
                    // _Wallpaper keys in the same preferences file.
                    theme.optJSONObject("lastUpdateData")?.let {
                        val lastTagUpdate = it.optString("lastTagUpdate").parseTimeToMs()
                        val lastUpdate = it.optString("lastUpdate").parseTimeToMs()
                        val lastColorUpdate = it.optString("lastColorUpdate").parseTimeToMs()
                        val lastCategoryUpdate = it.optString("lastCategoryUpdate").parseTimeToMs()

                        // The trailing apply is Kotlin's scope function; the this.apply() inside
                        // it is the Editor's apply, which queues the write.
                        context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
                            .edit()
                            .putLong("lastTagUpdate_Theme", lastTagUpdate)
                            .putLong("lastUpdate_Theme", lastUpdate)
                            .putLong("lastColorUpdate_Theme", lastColorUpdate)
                            .putLong("lastCategoryUpdate_Theme", lastCategoryUpdate)
                            .apply {
                                this.apply()
                            }
                    }
                }

                // Wallpapers are parsed the same way as themes and independently of them, so one
                // section can be present without the other.
                if (json.has("wallpapers")) {
                    val wallpapers = json.getJSONObject("wallpapers")
                    wallpapers.optJSONArray("wallpaper")?.let { array ->
                        for (index in 0 until array.length()) {
                            val wallpaper = array.optJSONObject(index) ?: continue
                            wallpaperList.add(wallpaper.toDyWallpaper(0))
                        }
                    }

                    wallpapers.optJSONObject("lastUpdateData")?.let {
                        val lastTagUpdate = it.optString("lastTagUpdate").parseTimeToMs()
                        val lastUpdate = it.optString("lastUpdate").parseTimeToMs()
                        val lastColorUpdate = it.optString("lastColorUpdate").parseTimeToMs()
                        val lastCategoryUpdate = it.optString("lastCategoryUpdate").parseTimeToMs()

                        context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
                            .edit()
                            .putLong("lastTagUpdate_Wallpaper", lastTagUpdate)
                            .putLong("lastUpdate_Wallpaper", lastUpdate)
                            .putLong("lastColorUpdate_Wallpaper", lastColorUpdate)
                            .putLong("lastCategoryUpdate_Wallpaper", lastCategoryUpdate)
                            .apply()
                    }
                }

                val themes = if (themeList.isNotEmpty()) {
                    // Themes are upserted one by one in response order.
                    val dao = database.dyThemesDao()
                    themeList.forEach { theme ->
                        dao.upsert(theme)
                        // Set after the upsert, so downloaded and liked come from local
                        // preferences, not the response.
                        theme.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
                        theme.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, theme.id)
                    }
                    themeList
                } else emptyList()

                val wallpapers = if (wallpaperList.isNotEmpty()) {
                    val dao = database.dyWallpapersDao()
                    wallpaperList.forEach { wallpaper ->
                        dao.upsert(wallpaper)
                        wallpaper.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, wallpaper.uuid)
                        wallpaper.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, wallpaper.id)
                    }
                    // Every wallpaper is stored, but only those with status 1 are returned. Themes
                    // are returned unfiltered.
                    wallpaperList.filter { it.status == 1 }
                } else emptyList()

                // Success is reported even when both lists are empty.
                return Triple(themes, wallpapers, true)
            } else if (response.code() == 401) {
                // A 401 triggers a client reset and one retry, which counts against the limit.
                return if (resetClient(context)) {
                    getTopAll(context, retryCount + 1)
                } else Triple(emptyList(), emptyList(), false)
            }

            // Any other status is logged and falls through to the failure result.
            logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
        }
        return Triple(emptyList(), emptyList(), false)
    }

    /**
     * Returns the server's top themes, which are also upserted into the database; every failure
     * gives an empty list.
     */
    suspend fun getTopThemes(
        context: Context,
        retryCount: Int = 0
    ): List<DyThemeEntity> {
        val items = arrayListOf<DyThemeEntity>()
        if(!context.isNetworkAvailable()) {
            return emptyList()
        }
        // Each recursive call raises retryCount, so this caps the attempts. For example, init at 0
        // runs the fetch at 1, and a 401 there moves to 2 and stops here.
        if(retryCount >= 2) {
            ApiService.logMessage("Retry attempts exceeded, Please try again")
            return emptyList()
        }
        // A first call with no client runs init and then retries. That init uses up one of the two
        // attempts.
        apiService ?: run {
            when(init(context)) {
                InitResult.SUCCESS -> return getTopThemes(context, retryCount+1)
                else -> return emptyList()
            }
        }
        try {
            // getTopItems returns null offline, without a country code, or without a client, and
            // each of those ends here with an empty list.
            val response = getTopItems(context, "Theme")
            response ?: return emptyList()
            // A 403 jumps past the retry limit, so the next call gives up at once
            if(response.code() == 403){
                return getTopThemes(context, retryCount+2)
            }
            if (!response.isSuccessful) {
                // A 401 resets the client and retries at retryCount plus 1; a failed reset ends
                // with an empty list.
                if(response.code() == 401) {
                    if(resetClient(context)) {
                        return getTopThemes(context, retryCount+1)
                    }
                    return emptyList()
                }
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                return emptyList()
            }
            // The body can be read only once, so it is taken into a string before parsing.
            val topResponse = response.body()?.string()
            // A missing body parses as an empty object, giving no items and no timestamp update.
            val json = JSONObject(topResponse ?: "{}")
            // Only the items key is read; a body without it leaves the list empty, and the empty
            // list is still returned.
            val jsonArray = json.optJSONArray("items")
            if (jsonArray != null) {
                for (i in 0 until jsonArray.length()) {
                    // Entries that are not JSON objects are skipped instead of failing the whole
                    // list.
                    val themeItem = jsonArray.optJSONObject(i) ?: continue
                    // toDyTheme(0) is used here, unlike the recent-themes list, which passes 1.
                    items.add(themeItem.toDyTheme(0))
                }
            }
            // The timestamps are saved only when the response carries lastUpdateData; otherwise
            // the stored values stay as they were.
            val lastUpdate = json.optJSONObject("lastUpdateData")
            lastUpdate?.let {
                val lastTagUpdate = it.optString("lastTagUpdate").parseTimeToMs()
                val lastUpdate = it.optString("lastUpdate").parseTimeToMs()
                val lastColorUpdate = it.optString("lastColorUpdate").parseTimeToMs()
                val lastCategoryUpdate = it.optString("lastCategoryUpdate").parseTimeToMs()
                val sharedPrefs = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
                sharedPrefs.edit {
                    // The "_Theme" suffix matches the "Theme" kind requested above.
                    putLong("lastTagUpdate_Theme", lastTagUpdate)
                        .putLong("lastUpdate_Theme", lastUpdate)
                        .putLong("lastColorUpdate_Theme", lastColorUpdate)
                        .putLong("lastCategoryUpdate_Theme", lastCategoryUpdate)
                        .apply()
                }
            }
            // Items are stored and flagged only when the list is not empty; the same list is
            // returned either way.
            if (items.isNotEmpty()) {
                database.dyThemesDao().apply {
                    items.forEach {
                        upsert(it)
                        // These local flags are set after upsert, so they go on the returned items
                        // rather than into the upsert call.
                        it.downloaded = DyLocalPrefRepository.isDownloadedTheme(
                            context,
                            it.packageName
                        )
                        it.liked =
                            DyLocalPrefRepository.isLiked(context, TagType.Theme, it.id)
                    }
                }
            }
            return items
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
        }
        return emptyList()
    }

    /**
     * Returns the server's top wallpapers with status 1; every wallpaper received is upserted, and
     * failures give an empty list.
     */
    suspend fun getTopWallpaper(context: Context, retryCount: Int = 0): List<DyWallpaperEntity> {
        if (!isNetworkAvailable(context)) return emptyList()

        // Every recursive call raises retryCount, so the chain stops after at most two extra
        // attempts.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return emptyList()
        }

        // Creating the client uses up one attempt before the request is retried.
        if (apiService == null) {
            if (init(context) != InitResult.SUCCESS) return emptyList()
            return getTopWallpaper(context, retryCount + 1)
        }

        try {
            // A null from getTopItems, for no network, no country or no client, ends with an empty
            // list and no retry.
            val response = getTopItems(context, "Wallpaper")
                ?: return emptyList()

            when {
                response.code() == 403 -> {
                    // Skipping two attempts makes the next call stop at the retry limit
                    return getTopWallpaper(context, retryCount + 2)
                }

                response.isSuccessful -> {
                    val list = mutableListOf<DyWallpaperEntity>()
                    // A missing body is treated as an empty object, which gives no items and no
                    // timestamps.
                    val bodyStr = response.body()?.string() ?: "{}"
                    val jsonObject = JSONObject(bodyStr)
                    // Only the items key is read; non-object entries in it are skipped.
                    val jsonArray = jsonObject.optJSONArray("items")
                    if (jsonArray != null) {
                        for (i in 0 until jsonArray.length()) {
                            jsonArray.optJSONObject(i)?.let { json ->
                                list.add(json.toDyWallpaper(0))
                            }
                        }
                    }

                    // The four timestamps go under the _Wallpaper keys, the same keys getTopAll
                    // writes for its wallpaper section.
                    jsonObject.optJSONObject("lastUpdateData")?.let {
                        val tagUpdate = it.optString("lastTagUpdate").parseTimeToMs()
                        val lastUpdate = it.optString("lastUpdate").parseTimeToMs()
                        val lastColorUpdate = it.optString("lastColorUpdate").parseTimeToMs()
                        val lastCategoryUpdate =
                            it.optString("lastCategoryUpdate").parseTimeToMs()

                        val preference =
                            context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
                        val edit = preference.edit()
                        edit.putLong("lastTagUpdate_Wallpaper", tagUpdate)
                            .putLong("lastUpdate_Wallpaper", lastUpdate)
                            .putLong("lastColorUpdate_Wallpaper", lastColorUpdate)
                            .putLong("lastCategoryUpdate_Wallpaper", lastCategoryUpdate)
                            .apply()
                        edit.apply()
                    }
                    // Upserts run even for an empty list, which simply does nothing.
                    val dao = database.dyWallpapersDao()
                    list.forEach {
                        dao.upsert(it)
                        it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, it.uuid)
                        it.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
                    }

                    // All items are upserted, but only those with status 1 are returned.
                    return list.toMutableList().filter { it.status == 1 }.toList()
                }

                // The client is rebuilt once per attempt, and this retry counts toward the limit.
                response.code() == 401 -> {
                    // A failed reset returns an empty list without another request.
                    if (resetClient(context)) {
                        return getTopWallpaper(context, retryCount + 1)
                    } else {
                        return emptyList()
                    }
                }

                else -> {
                    logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                    return emptyList()
                }
            }
        } catch (e: Exception) {
            // Parse and network failures fall through to the empty-list return below.
            logMessage("Error while loading top wallpapers: ${e.message}")
        }

        return emptyList()
    }

    /**
     * Shared request helper for getTopThemes and getTopWallpaper; null means no request was sent.
     */
    private suspend fun getTopItems(
        context: Context,
        tag: String
    ): Response<ResponseBody>? {
        // Checked again here because callers may reach this after an init or a reset.
        if (!isNetworkAvailable(context)) return null

        val remoteConfig = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
        var code = remoteConfig.getString("countryCode", "")
        // The country code is loaded once and cached. Without it no request is sent.
        if (code.isNullOrEmpty()) {
            // loadCountry commits its write, so a later call finds the cached code.
            code = loadCountry(remoteConfig.edit())
        }

        if (code.isNullOrEmpty()) return null

        // The city falls back to an empty string when ip_data or its city entry is absent.
        val city = remoteConfig.getString("ip_data", null)?.let {
            // Example: ip_data whose city names hold only en London sends London; ip_data without
            // a city sends empty text.
            JSONObject(it).optJSONObject("city")?.getName() ?: ""
        } ?: ""

        // Icon requests are never sent. Returning null makes the caller return an empty list.
        if (tag == "Icon") {
            return null
        }

        // The encoded city and country also go to standard output, as in getTopAll.
        println("l3=>${city.toBase64()}")
        println("l5=>${code.toBase64()}")
        // This returns null while the client is not initialised.
        return apiService?.getTopItems(tag, city.toBase64(), code.toBase64())
    }

    /**
     * Loads a page of themes changed since [lastLocalTime], stores them and reports
     * them through [onFinish], retrying or refreshing the client when needed.
     */
    suspend fun getThemes(
        context: Context,
        page: Int = 1,
        lastLocalTime: Long = 0,
        onFinish: suspend (List<DyThemeEntity>, Int, String?) -> Unit,
        retryCount: Int = 0
    ) {

        // onFinish receives the list, a page count and an error message; offline it gets an empty
        // list, 1 and a message naming the cause.
        if (!context.isNetworkAvailable()) {
            onFinish(emptyList(), 1, "Themes=> No Internet connection")
            return
        }
        // The cap allows at most two requests per call chain. For example, building the client
        // raises the count to 1, and a 401 raises it to 2, which ends here.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish(emptyList(), 1, "Themes=> Retry attempts exceeded, Please try again")
            return
        }
        if (apiService == null) {
            // After the client is created, the nested call counts as a retry, so a 401 that
            // follows leaves no room for another attempt.
            if (init(context) == InitResult.SUCCESS)
                getThemes(context, page, lastLocalTime, onFinish, retryCount + 1)
            else onFinish(emptyList(), 1, "Themes=> Error initializing")
            return
        }
        try {

            // lastLocalTime is turned into ISO 8601 text so the server can limit the page to
            // themes changed after that moment.
            val date = convertMillisToISO8601(lastLocalTime)
            // Forced, so the date is logged in release builds too.
            logMessage("date:$date", true)

            // page defaults to 1, and the same page is requested again on a 401 retry.
            val response = apiService!!.getRecentThemes(page, date)
            if (response.code() == 403) {
                // Forbidden: call again with the retry limit reached so the caller gets the error
                getThemes(context, page, lastLocalTime, onFinish, retryCount + 2)
                return
            }

            if (response.isSuccessful) {
                val list = mutableListOf<DyThemeEntity>()
                val jsonString = response.body()?.string() ?: "{}"
                val jsonObject = JSONObject(jsonString)
                val total = jsonObject.optInt("total")
                val currentPage = jsonObject.optInt("page")
                // totalPages is the value onFinish receives on success.
                val totalPages = jsonObject.optInt("totalPages")

                // A body without "themes", including the "{}" fallback, makes this throw. The
                // catch below then reports the exception message.
                val themes = jsonObject.getJSONArray("themes")

                // Logs the page number and item count only, not the body.
                logMessage("themes: $page code:${response.code()}=> Response: ${themes.length()}")
                for (i in 0 until themes.length()) {
                    val theme = themes.optJSONObject(i)
                    theme?.let {
                        // Recent themes pass 1 to toDyTheme, while every other theme list in this
                        // object passes 0.
                        list.add(it.toDyTheme(1))
                    }
                }

                database.dyThemesDao().let { dao ->
                    list.forEach { theme ->
                        dao.upsert(theme)
                        // These flags are set after the upsert call, from local preferences, so
                        // the list passed to onFinish carries this device's download and like
                        // state.
                        theme.downloaded =
                            DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
                        theme.liked =
                            DyLocalPrefRepository.isLiked(context, TagType.Theme, theme.id)
                    }
                }

                // The page count is 0 when "totalPages" is absent, while error paths always pass
                // 1.
                onFinish(list, totalPages, null)
                return

            } else if (response.code() == 401) {
                // A failed reset reports a generic message with one page and makes no further
                // request.
                if (!resetClient(context)) return onFinish(emptyList(), 1, "code=> Unknown error occurred")
                // A 401 rebuilds the client and requests the same page again, counting as one
                // retry.
                return getThemes(context, page, lastLocalTime, onFinish, retryCount + 1)
            } else {
                // Other failing codes, 400 or 500 for example, are logged and reported once
                // without a retry.
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                onFinish(emptyList(), 1, "code=> Unknown error occurred")
                return
            }
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
            // The exception's own message reaches onFinish; only a null message is replaced.
            onFinish(emptyList(), 1, e.message ?: " Unknown error occurred")
        }
    }

    /**
     * Returns the page's themes and the total page count. Every failure returns an empty list with
     * one page, so callers see a single empty page.
     */
    suspend fun getThemesByTypeId(
        context: Context,
        queryType: QueryType,
        queryId: Int,
        page: Int = 1,
        retryCount: Int = 0
    ): Pair<List<DyThemeEntity>, Int> {
        // Offline returns an empty list with one page and sends no request.
        if (isNetworkAvailable(context).not()){
            return Pair(emptyList(), 1)
        } else {
            // Two is the limit: init and 401 retries add 1 each, and a 403 adds 2.
            if (retryCount >= 2){
                logMessage("Retry attempts exceeded, Please try again")
                return Pair(emptyList(), 1)
            }
            if (apiService == null){
                return if (init(context) == InitResult.SUCCESS){
                    getThemesByTypeId(context, queryType, queryId, page, retryCount + 1)
                } else Pair(emptyList(), 1)
            }
            return try {
                // CATEGORY and COLOR each have their own endpoint; every other QueryType goes to
                // the tag endpoint.
                val response = when (queryType){
                    QueryType.CATEGORY -> apiService!!.getThemesByCategoryId(queryId, page)
                    QueryType.COLOR -> apiService!!.getThemesByColorId(queryId, page)
                    else -> apiService!!.getThemesByTagId(queryId, page)
                }
                val items = arrayListOf<DyThemeEntity>()
                // The if chain is the value of the try, so whichever branch runs supplies the
                // returned Pair.
                if (response.code() == 403){
                    // Pushes the retry count past the limit so the next call gives up
                    getThemesByTypeId(context, queryType, queryId, page, retryCount + 2)
                } else if (response.isSuccessful.not()){
                    if (response.code() == 401){
                        // A failed reset returns an empty page at once; a successful one repeats
                        // the same query at retryCount plus 1.
                        if (resetClient(context)){
                            getThemesByTypeId(context, queryType, queryId, page, retryCount + 1)
                        } else Pair(emptyList(), 1)
                    } else {
                        logMessage("code:" + response.code() + "=> Response: " + response.errorBody()?.string())
                        Pair(emptyList(), 1)
                    }
                } else {
                    // A missing body becomes [], which JSONObject cannot parse; the JSONException
                    // goes to the catch and yields an empty page.
                    val responseText = response.body()?.string() ?: "[]"
                    val jsonObj = JSONObject(responseText)
                    // Defaults to one page when "totalPages" is absent. A missing "themes" array
                    // throws and is caught below.
                    val totalPage = jsonObj.optInt("totalPages", 1)
                    val jsonArray = jsonObj.getJSONArray("themes")
                    for (i in 0 until jsonArray.length()){
                        (jsonArray.optJSONObject(i))?.also {
                            // Non-object entries are skipped.
                            items.add(it.toDyTheme(0))
                        }
                    }
                    when(queryType){
                        // Stores the number of themes on this page, not a total across pages.
                        QueryType.CATEGORY -> database.dyCategoriesDao().updateCategoryCount(queryId, items.size, TagType.Theme)
                        QueryType.COLOR -> database.dyColorsDao().updateCount(queryId, items.size, TagType.Theme)
                        else -> database.dyTagsDao().updateCount(queryId, items.size, TagType.Theme)
                    }
                    val dao = database.dyThemesDao()
                    items.forEach {
                        dao.upsert(it)
                        // The downloaded and liked flags come from local preferences and are set
                        // after the upsert.
                        it.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)
                        it.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, it.id)
                    }
                    // totalPage comes straight from the server, while the count stored above is
                    // only this page's size.
                    Pair(items, totalPage)
                }
            } catch (e: Exception){
                logMessage("Error while loading themes: ${e.message}")
                Pair(emptyList(), 1)
            }
        }
    }

    /**
     * Returns the parsed themes and the total page count. Every failure path returns an empty list
     * with one page.
     */
    suspend fun getThemesByAuthorName(context: Context, author: String, page: Int, retryCount: Int = 0): Pair<List<DyThemeEntity>, Int> {
        // Offline returns an empty list with one page.
        if (!isNetworkAvailable(context)) return Pair(listOf(), 1)

        // Initialisation and a 401 client reset each add one, so at most two further attempts
        // follow the first call.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(listOf(), 1)
        }

        if (apiService == null) {
            // Initialise the API service and try again
            if (init(context) == InitResult.SUCCESS) return getThemesByAuthorName(context, author, page, retryCount + 1)
            return Pair(listOf(), 1)
        }

        try {
            // Stays 1 unless a successful reply sets it, so the logged-error branch below returns
            // an empty list with one page.
            var totalPages = 1
            val themes = mutableListOf<DyThemeEntity>()

            // author is passed to the creator endpoint as given, without Base64 encoding, unlike
            // the search, report and user fields.
            val response = apiService!!.getThemesByCreator(author, page)

            when {
                response.code() == 403 -> {
                    // Adding two makes the recursive call stop at the retry cap, so a 403 ends
                    // with the logged message and an empty result instead of another request.
                    return getThemesByAuthorName(context, author, page, retryCount + 2)
                }

                response.isSuccessful -> {
                    // A missing body becomes [], which JSONObject rejects; the catch then returns
                    // an empty page.
                    val json = response.body()?.string() ?: "[]"
                    val jsonObject = JSONObject(json)
                    // A missing totalPages counts as a single page.
                    totalPages = jsonObject.optInt("totalPages", 1)
                    // getJSONArray throws when themes is missing, which also ends in the catch.
                    val themesArray = jsonObject.getJSONArray("themes")
                    for (i in 0 until themesArray.length()) {
                        // Entries that are not JSON objects are skipped, not treated as errors.
                        val curObj = themesArray.optJSONObject(i) ?: continue
                        val item = curObj.toDyTheme(0)
                        themes.add(item)
                    }

                    // store each theme and update its downloaded and liked status
                    val dao = database.dyThemesDao()
                    themes.forEach { item ->
                        dao.upsert(item)
                        item.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, item.packageName)
                        item.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, item.id)
                    }
                }

                // A 401 resets the client and repeats the same page. If the reset fails, an empty
                // result is returned.
                response.code() == 401 -> {
                    if (resetClient(context)) return getThemesByAuthorName(context, author, page, retryCount + 1)
                    return Pair(listOf(), 1)
                }

                else -> logMessage("code:" + response.code() + "=> Response: " + response.errorBody()?.string())
            }

            // Reached after success, or after an unhandled status that was only logged.
            return Pair(themes, totalPages)
        } catch (ex: Exception) {
            logMessage("Error while loading themes: " + ex.message)
            return Pair(listOf(), 1)
        }
    }

    /**
     * This will return next pages themes(puzzle entityList).
     * */
    suspend fun searchThemeQuery(context: Context, query: String, page: Int,
                                 retryCount : Int
                                    ) : Pair<List<DyThemeEntity>, Int> {
        if (!isNetworkAvailable(context)) {
            // Every failure path returns an empty list with one total page.
            return Pair(emptyList(), 1)
        }

        // Callers start at 0, so at most one re-entry after init is allowed before giving up.
        if(retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }

        // Unlike the master loaders, no wait is made here for a running init; init itself waits 4
        // s if the flag is set.
        if(apiService == null) {
            val status = init(context)
            if(status != InitResult.SUCCESS)
                return Pair(emptyList(), 1)

            // Re-enters with the new client; if init succeeded but left it null, the retry limit
            // stops the recursion.
            return searchThemeQuery(context, query, page, retryCount + 1)
        }

        try {
            // query and page are passed as named arguments and are not encoded.
            val response = apiService!!.searchTheme(term = query, page = page)

            // A 403 adds 2 to retryCount, so the next call always reaches the retry limit and
            // returns an empty result without sending the request again.
            if(response.code() == 403) {
                return searchThemeQuery(context = context, query = query, page = page,
                    retryCount = retryCount + 2)
            } else if(!response.isSuccessful) {
                // Failures other than 403, including 401, are logged and return an empty page; no
                // client reset is tried here.
                val errorBody = response.errorBody()?.string()
                logMessage("code:${response.code()}=> Response: ${errorBody}")
                return Pair(emptyList(), 1)
            }

            val entityList = mutableListOf<DyThemeEntity>()

            var apiTotalPages = 1
            // A missing body becomes "{}", which has no "themes" array, so getJSONArray throws and
            // the catch returns an empty list.
            with(response.body()?.string() ?: "{}") {
                // The whole search response is logged in debug builds.
                logMessage("Search Response=>${this}")
                val jsonObject = JSONObject(this)
                // A missing totalPages counts as a single page.
                apiTotalPages = jsonObject.optInt("totalPages", 1)
                val jsonArray = jsonObject.getJSONArray("themes")
                val len = jsonArray.length()
                for (i in 0..<len) {
                    jsonArray.optJSONObject(i)?.apply {
                        entityList.add(this.toDyTheme(0))
                    }
                }
            }

            // The download and like flags come from local preferences and are set after upsert.
            database.dyThemesDao().run {
                entityList.forEach { entity ->
                    upsert(entity)
                    entity.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, entity.packageName)
                    entity.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, entity.id)
                }
            }
            return Pair(entityList, apiTotalPages)
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
            return Pair(emptyList(), 1)
        }
    }

    // Loads a theme by id, stores it locally and reports the outcome through onFinish
    // (null on success, an error message otherwise).
    suspend fun loadTheme(
        context: Context,
        id: String,
        source: String,
        onFinish: suspend (String?) -> Unit,
        retryCount: Int = 0
    ): DyThemeEntity? {

        // Offline, onFinish receives a message naming the id and no request is made.
        if (!isNetworkAvailable(context)) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }

        // Two attempts at most: the first call and one retry; every retry path below raises
        // retryCount, so the recursion always ends.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }

        // The client is created on first use; after a successful init the load runs again as a
        // counted retry.
        val apiService = apiService ?: run {
            // A failed init returns null without calling onFinish, so a caller that waits on the
            // callback hears nothing on that path.
            val result = init(context)
            if (result == InitResult.SUCCESS) {
                return loadTheme(context, id, source, onFinish, retryCount + 1)
            }
            return null
        }

        return try {

            // The local apiService shadows the property, so this call keeps using this client even
            // if a reset replaces the shared one.
            val response = apiService.getTheme(id)
            if (response.code() == 403) {
                // A 403 adds 2, so the next call stops at the retry limit without sending another
                // request.
                return loadTheme(context, id, source, onFinish, retryCount + 2)
            }

            if (response.isSuccessful) {
                // A missing body is parsed as an empty JSON object.
                val str = response.body()?.string() ?: "{}"
                // Forced, so each loaded theme's raw response is logged in release builds too.
                logMessage("id: $id  code:${response.code()}=> Response: $str",true)

                val jsonObject = JSONObject(str)

                // The whole body is one theme object, parsed with toDyTheme(0).
                val theme = jsonObject.toDyTheme(0)
                val list = listOf(theme)
                database.dyThemesDao().let {
                    list.forEach { theme ->

                        it.upsert(theme)
                        // These flags come from local preferences and are set after the upsert,
                        // onto the returned entity.
                        theme.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
                        theme.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, theme.id)

                    }
                }
                // onFinish(null) runs after the upsert, so the theme is already stored when
                // success is reported.
                onFinish(null)
                // list holds only this theme, so first() returns the same entity that was stored
                // and flagged.
                return list.first()
            } else {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                // A 401 rebuilds the client and retries once.
                if (response.code() == 401) {
                    // A failed reset returns null without calling onFinish.
                    if (resetClient(context))
                        return loadTheme(context, id, source, onFinish, retryCount + 1)
                    else
                        return null
                } else {
                    // Other failing codes report a generic message through onFinish.
                    onFinish("code:=> Unknown error occurred")
                    return null
                }
            }

        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
            val message = e.message
            onFinish(message ?: "code:=> Unknown error occurred")
            null
        }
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

        // The client is read once into a local, so the request below uses it even if the shared
        // field changes.
        val service = apiService
        if (service == null) {
            // A successful init still uses up one attempt, because the recursive call increments
            // retryCount.
            val initResult = init(context)
            if (InitResult.SUCCESS == initResult) {
                return downloadTheme(context,id, onFinish, retryCount + 1)
            }
            // An init failure is reported with the retry-exceeded text even though no retry has
            // run.
            onFinish( "Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }
        try {
            // The theme id is sent as a number, and the server answers with a file path rather
            // than the file itself.
            val response = service.downloadTheme(id)
            // 403 pushes the retry count past the limit, so the next call gives up
            if(response.code() == 403){
                return downloadTheme(context,id, onFinish, retryCount + 2)
            }
            if (response.isSuccessful) {
                // A missing body parses as "{}", so a success without filePath returns an empty
                // string rather than null.
                val jsonString = response.body()?.string() ?: "{}"
                // Returns the filePath field as text; a success without it returns empty text.
                return JSONObject(jsonString).optString("filePath")
            } else {
                val code =response.code()
                val message =  response.errorBody()?.string()
                logMessage("code:$code=> Response: $message")
                // 401: rebuild the client and try once more
                if(response.code() == 401 && resetClient(context)){
                    return downloadTheme(context,id, onFinish, retryCount + 1)
                }
                // The callback gets the status code and raw error body; a 401 whose reset failed
                // also ends here.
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
            val initResult = init(context)
            if (InitResult.SUCCESS == initResult) {
                return likeTheme(context,id, onFinish, retryCount + 1)
            }
            onFinish( "Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }
        try {
            // Likes by id; the reply body is not read on success.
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
                // Non-success codes other than 403, including 401, are only logged and return
                // null, with no reset and no callback.
                return null
            }
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
            onFinish(e.message?:"code:=> Unknown error occurred")
            return null
        }
    }

    //Wallpapers Api ====================================================================================================

    suspend fun getWallpapers(
        context: Context,
        page: Int,
        lastLocalTime: Long,
        onFinish: suspend (wallpapers: List<DyWallpaperEntity>, statusCode: Int, message: String?) -> Unit,
        retryCount: Int = 0
    ) {
        // Here isNetworkAvailable is read as a property on the context.
        if (!context.isNetworkAvailable) {
            onFinish(emptyList(), 1, "Wallpapers=> No Internet connection");
            return
        }

        // Only calls with retryCount 0 or 1 reach the request, so at most two requests are made
        // per load.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish(emptyList(), 1, "Wallpapers=> Retry attempts exceeded, Please try again");
            return
        }

        if (apiService == null) {
            // The call after init counts as one attempt, so init followed by a 401 reset uses up
            // both attempts.
            if (init(context) != InitResult.SUCCESS) return onFinish(emptyList(), 1, "Wallpapers=> Error initializing")
            return getWallpapers(context, page, lastLocalTime, onFinish, retryCount + 1)
        }

        // Shared generic message for the failure paths below.
        val unknownError = "code:=> Unknown error occurred"
        try {
            // lastLocalTime is converted to ISO 8601 text with the extension form and logged with
            // force, so it shows in release builds too.
            val wpDate = lastLocalTime.convertMillisToISO8601()
            logMessage("Wallpaper date:${wpDate}", true);
            // page and the converted date are the only values sent; neither is Base64 encoded.
            val response = apiService!!.getRecentWallpapers(page, wpDate);
            if (response.code() == 403) {
                // Adding 2 makes the next call stop at the retry limit, so a 403 is reported as
                // retries exceeded without sending another request.
                return getWallpapers(context, page, lastLocalTime, onFinish, retryCount + 2)
            } else if (!response.isSuccessful) {
                // The error body is read here for the log, before the 401 check below.
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                if (response.code() == 401) {
                    // If the reset fails, control falls through to the generic error after the
                    // try.
                    if (resetClient(context)) {
                        return getWallpapers(context, page, lastLocalTime, onFinish, retryCount + 1)
                    }
                }
            } else {
                // A missing body parses as an empty object, and the getJSONArray call below then
                // throws, which the catch reports.
                val data = JSONObject(response.body()?.string() ?: "{}");

                val total = data.optInt("total");
                val curPage = data.optInt("page");
                val totalPages = data.optInt("totalPages");

                // Extract the wallpapers array from the response
                val wallpapers = data.getJSONArray("wallpapers")

                // Parse the wallpapers array into a list of DyWallpaperEntity objects
                logMessage("wallpapers: $page code:${response.code()}=> Response: ${wallpapers.length()}");

                val list = ArrayList<DyWallpaperEntity>()
                for (i in 0 until wallpapers.length()) {
                    // Entries that are not JSON objects are skipped.
                    val wpJson = wallpapers.optJSONObject(i) ?: continue
                    // Recent wallpapers pass 1 to toDyWallpaper, as getThemes does for themes; the
                    // other wallpaper lists pass 0.
                    val wallpaper = wpJson.toDyWallpaper(1)
                    list.add(wallpaper)
                }

                val dao = database.dyWallpapersDao()
                // Every parsed wallpaper is upserted, including those that the status filter below
                // leaves out.
                list.forEach {
                    dao.upsert(it)
                    val localFile = it.uuid
                    it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(
                        context, localFile
                    )
                    it.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
                }

                // Example: statuses 1, 2 and 1 store three rows and hand two of them to onFinish.
                val result = list.filter { it.status == 1 }
                // On success the second argument is totalPages, while every failure passes 1.
                onFinish(result, totalPages, null)
                return
            }
        } catch (e: Exception) {
            logMessage("Error while loading wallpapers: ${e.message}");
            onFinish(emptyList(), 1, e.message ?: unknownError);
            return
        }
        // Failed response that could not be recovered by a client reset
        onFinish(emptyList(), 1, unknownError);
    }

    /**
     * Returns the wallpapers with the total page count. Every failure path returns an empty list
     * with a page count of 1.
     */
    suspend fun getWallpapersByTypeId(context: Context, queryType: QueryType, queryId: Int, page: Int, retryCount: Int = 0): Pair<List<DyWallpaperEntity>, Int> {
        if(!isNetworkAvailable(context)) return Pair(emptyList(), 1)
        // At most two attempts are made; a forbidden response jumps straight past this limit.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }

        if (apiService == null) {
            // Initializes lazily, and after a successful init retries once, which uses up one
            // attempt.
            val initResult = init(context)
            if (initResult == InitResult.SUCCESS) {
                return getWallpapersByTypeId(context, queryType, queryId, page, retryCount + 1)
            }
            return Pair(emptyList(), 1)
        }

        try {
            // CATEGORY and COLOR have their own endpoints; any other QueryType uses the tag
            // endpoint.
            val response = when (queryType) {
                QueryType.CATEGORY -> apiService!!.getWallpapersByCategoryId(queryId, page)
                QueryType.COLOR -> apiService!!.getWallpapersByColorId(queryId, page)
                else -> apiService!!.getWallpapersByTagId(queryId, page)
            }

            // A forbidden response raises the retry count straight to the limit
            if(response.code() == 403) {
                return getWallpapersByTypeId(context, queryType, queryId, page, retryCount + 2)
            }

            // A non-success reply, 401 included, is only logged and falls to the empty result
            // below; this method does not reset the client.
            if (true != response.isSuccessful) {
                logMessage("code:" + response.code() + "=> Response: " + response.errorBody()?.string())
            } else {
                val results: MutableList<DyWallpaperEntity> = ArrayList()
                // An empty body becomes "{}", so the getJSONArray call below throws and the catch
                // returns an empty result.
                val resp = JSONObject(response.body()?.string() ?: "{}")
                // A missing totalPages counts as one page.
                var totalPages = resp.optInt("totalPages", 1)
                val responseData = resp.getJSONArray("wallpapers")
                for (i in 0 until responseData.length()) {
                    val obj = responseData.optJSONObject(i)
                    if(obj != null) results.add(obj.toDyWallpaper(0))
                }

                // The stored count is this page's parsed size, taken before the status filter.
                when (queryType) {
                    QueryType.CATEGORY ->
                        database.dyCategoriesDao()
                            .updateCategoryCount(queryId, results.size, TagType.Wallpaper)

                    QueryType.COLOR ->
                        database.dyColorsDao().updateCount(queryId, results.size, TagType.Wallpaper)

                    else -> database.dyTagsDao().updateCount(queryId, results.size, TagType.Wallpaper)
                }

                database.dyWallpapersDao().run {
                    results.forEach { wallpaper ->
                        upsert(wallpaper)
                        // These flags are assigned after upsert, so they are set for the returned
                        // objects.
                        wallpaper.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, wallpaper.uuid)
                        wallpaper.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, wallpaper.id)
                    }
                }

                // Every parsed wallpaper was stored, but only those with status 1 are returned.
                return Pair(results.toMutableList().filter { it.status == 1 }.toList(), totalPages)
            }
        }catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
        }

        return Pair(emptyList(), 1)
    }

    /**
     * Returns approved wallpapers and the total page count; every failure path returns an empty
     * list with one page. Recursion is bounded by retry, which stops at 2.
     */
    suspend fun getWallpapersByAuthorName(
        context: Context, author: String, page: Int, retry: Int = 0
    ): Pair<List<DyWallpaperEntity>, Int> {
        if (!context.isNetworkAvailable()) {
            return Pair(emptyList(), 1)
        }
        if (retry >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }
        // A local copy lets the nullable property smart-cast for the rest of the call.
        val apiService = this.apiService
        if (apiService == null) {
            if (init(context) != InitResult.SUCCESS) {
                return Pair(emptyList(), 1)
            }
            return getWallpapersByAuthorName(context, author, page, retry + 1)
        }
        try {
            // author is sent unencoded.
            val response = apiService.getWallpapersByCreator(author, page)
            if (response.code() == 403) {
                // Forbidden: push the retry count past the limit so no further attempts are made
                return getWallpapersByAuthorName(context, author, page, retry + 2)
            }
            return if (response.isSuccessful) {
                val list = arrayListOf<DyWallpaperEntity>()
                // A missing body becomes [], which JSONObject rejects; the catch then leads to an
                // empty page.
                val responseBody = response.body()?.string() ?: "[]"
                val obj = JSONObject(responseBody)
                // totalPages defaults to 1 when absent.
                val totalPage = obj.optInt("totalPages", 1)
                // getJSONArray throws when wallpapers is missing, which also ends in the catch.
                val jsonArray = obj.getJSONArray("wallpapers")
                for (index in (0..<jsonArray.length())) {
                    jsonArray.optJSONObject(index)?.let {
                        list.add(it.toDyWallpaper(0))
                    }
                }
                // Every parsed row is stored, but downloaded and liked are filled in from local
                // prefs only after the upsert.
                this.database.dyWallpapersDao().apply {
                    list.forEach { dyWallpaper ->
                        upsert(dyWallpaper)
                        dyWallpaper.downloaded =
                            DyLocalPrefRepository.isDownloadedWallpaper(context, dyWallpaper.uuid)
                        dyWallpaper.liked = DyLocalPrefRepository.isLiked(
                            context, TagType.Wallpaper, dyWallpaper.id
                        )
                    }
                }
                // Only status 1 rows reach the caller, though all rows were stored.
                val approvedList = list.filter { it.status == 1 }
                Pair(approvedList, totalPage)
            } else {
                // A 401 resets the client and tries once more at retry + 1.
                if (response.code() == 401) {
                    if (!resetClient(context)) {
                        return Pair(emptyList(), 1)
                    }
                    return getWallpapersByAuthorName(context, author, page, retry + 1)
                }
                logMessage(
                    "code:${response.code()}=> Response: ${response.errorBody()?.string()}"
                )
                return Pair(emptyList(), 1)
            }
        } catch (e: Exception) {
            // Exceptions fall through to the empty result below.
            logMessage("Error while loading themes: ${e.message}")
        }
        return Pair(emptyList(), 1)
    }

    private const val TAG = "ApiService"

    /**
     * Writes to logcat under the ApiService tag. Debug builds log everything; release builds log
     * only calls that pass force as true.
     */
    fun logMessage(message: String, force: Boolean = false) {
        // Release builds log only forced messages.
        if (!BuildConfig.DEBUG && !force) return
        Log.d(TAG, message)
    }

    /**
     * Searches wallpapers by text and returns the status-1 results with the total page count; all
     * results are stored as well.
     */
    suspend fun searchWallpaperQuery(
        context: Context,
        query: String,
        page: Int,
        retryCount: Int
    ): Pair<List<DyWallpaperEntity>, Int> {
        if (!context.isNetworkAvailable()) {
            return Pair(emptyList(), 1)
        }

        // Two attempts at most: a lazy init uses one, so only one search follows it. Every failure
        // path returns an empty list with one page.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            return Pair(emptyList(), 1)
        }

        // Initializes on first use. A failed init gives up at once instead of retrying.
        if (apiService == null) {
            if (init(context) != InitResult.SUCCESS) return Pair(emptyList(), 1)
            return searchWallpaperQuery(context, query, page, retryCount + 1)
        }

        try {
            // query is sent as given, without trimming or Base64 encoding.
            val response = apiService!!.searchWallpaper(query, page)
            if (response.code() == 403) {
                // Retried with the count pushed to the limit, so no further request is made
                return searchWallpaperQuery(
                    context,
                    query,
                    page,
                    retryCount = retryCount + 2
                )

            } else if (response.isSuccessful) {
                val resultList = java.util.ArrayList<DyWallpaperEntity>()
                val responseString = response.body()?.string() ?: "{}"
                val obj = JSONObject(responseString)

                // A response without "totalPages" is treated as a single page.
                val totalPages = obj.optInt("totalPages", 1)

                // Throws when "wallpapers" is missing, including for an empty body read as "{}".
                // The catch below then returns an empty result.
                val resArray = obj.getJSONArray("wallpapers")
                for (i in 0 until resArray.length()) {
                    // Entries that are not objects are skipped, not failed.
                    val dyWallpaperObj = resArray.optJSONObject(i) ?: continue
                    resultList.add(dyWallpaperObj.toDyWallpaper(0))
                }

                // Rows are upserted before the local downloaded and liked flags are set, so the
                // stored copy keeps its earlier values. Rows whose status is not 1 are still
                // stored but left out of the returned list.
                val dao = database.dyWallpapersDao()
                resultList.forEach {
                    dao.upsert(it)
                    it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, it.uuid)
                    it.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
                }

                /**
                 * return Result
                 */
                return Pair(resultList.toMutableList().filter { it.status == 1 }.toList(), totalPages)

            } else {
                // Other failures, 401 included, are logged and return an empty page without a
                // client reset.
                val statusCode = response.code()
                val errorBodyString = response.errorBody()?.string()

                logMessage("code:$statusCode=> Response: $errorBodyString")
                return Pair(emptyList(), 1)
            }
        } catch (e: Exception) {
            val error = "Error while loading themes: ${e.message}"
            logMessage(error)
        }
        return Pair(emptyList(), 1)
    }

    // Fetches one wallpaper, stores it locally and reports errors through onFinish.
    // A missing client is initialised and a 401 resets the client before one more attempt.
    suspend fun loadWallpaper(
        context: Context,
        id: String,
        source: String = "",
        onFinish: suspend (String?) -> Unit,
        retryCount: Int = 0,
    ): DyWallpaperEntity? {

        // Offline, onFinish receives a message naming the id and null is returned.
        if (!context.isNetworkAvailable()) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }

        // Each retry path adds at least one, so a wallpaper costs at most two client attempts per
        // top-level call.
        if (retryCount >= 2) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }

        // Only a missing client triggers init; unlike loadTheme, the shared field is read again at
        // each use below.
        if (apiService == null) {
            if (init(context) == InitResult.SUCCESS) {
                // retryCount.inc() is retryCount plus 1.
                return loadWallpaper(context, id, source, onFinish, retryCount.inc())
            }

            // A failed init returns null without calling onFinish.
            return null
        }
        try {
            val response = apiService!!.getWallpaper(id)

            if (response.code() == 403) {

                // Adding 2 makes the next call hit the retry limit, so a 403 is reported as
                // retries exceeded and never requested again.
                return loadWallpaper(context, id, source, onFinish, retryCount + 2)

            } else if (!response.isSuccessful) {
                // The error body is read once into this message for the log.
                val errorMessage = "code:${response.code()}=> Response: ${response.errorBody()?.string()}"
                logMessage(errorMessage)

                if (response.code() == 401) {

                    // A 401 whose client reset fails falls through to the generic error below.
                    if (resetClient(context)) {
                        return loadWallpaper(context, id, source, onFinish, retryCount.inc())
                    }
                }

            } else {
                (response.body()?.string() ?: "{}").let {
                    // The whole body is parsed as a single wallpaper, with 0 as the second
                    // argument.
                    val wallpaperList = listOf(toDyWallpaper(JSONObject(it), 0))
                    val wallpaperDao = database.dyWallpapersDao()
                    val wallpaperEntityList = wallpaperList.map { wallpaper ->
                        wallpaperDao.upsert(wallpaper)
                        // These flags are set after the upsert, so the values passed to it do not
                        // carry them.
                        wallpaper.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, wallpaper.uuid)
                        wallpaper.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper,wallpaper.id)
                        wallpaper
                    }

                    // first() throws if no wallpaper has status 1; the catch below turns that into
                    // an onFinish message.
                    val item = wallpaperEntityList.filter { wallpaper -> wallpaper.status == 1 }.first()
                    // onFinish(null) is reached only when the stored wallpaper has status 1.
                    onFinish.invoke(null)
                    return item

                }
            }

        } catch (ex: Exception) {
            logMessage("Error while loading themes: ${ex.message}")
            onFinish(ex.message ?: "code:=> Unknown error occurred")
            return null

        }

        // Reached for any failed response other than 403, and for 401 when no retry was made.
        onFinish("code:=> Unknown error occurred")
        return null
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
                    // Returns the filepath field; a success without it returns empty text rather
                    // than null.
                    return jsonResponse.optString("filepath")
                } else {
                    // Handle other non-success responses
                    val errorText = response.errorBody()?.string()
                    // The error body is read into errorText once and reused, because a response
                    // body can only be consumed once.
                    logMessage("code:${response.code()}=> Response: $errorText")
                    // Other failing codes, 401 included, report the code and body through onFinish
                    // and return null; no client reset is tried.
                    onFinish("code:${response.code()}=> Response: $errorText")
                }
            }
           // Reached after a failed reply has been reported, and when the shared client reads null
           // here, in which case onFinish is not called.
           null
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
            // The callback gets the raw exception message, without the theme id prefix.
            onFinish(e.message ?: "code:=> Unknown error occurred")
            null
        }
    }

    /**
     * Likes a wallpaper by id and returns success on a 2xx reply, otherwise null.
     */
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
            // A null client makes call null, so the let block is skipped and null is returned
            // without a callback.
            val call = apiService?.likeWallpaper(id)

            call?.let { response ->
                if (response.code() == 403) {
                    // Retry the operation
                    return likeWallpaper(context, id, onFinish, retryCount + 2)
                } else if (response.isSuccessful) {
                    // The reply body is not read on success.
                    return "success"
                } else {
                    // Handle other non-success responses
                    logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                }
            }
            // Non-success replies other than 403, including 401, return null without calling
            // onFinish or resetting the client.
            null
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
            onFinish(e.message ?: "code:=> Unknown error occurred")
            null
        }
    }

    /**
     * Name of the preferences file that holds the uuid, the storage URLs and the last-update
     * timestamps.
     */
    private const val PREFS_NAME = "dyThemeApp"
    /**
     * Key under which loadThemeMaster stores the theme storage server URL; the wallpaper loader
     * writes its own literal key.
     */
    private const val STORAGE_URL_THEME = "storage_url_Theme"

    // Syncs theme tags, categories and colors from the server into the local database.
    // Returns null on success, otherwise an error message.
    suspend fun loadThemeMaster(context: Context, retryCount: Int = 0): String? {
        if (!context.isNetworkAvailable()) {
            return "Theme Master=> No Internet connection"
        }
        // The cap is checked after the network test, so an offline device gets the no-connection
        // message even after retries. Successful init and a 401 reset each add 1, so one init plus
        // one reset reaches the cap of 2.
        if (retryCount >= 2) {
            val message = "Theme Master=> Retry attempts exceeded, Please try again"
            logMessage(message)
            return message
        }
        // This waits once and never rechecks the flag, so a slow init can still leave apiService
        // null and start a second init below.
        if (initializing) {
            delay(2000)
        }
        if (apiService == null) {
            // A failed init returns Error initializing with no retry; a successful one re-enters
            // at retryCount plus 1, leaving room for one 401 reset.
            val result = init(context)
            return if (result == InitResult.SUCCESS) {
                loadThemeMaster(context, retryCount + 1)
            } else {
                "Error initializing"
            }
        } else {
            try {
                // With no rows of the Theme type, each timestamp falls back to 0L before it is
                // converted for the request.
                val latestTagUpdateTime: Long =
                    database.dyTagsDao().getLatestTimeTags(TagType.Theme) ?: 0L
                val latestColorUpdateTime =
                    database.dyColorsDao().getLatestTimeColors(TagType.Theme) ?: 0L
                val latestCategoryUpdateTime: Long =
                    database.dyCategoriesDao().getLatestTimeCategory(TagType.Theme) ?: 0L
                // The request body asks for changes since the newest stored tag, category and
                // color times of the Theme type.
                val jsonString = JSONObject().apply {
                    put("tagLastUpdate",latestTagUpdateTime.convertMillisToISO8601())
                    put("categoryLastUpdate",latestCategoryUpdateTime.convertMillisToISO8601())
                    put("colorLastUpdate",latestColorUpdateTime.convertMillisToISO8601())

                }.toString().trimIndent()
                // The body is sent as application/json; toMediaTypeOrNull returns a value for this
                // well-formed type, so the !! holds.
                val requestBody = RequestBody.create("application/json".toMediaTypeOrNull()!!, jsonString)
                val startTime = SystemClock.elapsedRealtime()
                // The request runs on the IO dispatcher. elapsedRealtime is monotonic, so the
                // measured time is unaffected by wall-clock changes.
                val response = withContext(Dispatchers.IO) {apiService!!.getThemesMasterUpdated(requestBody)}
                val totalTime = (SystemClock.elapsedRealtime() - startTime)

                // Status code, duration and retry count are logged in debug builds.
                logMessage("Code ${response.code()}⏱️ loadThemeMaster: Total Time = ${totalTime}ms, RetryCount = $retryCount")
                if (response.code() == 403) {
                    // A 403 adds 2, so the next call returns the retry-exceeded message without
                    // sending another request.
                    return loadThemeMaster(context, retryCount + 2)
                } else if (response.isSuccessful) {
                    // A null body becomes "{}", so all three arrays are empty and nothing is
                    // saved, but the call still counts as success.
                    val resp = response.body()?.string() ?: "{}"
                    // Missing arrays become empty arrays, so each save loop below simply does
                    // nothing.
                    val jsonObject = JSONObject(resp)
                    val tagsArray: JSONArray = jsonObject.optJSONArray("tags") ?: JSONArray()
                    val categoriesArray: JSONArray = jsonObject.optJSONArray("categories") ?: JSONArray()
                    val colorsArray: JSONArray = jsonObject.optJSONArray("colors") ?: JSONArray()
                    val storageUrl =
                        jsonObject.optString("storage_server_url").toValidBaseFileUrl()
                    logMessage("Theme:storageUrl: $storageUrl" + "  ,c: ${categoriesArray.length()}, c:${colorsArray.length()} , t:${tagsArray.length()}" + " ")
                    // Listed theme IDs are disabled one at a time before any categories, tags or
                    // colors are saved.
                    val disableIds: JSONArray? = jsonObject.optJSONArray("inactiveThemeIds")
                    if (disableIds != null) {
                        // toIntList turns the JSON array into ids, and each id is disabled through
                        // updateDisable.
                        val inactiveIds = disableIds.toIntList()
                        if (inactiveIds.isNotEmpty()) {
                            val themesDao = database.dyThemesDao()
                            for (themeId in inactiveIds) {
                                themesDao.updateDisable(themeId)
                            }
                        }
                    }

                    // The storage URL is written even when it is absent, because optString yields
                    // "" here. commit() writes synchronously, so the value is stored before the
                    // rows.
                    val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    editor.putString(STORAGE_URL_THEME, storageUrl)
                    editor.commit()
                    //Save Categories
                    val typeTag = TagType.Theme
                    if (categoriesArray.length() > 0) {
                        val categoriesDao = database.dyCategoriesDao()
                        for (i in 0 until categoriesArray.length()) {
                            val jsonCategory: JSONObject = categoriesArray.optJSONObject(i)
                            // optInt gives 0 for a missing or non-numeric id, so such entries all
                            // upsert into the row with id 0.
                            val id = jsonCategory.optInt("id")
                            val name = jsonCategory.optString("name")
                            val imagePath = jsonCategory.optString("imagePath")
                            // toTime and toCreatedTime read the entry's two timestamps for the
                            // stored row.
                            val time = jsonCategory.toTime()
                            val createdTime = jsonCategory.toCreatedTime()
                            // A missing status counts as true. When status is false, count is
                            // stored as -1 in place of the server's count. Tags and colors follow
                            // the same rule.
                            val count = if(jsonCategory.optBoolean("status",true)){
                                jsonCategory.optInt("count")
                            }else -1
                            val categoriesEntity = DyCategoryEntity(
                                id = id, name = name, imagePath = imagePath,
                                time = time, createdTime = createdTime,
                                type = typeTag, count = count
                            )
                            categoriesDao.upsert(categoriesEntity)
                        }
                    }
                    //Save Tags
                    if (tagsArray.length() > 0) {
                        val tagsDao = database.dyTagsDao()
                        for (i in 0 until tagsArray.length()) {
                            // Tags carry no image path; otherwise they are built like categories.
                            val jsonTag: JSONObject = tagsArray.optJSONObject(i)
                            val id = jsonTag.optInt("id")
                            val name = jsonTag.optString("name")
                            val time = jsonTag.toTime()
                            val createdTime = jsonTag.toCreatedTime()
                            val count = if(jsonTag.optBoolean("status",true)){
                                jsonTag.optInt("count")
                            }else  -1
                            val dyTagsEntity = DyTagsEntity(
                                id = id, name = name,
                                time = time, createdTime = createdTime,
                                type = typeTag, count = count
                            )
                            tagsDao.upsert(dyTagsEntity)
                        }
                    }
                    //Save Colors
                    if (colorsArray.length() > 0) {
                        val colorsDao = database.dyColorsDao()
                        for (i in 0 until colorsArray.length()) {
                            val jsonColors: JSONObject = colorsArray.optJSONObject(i)
                            val id = jsonColors.optInt("id")
                            val name = jsonColors.optString("name")
                            val time = jsonColors.toTime()
                            // Colors carry a hex code and no created time.
                            val hexCode = jsonColors.optString("hexCode")
                            val count = if(jsonColors.optBoolean("status",true)){
                                jsonColors.optInt("count")
                            }else -1
                            val dyColorsEntity = DyColorsEntity(
                                id = id,
                                name = name,
                                hexCode = hexCode,
                                time = time,
                                type = typeTag,
                                count = count
                            )
                            colorsDao.upsert(dyColorsEntity)
                        }
                    }

                } else {
                    val responseCode = response.code()
                    val errorBody = response.errorBody()?.string()
                    logMessage("code:$responseCode=> Response: $errorBody")
                    // A 401 retries only if resetClient succeeds. Otherwise it falls through to
                    // the generic error.
                    if (response.code() == 401) {
                        if (resetClient(context)) {
                            return loadThemeMaster(
                                context, retryCount + 1
                            )
                        }
                    }
                    // Any failure other than 403 or a recovered 401 returns this generic message.
                    return  "code:=> Unknown error occurred"
                }
                // null is the success result. Every failure path returns a message string.
                return null
            } catch (e: Exception) {
                logMessage("Error while Themes: loadThemeMaster ${e.message}")
                return e.message ?: "code:=> Unknown error occurred"
            }
        }

    }

    /**
     * Wallpaper counterpart of loadThemeMaster; returns null on success, otherwise a message.
     * retryCount has no default here.
     */
    suspend fun loadWallpaperMaster(context: Context, retryCount: Int) :String?{
            if (!isNetworkAvailable(context)) {
                return "Wallpaper Master=> No Internet connection"
            }
            // Two attempts are allowed (0 and 1). Every recursive path below adds at least one.
            if (retryCount >= 2) {
                logMessage("Wallpaper Master=> Retry attempts exceeded, Please try again")
                return "Wallpaper Master=> Retry attempts exceeded, Please try again"
            }
        // Waits once for 2 s and does not check the flag again.
        if (initializing) {
            // give a running init() time to finish
            delay(2000)
        }
        if (apiService == null) {
            if (init(context) != InitResult.SUCCESS) {
                return "Error initializing"
            }
            // A successful init still counts as an attempt, so only one more try remains after it.
            return loadWallpaperMaster(context, retryCount + 1)
        }
        try {
                // Each value is 0 when the table has no rows for this type, so the request asks
                // for everything since the earliest timestamp.
                val tags = database.dyTagsDao().getLatestTimeTags(TagType.Wallpaper) ?: 0L
                val colors = database.dyColorsDao().getLatestTimeColors(TagType.Wallpaper) ?: 0L
                val categories = database.dyCategoriesDao().getLatestTimeCategory(TagType.Wallpaper) ?: 0L
                // Built like the theme request, but from the Wallpaper-typed tables.
                val lastUpdates = JSONObject()
                lastUpdates.put("tagLastUpdate", convertMillisToISO8601(tags))
                lastUpdates.put("categoryLastUpdate", convertMillisToISO8601(categories))
                lastUpdates.put("colorLastUpdate", convertMillisToISO8601(colors))

                val requestBody = RequestBody.create("application/json".toMediaTypeOrNull()!!, lastUpdates.toString().trimIndent())
                // The request runs on the caller's dispatcher; unlike loadThemeMaster it is not
                // wrapped in withContext.
                val call = apiService!!.getWallpaperMasterUpdated(requestBody)

                // The result is null on success and an error text otherwise. The early returns
                // inside the lambda exit this function, not just the lambda.
                val parseError=call.let { it ->
                    if (it.code() == 403) {
                        // A 403 bumps the count by two, so the recursive call stops at the retry
                        // limit and returns its message without another request.
                        return loadWallpaperMaster(context, retryCount +2)
                    } else if (it.isSuccessful) {
                        // A missing body is parsed as an empty object, so every list below becomes
                        // empty and nothing is written.
                        val data = it.body()?.string()?:"{}"
                            // JSON parse errors here leave the let block for the outer catch,
                            // which returns the message.
                            val dataObj = JSONObject(data)
                            val dyTags = dataObj.optJSONArray("tags")?: JSONArray()
                            val dyCategories = dataObj.optJSONArray("categories")?: JSONArray()
                            val dyColors = dataObj.optJSONArray("colors")?: JSONArray()
                            // The storage URL is normalised and stored even when the key is
                            // absent.
                            val storageUrl = dataObj.optString("storage_server_url").toValidBaseFileUrl()
                            // An absent inactiveWallpaperIds gives an empty list, so no wallpapers
                            // are disabled.
                            val deletedWallpapers: List<Int> = dataObj.optJSONArray("inactiveWallpaperIds")?.toIntList() ?: emptyList()
                            // Server-reported inactive ids are disabled locally before the new
                            // master data is stored.
                            if (deletedWallpapers.isNotEmpty()){
                                val dyWallpapersDao = database.dyWallpapersDao()
                                for (wallpaperId in deletedWallpapers) {
                                dyWallpapersDao.updateDisable(wallpaperId)
                                }
                            }

                            logMessage("WALL:storageUrl: $storageUrl  ,c: ${dyCategories.length()}, c:${dyColors.length()} , t:${dyTags.length()} ")

                                val save: SharedPreferences.Editor =
                                    context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).edit()

                                // Stored under the wallpaper key, apart from the theme URL.
                                save.putString("storage_url_Wallpaper", storageUrl)
                                // commit writes synchronously, so the URL is stored before the
                                // entities below are saved.
                                save.commit()

                                // Unlike loadThemeMaster, the loops run without an empty check;
                                // zero-length arrays simply skip them.
                                val categoriesDao = database.dyCategoriesDao()
                                for (i in 0 until dyCategories.length()) {
                                    val categoryData = dyCategories.optJSONObject(i)

                                    // An entry whose status is false is stored with count -1. A
                                    // missing status counts as active.
                                    val entity = DyCategoryEntity(0,
                                        categoryData.optInt("id"),
                                        categoryData.optString("name"),
                                        categoryData.optString("imagePath"),
                                        categoryData.toTime(),
                                        categoryData.toCreatedTime(),
                                        TagType.Wallpaper,
                                        if (categoryData.optBoolean("status", true)) categoryData.optInt("count") else -1)

                                    // Insert
                                    categoriesDao.upsert(entity)
                                }

                                val tagsDao = database.dyTagsDao()
                                for (i in 0 until dyTags.length()) {
                                    val tagData = dyTags.optJSONObject(i)

                                    val entityInserted = DyTagsEntity(
                                        0,
                                        tagData.optInt("id"),
                                        tagData.optString("name"),
                                        tagData.toTime(),
                                        tagData.toCreatedTime(),TagType.Wallpaper,
                                        if (tagData.optBoolean("status", true)) tagData.optInt("count") else -1)
                                    tagsDao.upsert(entityInserted)
                                }

                                val colorsDao = database.dyColorsDao()
                                for (i in 0 until dyColors.length()) {
                                    val colorData = dyColors.optJSONObject(i)

                                    val entityInserted = DyColorsEntity(
                                        0,
                                        colorData.optInt("id"),
                                        colorData.optString("name"),
                                        colorData.optString("hexCode"),
                                        colorData.toTime(), TagType.Wallpaper,
                                        if (colorData.optBoolean("status", true)) colorData.optInt("count") else -1
                                    )
                                    colorsDao.upsert(entityInserted)
                                }

                        // null is the let block's value on success.
                        null
                    } else {
                        logMessage("code:${it.code()}=> Response: ${it.errorBody()?.string()}")
                        // On 401 the client is rebuilt only when the reset flag is set. The call
                        // is retried only if an API client exists afterwards.
                        if (it.code() == 401) {
                            // resetClient's result decides the retry; when it fails, the block
                            // yields the generic message.
                            val reset = resetClient(context)
                            if (reset) {
                                return loadWallpaperMaster(context, retryCount + 1)
                            }
                        }
                        "code:=> Unknown error occurred"

                    }
                }

                // Holds null for success or the generic message.
                return parseError
        } catch (e: Exception) {
            logMessage("Error while Wallpapers:loadWallpaperMaster ${e.message}")
            // Any exception, including a JSON parse failure, is reported as its message rather
            // than thrown.
            return e.message ?:"code:$=> Unknown error occurred"
        }

    }

    /**
     * Disables each listed theme through the DAO, one call per id.
     */
    private suspend fun updateEmptyThemes(ids: List<Int>) {
        // An empty list returns before the DAO is fetched.
        if (ids.isEmpty()) return
        val dao = database.dyThemesDao()
        ids.forEach {
            dao.updateDisable(it)
        }
    }

    /**
     * Disables each listed wallpaper one id at a time; an empty list does nothing.
     */
    private suspend fun updateEmptyWallpaper(ids: List<Int>) {
        if (ids.isEmpty()) return

        val dao = database.dyWallpapersDao()
        ids.forEach {
            dao.updateDisable(it)
        }
    }

    private fun updateEmptyIconPack(ids: List<Int>) {

    }

    // Entries with a false "status" are stored with count -1.
    private suspend fun insertMaster(
        categoriesArr: JSONArray,
        tagsArr: JSONArray,
        colorsArr: JSONArray,
        tagType: TagType
    ) {
        // Each array is skipped when empty, and each kind goes through its own DAO.
        if (categoriesArr.length() > 0) {
            val dao = database.dyCategoriesDao()
            for (i in 0 until categoriesArr.length()) {
                val obj = categoriesArr.optJSONObject(i)
                // optInt yields 0 when "id" is absent or not numeric, so such entries all share id
                // 0.
                val id = obj.optInt("id")
                val name = obj.optString("name")
                val time = obj.toTime()
                val createdTime = obj.toCreatedTime()
                val image = obj.optString("imagePath")
                // A missing "status" counts as true, so the entry keeps its "count". {"status":
                // false, "count": 12} stores -1.
                val status = obj.optBoolean("status", true)
                val count = if (status) obj.optInt("count") else -1
                // Named arguments, so the order written here does not matter.
                val entity = DyCategoryEntity(
                    type = tagType,
                    name = name,
                    imagePath = image,
                    id = id,
                    time = time,
                    createdTime = createdTime,
                    count = count
                )
                // Upsert lets a repeated fetch overwrite the stored row for the same id instead of
                // adding a duplicate.
                dao.upsert(entity)
            }
        }
        if (tagsArr.length() > 0) {
            val dao = database.dyTagsDao()
            for (i in 0 until tagsArr.length()) {
                val obj = tagsArr.optJSONObject(i)
                val id = obj.optInt("id")
                val name = obj.optString("name")
                val time = obj.toTime()
                val createdTime = obj.toCreatedTime()
                val status = obj.optBoolean("status", true)
                val count = if (status) obj.optInt("count") else -1
                val entity = DyTagsEntity(
                    id = id,
                    name = name,
                    time = time,
                    createdTime = createdTime,
                    type = tagType,
                    count = count
                )
                dao.upsert(entity)
            }
        }
        if (colorsArr.length() > 0) {
            val dao = database.dyColorsDao()
            for (i in 0 until colorsArr.length()) {
                val obj = colorsArr.optJSONObject(i)
                val id = obj.optInt("id")
                val name = obj.optString("name")
                val time = obj.toTime()
                val hex = obj.optString("hexCode")
                val status = obj.optBoolean("status", true)
                val count = if (status) obj.optInt("count") else -1
                val entity = DyColorsEntity(
                    type = tagType,
                    name = name,
                    time = time,
                    id = id,
                    hexCode = hex,
                    count = count
                )
                dao.upsert(entity)
            }
        }
    }

    /**
     * Upserts every theme and returns the same list with local flags filled in; nothing is
     * filtered out.
     */
    private suspend fun insertThemes(
        context: Context,
        themes: List<DyThemeEntity>
    ): List<DyThemeEntity> {
        val dao = database.dyThemesDao()
        themes.forEach {
            dao.upsert(it)
            // The download and like flags come from local preferences and are set on each entity
            // after its upsert, so the returned list carries them.
            it.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)
            it.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, it.id)
        }
        return themes
    }

    /**
     * Wallpaper counterpart of insertThemes, except that the returned list is filtered.
     */
    private suspend fun insertWallpapers(
        context: Context,
        wallpapers: List<DyWallpaperEntity>
    ): List<DyWallpaperEntity> {
        val dao = database.dyWallpapersDao()
        wallpapers.forEach {
            dao.upsert(it)
            it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, it.uuid)
            it.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
        }
        // Every wallpaper is upserted, but only those with status 1 are returned. For example,
        // statuses [1, 0, 1] store three rows and return two.
        return wallpapers.toMutableList().filter { it.status == 1 }.toList()
    }

    /**
     * Only clears the initializing flag; the database reference stays assigned.
     */
    fun dispose() {
        initializing = false
    }
}
