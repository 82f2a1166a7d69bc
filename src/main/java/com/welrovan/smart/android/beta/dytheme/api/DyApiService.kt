/*
 * Talks to the dyTheme backend: it creates or reuses a server user, builds a Retrofit client that
 * carries that user's uuid through ApiServiceInterceptor, and then fetches, downloads and likes
 * themes, wallpapers and icon packs, caching results and master data (categories, tags, colors) in
 * DyThemesDatabase. All state lives in this one singleton: apiService, database, the initializing
 * and isReinitializing flags, and the client age and interceptor error flag that decide when the
 * client is rebuilt. Every network method follows the same path: check connectivity, check a retry
 * count capped at 3, run init when apiService is null, call the API, retry a 403 at a cost of two,
 * and retry a 401 after resetClient at a cost of one. The "dyThemeApp" preferences hold the uuid,
 * storage URLs and last-update times, while "UserRemoteConfig" holds location data, the country
 * code and the pending-update flags.
 */
package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.welrovan.smart.android.beta.common.Crash
import com.welrovan.smart.android.beta.common.ServerSetting
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.QueryType
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyIconPackEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.beta.dytheme.utils.parseTimeToMs
import com.welrovan.smart.android.beta.dytheme.utils.toCreatedTime
import com.welrovan.smart.android.beta.dytheme.utils.toDyTheme
import com.welrovan.smart.android.beta.dytheme.utils.toDyWallpaper
import com.welrovan.smart.android.beta.dytheme.utils.toIconPack
import com.welrovan.smart.android.beta.dytheme.utils.toIntList
import com.welrovan.smart.android.beta.dytheme.utils.toTime
import com.welrovan.smart.android.beta.dytheme.utils.toValidBaseFileUrl
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils
import com.welrovan.smart.android.news.trends.TrendsApiFactory
import java.io.File
import java.net.HttpURLConnection
import java.security.cert.CertPathValidatorException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Singleton state is shared by every caller, so a reset here affects reports and version updates
 * already in progress.
 */
object DyApiService {
    private val LOG_TAG = "DyApiService"
    /**
     * This object only ever clears the flag, in initClient. While it is true, shouldRecreateClient
     * asks for a new client no matter how young the current one is.
     */
    internal var errorOnIntercept: Boolean = false
    /**
     * Wall-clock millis of the last initClient call. It stays 0 until a client has been built, so
     * the first age check in shouldRecreateClient always finds the client older than 30 minutes.
     */
    internal var clientIntTime: Long = 0L
    /**
     * True while resetClient is running init. A second reset that starts meanwhile waits 4 seconds
     * and reports the outcome instead of clearing the uuid and creating yet another user.
     */
    private var isReinitializing = false
    /**
     * Reports only whether a client object exists, not whether it is fresh: a client built 45
     * minutes ago still counts as initialized, although initDy and initAct would rebuild it.
     */
    val isInitialized: Boolean get() = apiService != null
    /**
     * Set by init while it builds a client and cleared on its return paths. initDy skips work
     * while it is set, initAct and the master loaders wait a fixed time, and dispose clears it by
     * hand.
     */
    private var initializing: Boolean = false
    /**
     * A getter, so ServerSetting.url runs on every access rather than once. Devices below Android
     * N_MR1 get the http form of the host, and newer devices the https form.
     */
    private val BASE_URL: String get() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) ServerSetting.url("http://api.example") else ServerSetting.url("https://api.example")
    /**
     * Public file host, chosen per access in the same way as BASE_URL. The https form also names
     * an explicit port, so callers that build file links from it pick up that port.
     */
    val BASE_FILE_URL: String get() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) ServerSetting.url("http://files.example") else ServerSetting.url("https://files.example:8443")
    /**
     * Every Retrofit client here, including the one-off client in init, uses this base.
     * IDyApiService paths are resolved relative to it, which is why it ends with a slash as
     * Retrofit requires.
     */
    private val BASE_ENDPOINT get() = "$BASE_URL/v1/api/mobileUser/"

    /**
     * Opens the database once and keeps it in the singleton. Later calls return the same instance
     * and ignore the context they are given; init and initAct go through the same check.
     */
    fun getDatabase(context: Context) : DyThemesDatabase {
        if (!::database.isInitialized) {
            database = DyThemesDatabase.getDatabase(context)
        }
        return database
    }

    /**
     * True when the client is older than 30 * 60 * 1000 = 1,800,000 ms or the interceptor error
     * flag is set. For example, a client built at minute 0 is kept at minute 29 and rebuilt at
     * minute 31.
     */
    private fun shouldRecreateClient(): Boolean =
        System.currentTimeMillis() - clientIntTime > 30 * 60 * 1000 || errorOnIntercept

    /**
     * Sends the cached location, country code, app version and push token to the server and clears
     * both pending flags on success. Returns null on success and a user-facing message otherwise.
     * retryCount is only compared with MAX_RETRY and never raised here, so the default of 0 never
     * trips the limit.
     */
    private suspend fun updateUserInfo(context: Context, retryCount: Int = 0): String? {
        // Offline returns before the retry and client checks, and unlike updateFirebaseToken it
        // sets no pending flag, so init will try again on a later start only if pending_l_data was
        // already set.
        if (!isNetworkAvailable(context)) {
            return "No Internet connection"
        }
        if (retryCount >= MAX_RETRY) {
            logMessage("updateToken:Retry attempts exceeded, Please try again")
            return "UpdateToken:Retry attempts exceeded, Please try again"
        }
        // This method never initializes a client itself. init calls it right after initClient, so
        // the client exists on that path; other callers get this message.
        if (apiService == null) {
            return "Client Not initialized yet"
        }
        try {
            // Load location data if not already loaded
            val sharedPreferences = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
            // ip_data is the cache loadCountry writes for the lookup reply without an "ip" key.
            // The other reply shape goes to ip_data2 and is not read here.
            var locationDataString = sharedPreferences.getString("ip_data", null)
            if (locationDataString.isNullOrEmpty()) {
                val editor = sharedPreferences.edit()
                // loadCountry commits through this editor before returning, so the re-read below
                // sees the new value. If the reply had an "ip" key it was stored as ip_data2,
                // ip_data stays null, and the method returns "No User Data".
                loadCountry(editor)
                locationDataString = sharedPreferences.getString("ip_data", null)
            }

            val ipDataJson = locationDataString ?: return "No User Data"

            // A malformed cached string throws JSONException here, which the outer catch turns
            // into the generic error message.
            val obj = JSONObject(ipDataJson)

            // Extract location info
            val location = obj.optJSONObject("location")
            // optDouble gives its default for a missing key and the elvis covers a missing
            // location object. Both leave 0.0, which the lines below turn into an empty string.
            val latitude = location?.optDouble("latitude", 0.0) ?: 0.0
            val longitude = location?.optDouble("longitude", 0.0) ?: 0.0

            // getName returns "" when the city object has no name in en, de, fr or es, so an
            // unnamed city is sent as an empty value.
            val city = obj.optJSONObject("city")?.getName() ?: ""

            val subdivisions = obj.optJSONArray("subdivisions")
            // Only the first subdivision is used as the region; later entries in the array are
            // ignored, and an empty or missing array sends an empty region.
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
            // From Android P on the version comes from longVersionCode narrowed to Int; older
            // releases read the versionCode field.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pInfo.longVersionCode.toInt()
            else
                pInfo.versionCode
            // A missing push token is sent as the encoding of an empty string rather than failing
            // the request.
            val firebaseToken = getToken() ?: ""

            // Every text field is trimmed and Base64-encoded through toBase64 before sending; only
            // the version code goes as a plain number.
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

            // A 403 is checked before isSuccessful and gets its own message, with no retry here
            // and the pending flags left as they were.
            if (response.code() == 403) {
                return "Error in updating user Info"
            } else if (response.isSuccessful) {
                val responseBodyString = response.body()?.string() ?: "{}"
                logMessage("code:${response.code()}=> update Token Response: $responseBodyString")
                // Success clears both flags, so init stops re-sending location data and the push
                // token on later starts. apply writes them in the background.
                sharedPreferences.edit()
                    .putBoolean("pending_token_update", false)
                    .putBoolean("pending_l_data", false)
                    .apply()
                return null
            } else if (response.code() == 400) {
                // For a 400 the server's "message" field is returned. getString throws when the
                // key is missing, and that JSONException falls through to the generic message
                // below.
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
            // Reached for any status other than 2xx, 400 and 403, and for a 400 whose error body
            // is missing or unreadable.
            return "Unknown Error, Please try later"
        } catch (e: Exception) {
            return "Unknown Error, Please try later"
        }
    }

    /**
     * Fire-and-forget start. It returns at once while init runs or while a fresh client exists;
     * otherwise it rebuilds the client on a GlobalScope IO coroutine. Callers learn nothing about
     * the outcome and can only check isInitialized later.
     */
    fun initDy(context: Context) {
        if(initializing)return
        // A fresh client is one built less than 30 minutes ago with no interceptor error. Only
        // then is the rebuild skipped.
        if (apiService != null && !shouldRecreateClient()) {
            return
        }
        // recreateClient clears apiService before calling init, so a stale client is replaced
        // rather than returned as an instant SUCCESS.
        GlobalScope.launch(Dispatchers.IO) {
            initDyInBackground(context)
        }
    }

    /**
     * Moves the transfer to the IO dispatcher and hands it to ApiService.downloadFile. Progress
     * and completion reach the caller through the two callbacks, not through a return value.
     */
    suspend fun downloadFile(
        url: String, file: File,
        downloadProgressFun: (Long, Long) -> Unit,
        onDone: (Boolean) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            return@withContext downloadFileInBackground(url, onDone, file, downloadProgressFun)
        }
    }

    /**
     * Suspending counterpart of initDy that reports whether a usable client exists. It opens the
     * database first, so callers may use database after it returns, even when the client could not
     * be built.
     */
    suspend fun initAct(context: Context): Boolean {
        if (!::database.isInitialized) {
            database = DyThemesDatabase.getDatabase(context)
        }
        // Waits a fixed 3 seconds once. If the first init is still running after that,
        // recreateClient clears apiService and its own init call finds the flag set and waits 4
        // more seconds for that run.
        if(initializing) {
            logMessage("Already Initializing wait")
            delay(3000)
        }
        if (apiService != null && !shouldRecreateClient()) {
            return true
        }
        // The rebuild runs on IO because init reads preferences and may call the network to create
        // a user or look up the country.
        return withContext(Dispatchers.IO) {
            return@withContext recreateClient(context)
        }
    }

    // Function to find the size of the file at the given URL
    suspend fun findFileSize(urlString: String): Long {
        // Runs the lookup on IO and returns whatever ApiService.findFileSize reports for the URL.
        return withContext(Dispatchers.IO) {
            return@withContext findFileSizeInBackground(urlString)
        }
    }

    /**
     * Sends a new push token together with the app version. Offline or at the retry limit it sets
     * pending_token_update so init resends the token on a later start; on success it clears the
     * flag. Returns null on success and otherwise a message.
     */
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
        // retryCount is never increased inside this method, so the limit only trips when a caller
        // passes 3 or more.
        if(retryCount >= MAX_RETRY) {
            logMessage("updateToken:Retry attempts exceeded, Please try again")

            val sharedPreferences = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            // Store a flag to indicate that there is a pending Firebase token update
            editor.putBoolean("pending_token_update", true)
            editor.apply()
            return "UpdateToken:Retry attempts exceeded, Please try again"
        }
        // Unlike the offline case, a missing client does not set the pending flag, so this token
        // is not resent by init unless the flag was already set.
        if(apiService == null) {
            logMessage("updateToken:Api client not initialized yet to update token")
            return "Not initialized yet"
        }
        // Everything below, including the PackageInfo lookup, sits inside this try, so any failure
        // becomes the generic message.
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)

            val versionCode =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt() else pInfo.versionCode

            val encodedToken = token.toBase64()

            // Only the token is encoded; the version code goes as a plain Int.
            val response = apiService!!.updateUser(versionCode, encodedToken)
            // A 403 ends the call with a fixed non-null text and no retry. Callers read any
            // non-null result as a failure, and the pending flag keeps its old value.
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
                // A 400 returns the server's "message"; a missing key or a body that is not JSON
                // falls through to the generic text.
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

    /**
     * Set by updateAppVersionAsync while its request runs and cleared in its finally block.
     * setAppUpdateInProgress lets code outside set it too.
     */
    var isAppUpdateInProgress = false
        private set

    /**
     * Filled by getDatabase or initAct. Reading it before either has run throws
     * UninitializedPropertyAccessException, as for any lateinit property.
     */
    lateinit var database: DyThemesDatabase
        private set
    /**
     * Cap used by updateUserInfo and updateFirebaseToken; the other network methods compare
     * against a literal 3 or MAX_RETRY_COUNT.
     */
    private const val MAX_RETRY = 3
    // API service instance

    var apiService: IDyApiService? = null
        /**
         * Only initClient assigns a client. recreateClient and resetClient set it back to null,
         * and every network method treats null as the cue to call init.
         */
        private set

    // initDy and initAct build the client through init, from the stored uuid or a new user.
    private suspend fun initDyInBackground(context: Context) {
        recreateClient(context)
    }

    /**
     * Drops the current client first, because init returns SUCCESS at once when a client exists.
     * The stored uuid is kept, so init rebuilds from it without creating a new server user.
     */
    private suspend fun recreateClient(context: Context): Boolean {
        apiService = null
        return init(context) == InitResult.SUCCESS
    }

    /**
     * Thin wrapper so downloadFile can run the transfer inside withContext. Its parameters are in
     * a different order from ApiService.downloadFile, which receives them as url, file, progress,
     * onDone.
     */
    private suspend fun downloadFileInBackground(url: String, onDone: (Boolean) -> Unit, file: File, progress: (Long, Long) -> Unit) =
        ApiService.downloadFile(url, file, progress, onDone)

    private suspend fun findFileSizeInBackground(url: String): Long = ApiService.findFileSize(url)

    fun setAppUpdateInProgress(isAppUpdateInProgress: Boolean) {
        this.isAppUpdateInProgress = isAppUpdateInProgress
    }

    /**
     * Reports the app version to the server in the background. With no client it builds one
     * straight from the stored uuid, skipping init and its user creation; with no uuid it gives
     * up. The call returns at once, and the outcome lands only in the app_version preferences.
     */
    fun updateAppVersion(context: Context, appVersion: Int) {
        if (!isNetworkAvailable(context)) {
            return
        }
        if (apiService == null) {
            logMessage("updateAppVersion:Api client not initialized waiting to initialize", true)
            val prefs = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
            val uuid = prefs.getString("uuid", "")
            if (uuid.isNullOrEmpty()) {
                logMessage("updateAppVersion:Api client not initialized because no uuid generated", true)
                return
            }
            // initClient does not open the database, so this path builds a client while leaving
            // database as it was.
            initClient(uuid, context)
        }

        // initClient can leave the client unset, so check again before launching.
        if (apiService == null) {
            logMessage("updateAppVersion:Api client not initialized yet to update", true)
            return
        }
        try {
            // launch only schedules the coroutine. The progress flag is set inside
            // updateAppVersionAsync, not here, so it is false until that coroutine starts running.
            GlobalScope.launch(Dispatchers.IO) {
                updateAppVersionAsync(appVersion, context)
            }
        } catch (e: Exception) {
            // Clears the flag if the launch itself throws, since the async update will not run.
            isAppUpdateInProgress = false
        }
    }

    /**
     * On a 2xx reply update_needed in app_version is cleared. A failed or thrown request leaves it
     * unchanged, and the flag is reset to false in every case.
     */
    private suspend fun updateAppVersionAsync(appVersion: Int, context: Context) {
        isAppUpdateInProgress = true
        try {
            // The ?. call means a client cleared meanwhile yields null, which fails the == true
            // test and skips the preference write.
            if (apiService?.updateAppVersion(appVersion)?.isSuccessful == true) {
                context.getSharedPreferences("app_version", Context.MODE_PRIVATE).edit().putBoolean("update_needed", false).apply()
            }
        } catch (e: Exception) {
            logMessage("updateAppVersion: ${e.message}")
        } finally {
            isAppUpdateInProgress = false
        }
    }

    /**
     * Reports a wallpaper, theme or icon pack with a reason. Returns null on success and otherwise
     * a message for the user. With no client it waits 500 ms, runs init and calls itself again
     * with retryCount + 1.
     */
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
                // TagType values other than the three listed are reported as "wallpaper".
                val convertedType = when(type) {
                    TagType.Wallpaper -> "wallpaper"
                    TagType.Theme -> "theme"
                    TagType.IconPack -> "icon"
                    else -> "wallpaper"
                }
                // All three fields go through toBase64, so they are trimmed before encoding; an id
                // with surrounding spaces is sent without them.
                val response =  apiService.report(
                    id.toBase64(),
                    convertedType.toBase64(),
                    reason.toBase64()
                )
                // A 403 ends the call with a fixed non-null text and no retry; callers treat any
                // non-null value as a failure.
                if (response.code() == 403) {
                    return "emptyList()"
                } else if (response.isSuccessful) {
                    // A 2xx body is read only for the log. The method then leaves the if-chain and
                    // returns null at the end.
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
            // A failed init ends the call with its own message. Only SUCCESS leads to the
            // recursive retry, and that retry then finds a client.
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
        // A null lookup returns null before any preference is written, so callers see it as "no
        // country code" just like an empty code.
        val json = loadJSON() ?: return null
        val modifiedJson: String
        // The lookup reply comes in two shapes: with an "ip" key the code is at "countrycode",
        // otherwise at "country.iso_code". getJSONObject throws if "country" is absent.
        val countryCode = if (json.has("ip")) {
            // optString with a "" default means a missing key gives an empty code rather than
            // throwing.
            json.optString("countrycode","")
        } else {
            json.getJSONObject("country").optString("iso_code","")
        }
        // The comparison runs on the upper-cased code with Locale.ROOT, so "in" also sets isIndia,
        // while the stored countryCode keeps the case it was sent in.
        val isIndia = countryCode.uppercase(Locale.ROOT) == "IN"
        modifiedJson = json.toString()
        // Preferences are only written for a non-empty code, but an empty code is still returned.
        if (countryCode.isNotEmpty()) {
            // TrendsApiFactory supplies the dialing code that is stored next to the country code.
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
        // Any failure while subscribing is ignored, and the country code is still returned to the
        // caller.
        try {
            if (countryCode.isNotEmpty()) {
                subscribe(countryCode)
            }
        } catch (e: Exception) {
        }
        return countryCode
    }

    /**
     * Runs fetchJson on the IO dispatcher and returns its result, which may be null.
     */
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
            // await suspends until the FirebaseMessaging task completes and throws if the task
            // failed; the catch below turns that into null.
            return FirebaseMessaging.getInstance().token.await()
        } catch (e: Exception) {

        }
        return null
    }

    /**
     * Fire-and-forget wrapper that runs subscribe on a GlobalScope IO coroutine; the caller is not
     * told whether it worked.
     */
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
            // The topic name is the country code exactly as given, with no case change.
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

    /**
     * A status other than ConnectionResult.SUCCESS, for example when Play Services must be
     * updated, also counts as unavailable.
     */
    private fun isGooglePlayServicesAvailable(context: Context):Boolean {
        var status = false
        try {
            // Any exception while checking counts as unavailable.
            status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (e: Exception) {
        }
        return status
    }

    /**
     * Throws away the client and the stored uuid, so init must create a new server user. The
     * network methods call it after a 401. Returns true only when a client exists afterwards.
     */
    private suspend fun resetClient(context: Context): Boolean {
        // Another reset is already running: give it time to finish
        if (isReinitializing) {
            // Waits 4 seconds for the running reset, then reports whether it produced a client.
            delay(4000)
            return apiService != null
        }
        // Client and stored uuid are cleared before init runs.
        apiService = null
        // commit writes the empty uuid synchronously, so the init call below reads it and takes
        // the create-user path instead of rebuilding from the old uuid.
        context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).edit().putString("uuid", "").commit()
        isReinitializing = true
        // Called with retryCount 0, so init's country lookup gets its full three attempts.
        val result = init(context, 0)
        logMessage("Re-Initializing result:=> $result")
        isReinitializing = false
        return result == InitResult.SUCCESS
    }

// Manages the dyTheme API client: creates the user on first start
// and builds the authenticated HTTP client.

    private fun initClient(uuid: String, context: Context) {
        // Every request through this client passes ApiServiceInterceptor, which is built with this
        // context and uuid.
        val builder = Retrofit.Builder().baseUrl(BASE_ENDPOINT)
        val httpClient = OkHttpClient.Builder().apply {
            addInterceptor(ApiServiceInterceptor(context, uuid))
        }

        // Connection, write and read timeouts
        httpClient.connectTimeout(30, TimeUnit.SECONDS)
        // The read timeout is 10 seconds longer than connect and write. OkHttp's default for each
        // would otherwise be 10 seconds.
        httpClient.writeTimeout(30, TimeUnit.SECONDS)
        httpClient.readTimeout(40, TimeUnit.SECONDS)

        // build() fixes the timeouts set above; changing the builder after this line would not
        // affect this client.
        builder.client(httpClient.build())

        // Retrofit creates an implementation of IDyApiService here. Assigning it is what makes
        // isInitialized true and lets every network method skip init.
        apiService = builder.build().create(IDyApiService::class.java)
        // Records when this client was built and clears the interceptor error flag for the new
        // client.
        clientIntTime = System.currentTimeMillis()
        errorOnIntercept = false
    }

    /**
     * Makes sure a client exists and reports an InitResult. With a stored uuid it builds the
     * client at once and resends any pending location or token. Without one it needs network, a
     * country code, the crash-reporting user id and usually a push token, then asks the server to
     * create a user and stores the returned uuid. A missing country code retries after 2 seconds.
     */
    suspend fun init(context: Context, retryCount: Int = 0): InitResult {
        // Opens the database as a side effect, which is why the network methods can use database
        // after calling init.
        getDatabase(context)
        // If we already have a client instance, return success
        if (apiService != null) {
            return InitResult.SUCCESS
        }
        // Attempts 0, 1 and 2 run, and the fourth call returns ATTEMPT_FAILED.
        if (retryCount >= 3) {
            return InitResult.ATTEMPT_FAILED
        }
        // Another call is already initializing. Wait once for 4 s and report what that call
        // produced, rather than creating a second user.
        if (initializing) {
            delay(4000)
            return if (apiService != null) InitResult.SUCCESS else InitResult.ATTEMPT_FAILED
        }
        // logMessage prints nothing here because print is not set.
        logMessage("Initializing attempt $retryCount")
        // Each return below clears this flag again before leaving.
        initializing = true
        val sharedPreferences = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
        val userPrefs = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
        // An empty string means either that no user has been created yet or that resetClient
        // cleared the uuid.
        val uuid = sharedPreferences.getString("uuid", "") ?: ""

        //Handle already exist case
        if (uuid.isNotEmpty()) {
            // With a stored uuid the client is built without any network check, so this path
            // succeeds offline.
            initClient(uuid, context);
            // Pending location data takes priority. updateUserInfo also sends the push token and
            // clears both flags on success, so the token branch is not needed in that case.
            if (userPrefs.getBoolean("pending_l_data", false)) {
                // The result goes to logMessage, which prints nothing here, and SUCCESS is
                // returned even when the update failed.
                val firebase_status = updateUserInfo(context)
                logMessage("firebase_status: ${firebase_status ?: "success"} ")
                initializing = false;
                return InitResult.SUCCESS;
            } else if (userPrefs.getBoolean("pending_token_update", false)) {
                // With no push token the pending flag stays set and SUCCESS is still returned.
                val token = getToken() ?: return InitResult.SUCCESS.also { initializing = false };
                val firebase_status = updateFirebaseToken(context, token)
                logMessage("firebase_status: ${firebase_status ?: "success"} ")
                initializing = false;
                return InitResult.SUCCESS;
            }
            initializing = false;
            return InitResult.SUCCESS;
        }

        // Creating a user needs the network; the stored-uuid path above does not.
        if (!isNetworkAvailable(context)) {
            initializing = false;
            return InitResult.FAILED_NO_NETWORK;
        }
        var countryCode = userPrefs.getString("countryCode", "") ?: ""
        if (countryCode.isEmpty()) {
            // loadCountry writes through a fresh editor on userPrefs and commits only when it
            // finds a non-empty code.
            countryCode = this.loadCountry(userPrefs.edit()) ?: "";
            if (countryCode.isEmpty()) {
                // Waits 2 seconds and clears the flag so the nested call is not mistaken for a
                // concurrent one, then recurses. Three empty lookups (counts 0, 1, 2) lead to
                // ATTEMPT_FAILED at count 3.
                delay(2000)
                initializing = false
                return init(context, retryCount + 1);
            }
        }

            // The location fields start empty and stay empty when no cached lookup exists.
            var latitude = ""
            var longitude = ""
            var city = ""
            var subdivision = ""

        // Only the ip_data shape is read. A reply stored only as ip_data2 leaves ip_data null, so
        // the user is created with an empty location and pending_l_data is set for later.
        val ipData = userPrefs.getString("ip_data", null);
        if (ipData != null) {
            val data = JSONObject(ipData);
            val location = data.optJSONObject("location")
            // Zero coordinates are treated as missing and left as empty strings, the same rule
            // updateUserInfo uses.
            val lat = location?.optDouble("latitude", 0.0) ?: 0.0
            val lng = location?.optDouble("longitude", 0.0) ?: 0.0
            city = data.optJSONObject("city")?.getName() ?: ""
            val subdivisionArray = data.optJSONArray("subdivisions")
            if (subdivisionArray != null && subdivisionArray.length() > 0) {
                    subdivision = subdivisionArray.getJSONObject(0).getName() ?: ""
            }
            // Only update if values are not 0
            if (lat != 0.0) {
                latitude = lat.toString()
            }
            if (lng != 0.0) {
                longitude = lng.toString()
            }

        } else {
            // No IP data yet, so the location is flagged for a later updateUserInfo call.
            userPrefs.edit().putBoolean("pending_l_data", true).apply()
        }
        try {
            // Crash.getUserid supplies the id sent for the new user; without it no user can be
            // created.
            val username = Crash.getUserid(context)
                ?: return InitResult.FAILED_NO_TOKEN.also { initializing = false };
            // getToken returns null on any failure, which leads to the fallback below.
            var token = getToken();
            if (token == null) {
                // With no push token, the username is sent as the token when Play Services is
                // absent or a push token is already pending. pending_token_update marks it for
                // later replacement.
                if (!isGooglePlayServicesAvailable(context) || userPrefs.getBoolean("pending_token_update", false)) {
                    userPrefs.edit().putBoolean("pending_token_update", true).apply()
                    token = username;
                } else {
                    initializing = false
                    return InitResult.FAILED_NO_TOKEN;
                }
            }
            // The version is read through ThemeUtils here, while updateUserInfo and
            // updateFirebaseToken read PackageInfo directly.
            val version = ThemeUtils.get().getVersionCode(context, context.packageName);
            // This one-off client has no ApiServiceInterceptor, because no uuid exists before
            // createUser answers.
            val retrofit = Retrofit.Builder().baseUrl(BASE_ENDPOINT).build();
            // This local apiService hides the property, so the one-off client is never stored and
            // is dropped after createUser.
            val apiService = retrofit.create(IDyApiService::class.java)
            // The app type is always the text "beta". appVersion is the only field sent unencoded;
            // empty location fields go as encoded empty strings.
            val response = apiService.createUser(
                fcmTokenBase64 = token.toBase64(),
                idBase64 = username.toBase64(),
                countryCodeBase64 = countryCode.toBase64(),
                appTypeBase64 = "beta".toBase64(),
                appVersion = version,
                latitudeBase64 = latitude.toBase64(),
                longitudeBase64 = longitude.toBase64(),
                cityBase64 = city.toBase64(),
                stateBase64 = subdivision.toBase64()
            )
            // A 2xx reply with a non-empty uuid is the only way this path succeeds; every other
            // outcome ends in FAILED below.
            if (response.isSuccessful) {
                val responseBody = response.body()
                // A missing body parses as "{}", which gives an empty uuid and ends in FAILED.
                val responseString = responseBody?.string() ?: "{}"
                // optString gives "" when the uuid key is missing, which fails the check below.
                val newUuid = JSONObject(responseString).optString("uuid")
                if (newUuid.isNotEmpty()) {
                    // apply writes the uuid in the background. initClient takes the value
                    // directly, so it does not wait for the write.
                    sharedPreferences.edit().putString("uuid", newUuid).apply()
                    initClient(newUuid, context)
                    initializing = false;
                    return InitResult.SUCCESS;
                }
            } else {
                val code = response.code()
                val error = response.errorBody()
                logMessage("code:" + code + "=> Response: " + error?.string())
            }
        } catch (e: CertPathValidatorException) {
            // Certificate path failures are caught apart only to log a different text; both
            // catches fall through to FAILED.
            logMessage("Error CertPathValidatorException creating user: " + e.message)
        } catch (e: Exception) {
            logMessage("Error while creating user: " + e.message)
        }
        // Reached after a failed response, a missing uuid or any caught exception. None of these
        // is retried here.
        initializing = false;
        return InitResult.FAILED;
    }

    /**
     * Picks the first of en, de, fr, es that is present, and returns "" when none is or "names" is
     * missing.
     */
    fun JSONObject.getName(): String {
        return this.optJSONObject("names")?.let { names ->
            try {
                when {
                    // has is checked before optString, so a key that is present wins even if its
                    // value is not a string; optString then returns that value's text.
                    names.has("en") -> names.optString("en", "")
                    names.has("de") -> names.optString("de", "")
                    names.has("fr") -> names.optString("fr", "")
                    names.has("es") -> names.optString("es", "")
                    else -> ""
                }
            } catch (e: Exception) {
                ""
            }
        } ?: ""
    }

    //----------------------------------Theme List---------------------------------
    // Loads the top themes, stores the update timestamps and saves each theme to the local database.
    suspend fun getTopThemes(context: Context, retryCount: Int): List<DyThemeEntity> {

        if (!context.isNetworkAvailable()) {
            return emptyList()
        }

        // Every recursive path raises the count by at least one, so this limit always ends the
        // recursion.
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            return emptyList()
        }

        if (apiService == null) {
            // init may look up the country and create a user, so this first call can take several
            // seconds.
            if (init(context) != InitResult.SUCCESS) {
                return emptyList()
            }
            // A successful init uses up one attempt before the first request is made.
            return getTopThemes(context, retryCount + 1)
        }

        try {
            // getTopItems returns null when offline, without a country code or without a client,
            // and each case ends in an empty list.
            val response = getTopItems(context, "Theme")

            if (response == null) {
                return emptyList()
            }

            if(response.code()==403){
                // A 403 adds two to the count, so it gets at most one retry: from 0 the next call
                // runs at 2, and a second 403 reaches 4 and stops.
                return getTopThemes(context,retryCount + 2)
            }

            if (!response.isSuccessful) {
                if (response.code() == 401) {
                    // retry again
                    if (!resetClient(context)) {
                        return emptyList()
                    }
                    // A 401 gets a retry only if the client could be rebuilt; otherwise the list
                    // is empty.
                    return getTopThemes(context,retryCount + 1)
                }

                logMessage(
                    "code:${response.code()}=> Response: ${response.errorBody()?.string()}"
                )
                return emptyList()
            }

            val items = mutableListOf<DyThemeEntity>()

            // A missing body parses as an empty object, which gives an empty list.
            val jsonString: String = response.body()?.string() ?: "{}"

            val itemsData = JSONObject(jsonString)
            // items is optional. A reply without it gives an empty list but still stores
            // lastUpdateData below.
            itemsData.optJSONArray("items")?.let { array ->
                for (i in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped.
                    array.optJSONObject(i)?.let { item ->
                        items.add(item.toDyTheme(0))
                    }
                }
            }

            // Each time text is turned into millis and stored under a key ending in _Theme,
            // separate from the wallpaper keys.
            itemsData.optJSONObject("lastUpdateData")?.let { lastUpdate ->
                val lastTagUpdateMs = parseTimeToMs(lastUpdate.optString("lastTagUpdate"))
                val lastUpdateMs = parseTimeToMs(lastUpdate.optString("lastUpdate"))
                val lastColorUpdateMs = parseTimeToMs(lastUpdate.optString("lastColorUpdate"))
                val lastCategoryUpdateMs = parseTimeToMs(lastUpdate.optString("lastCategoryUpdate"))

                context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).edit().apply {
                    putLong("lastTagUpdate_Theme", lastTagUpdateMs).putLong("lastUpdate_Theme", lastUpdateMs)
                        .putLong("lastColorUpdate_Theme", lastColorUpdateMs)
                        .putLong("lastCategoryUpdate_Theme", lastCategoryUpdateMs).apply()
                    apply()
                }
            }

            // save to db and loop
            if (items.isEmpty()) return items

            // Each theme is upserted on its own. A failing row ends the loop and the catch returns
            // an empty list, but rows already written stay stored.
            database.dyThemesDao().apply {
                for (item in items) {
                    upsert(item)
                    // The downloaded and liked flags are set after upsert, so upsert gets the
                    // entity as toDyTheme built it.
                    item.downloaded =
                        DyLocalPrefRepository.isDownloadedTheme(context, item.packageName)
                    item.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, item.id)
                }
            }

            return items

        } catch (e: Exception) {
            // Parse, network and database errors all end in an empty list.
            logMessage("Error while loading themes: ${e.message}")
        }

        return emptyList()

    }

    /**
     * Loads the top wallpapers from the API, stores them and marks their download and like state.
     */
    suspend fun getTopWallpaper(context: Context, retryCount: Int = 0): List<DyWallpaperEntity> {
        // Offline is checked before the retry limit, so no network always returns an empty list,
        // whatever the count.
        if (!isNetworkAvailable(context)) return listOf()
        // Retries share one budget capped at 3. A 403 costs 2 and a 401 or a first init costs 1,
        // so from 0 a 403 is retried once, while 401s allow up to three requests.
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            return listOf()
        }

        if (apiService == null)
            // After a successful init the call repeats with apiService set, so it goes on to the
            // request.
            return when (init(context)) {
                InitResult.SUCCESS -> getTopWallpaper(
                    context,
                    retryCount + 1
                )

                else -> listOf()
            }

        try {
            // The "Wallpaper" type is sent through getTopItemsWithTime.
            val response = getTopItems(context, "Wallpaper") ?: return listOf()
            if (response.code() == 403) return getTopWallpaper(context, retryCount + 2)
            if (!response.isSuccessful) {
                if (response.code() == 401) {
                    return if (resetClient(context)) getTopWallpaper(
                        context,
                        retryCount + 1
                    )
                    else listOf()
                }
                logMessage("code:" + response.code() + "=> Response: " + response.errorBody()?.string())
                return listOf()
            }

            val data = mutableListOf<DyWallpaperEntity>()
            // A missing body parses as an empty object, so no items are read and an empty list is
            // returned.
            val json = JSONObject(response.body()?.string() ?: "{}")
            val itemsArray = json.optJSONArray("items")
            if (itemsArray != null) {
                for (i in 0 until itemsArray.length()) {
                    val item = itemsArray.optJSONObject(i)
                    if (item != null) data.add(item.toDyWallpaper(0))
                }
            }

            val lastUpdateData = json.optJSONObject("lastUpdateData")
            if (lastUpdateData != null) {
                val lastTagUpdate = lastUpdateData.optString("lastTagUpdate").parseTimeToMs()
                val lastUpdate = lastUpdateData.optString("lastUpdate").parseTimeToMs()
                val lastColorUpdate = lastUpdateData.optString("lastColorUpdate").parseTimeToMs()
                val lastCategoryUpdate = lastUpdateData.optString("lastCategoryUpdate").parseTimeToMs()
                val editor = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).edit()
                // Keys carry the "_Wallpaper" suffix to match the "Wallpaper" request type.
                editor.putLong("lastTagUpdate_Wallpaper", lastTagUpdate)
                    .putLong("lastUpdate_Wallpaper", lastUpdate)
                    .putLong("lastColorUpdate_Wallpaper", lastColorUpdate)
                    .putLong("lastCategoryUpdate_Wallpaper", lastCategoryUpdate).apply()
                editor.apply()
            }

            val dao = database.dyWallpapersDao()
            // Download and like state are set after the upsert, from local preferences rather than
            // the API item.
            data.forEach {
                dao.upsert(it)
                it.downloaded =
                    DyLocalPrefRepository.isDownloadedWallpaper(context, it.uuid)
                it.liked =
                    DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
            }
            // Every item is upserted, but only items with status 1 are returned.
            return data.filter { wp ->
                wp.status == 1
            }
        } catch (e: Exception) {
            // Any failure while requesting or parsing is logged and gives an empty list.
            logMessage("Error while loading top wallpapers: ${e.message}")
        }

        return listOf()
    }

    /**
     * Loads the top icon packs, stores them and returns them with local downloaded and liked
     * flags. Every failure returns an empty list, with no message for the caller.
     */
    suspend fun getTopIconPacks(context: Context, retryCount: Int = 0): List<DyIconPackEntity> {
        if (!context.isNetworkAvailable()) return emptyList()

        // Retry budget: init and 401 cost one attempt, 403 costs two. Starting from 0, a repeated
        // 403 gives two attempts (0, then 2) and stops at 4.
        if (retryCount >= 3) {
            return emptyList()
        }

        // The service is created lazily here, and the creation uses up one attempt.
        if (apiService == null) {

            val initResult = init(context)
            return if (initResult == InitResult.SUCCESS) {
                getTopIconPacks(context, retryCount + 1)
            } else {
                emptyList()
            }
        }
        try {
            // The "Icon" type uses getTopItems without time, and its reply is read as a bare JSON
            // array rather than an object with "items".
            val response =
                getTopItems(context, "Icon") ?: return emptyList()
            if (response.code() == 403) {
                // A 403 retries with the same client and is not rebuilt like a 401.
                return getTopIconPacks(context, retryCount + 2)
            }
            if (response.isSuccessful) {
                val iconPackList = mutableListOf<DyIconPackEntity>()
                // A null body is parsed as an empty array, so an empty list is inserted and
                // returned.
                val json = JSONArray(response.body()?.string() ?: "[]")
                val length = json.length()
                for (i in 0 until length) {
                    val element = json.optJSONObject(i)
                    // Entries that are not JSON objects are skipped.
                    element?.let {
                        iconPackList.add(it.toIconPack())
                    }
                }
                // The whole list goes to insertIconPacks in one call, unlike themes and
                // wallpapers, which are upserted one at a time.
                database.dyIconPacksDao().insertIconPacks(iconPackList)
                // downloaded and liked are set after the insert call, from local preferences.
                iconPackList.forEach {
                    it.downloaded = DyLocalPrefRepository.isDownloadedIconPack(context, it.uuid)
                    it.liked = DyLocalPrefRepository.isLiked(context, TagType.IconPack, it.id)
                }
                return iconPackList
            } else if (response.code() == 401) {
                // Rebuild the client after an authentication failure and retry
                if (resetClient(context)) {
                    return getTopIconPacks(context, retryCount + 1)
                } else {
                    return emptyList()
                }
            } else {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                return emptyList()
            }

        } catch (e: Exception) {
            // Any failure, including malformed JSON, is reported to callers as an empty list.
            logMessage("Error while loading top icon packs: ${e.message}")
            return emptyList()
        }
    }

     /**
      * Shared request for the three top lists. It finds the country code, loading it through
      * loadCountry when missing, takes the city name from cached ip_data and sends both
      * Base64-encoded. Returns null instead of a response when offline, without a country code or
      * without a client.
      */
     private suspend fun getTopItems(context: Context, itemType: String): Response<ResponseBody>? {
        if (!context.isNetworkAvailable()) return null
        val sharedPreferences = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)

        var countryCode = sharedPreferences.getString("countryCode", "")
        if (countryCode.isNullOrEmpty()) {
            val editor = sharedPreferences.edit()
            // loadCountry can throw JSONException for a reply without "country". It propagates
            // from here, and the top-list methods turn it into an empty list in their catch.
            countryCode = loadCountry(editor)
        }
        // Without a country code no request is made, and the caller returns an empty list.
        if (countryCode.isNullOrEmpty()) {

            return null
        }
        // A missing or unparsable city is sent as an empty string.
        val cityName = sharedPreferences.getString("ip_data", null)
            ?.let { JSONObject(it) }
            ?.optJSONObject("city")
            ?.getName()
            ?.trim() ?: ""

        // apiService is read once into service, so a reset after this line does not change which
        // client sends the request.
        val service = apiService ?: return null
        // Only "Icon" uses the endpoint without time; every other type goes to
        // getTopItemsWithTime.
        return if (itemType == "Icon") {
            service.getTopItems(
                itemType = itemType,
                cityBase64 = cityName.toBase64(),
                countryCodeBase64 = countryCode.toBase64()
            )
        } else {
            service.getTopItemsWithTime(
                itemType = itemType,
                cityBase64 = cityName.toBase64(),
                countryCodeBase64 = countryCode.toBase64()
            )
        }
    }

    /**
     * Loads one page of themes changed since lastLocalTime, stores them and delivers (themes,
     * pageSize, total, error) through onFinish. Nothing is returned, and most outcomes reach
     * onFinish; the exceptions are noted below.
     */
    suspend fun getThemes(
        context: Context,
        page: Int,
        lastLocalTime: Long,  // sent to the server as an ISO 8601 date
        onFinish: suspend (themes: List<DyThemeEntity>,pageSize:Int,total:Int, error: String?) -> Unit,
        retryCount: Int = 0
    ) {
        // The network check comes first, so an offline call costs no attempt.
        if (!isNetworkAvailable(context)) {
            // Failures report page size 10 and total 1 along with the error text.
            onFinish(emptyList(),10,1, "Themes=> No Internet connection")
            return
        }
        // Retries share one budget of 3: a 403 spends 2 and other retries spend 1. So from 0, two
        // 403 answers in a row stop the loop at 4.
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish(emptyList(),10,1, "Themes=> Retry attempts exceeded, Please try again")
            return
        }
        if (apiService==null) {
            // A failed init returns without calling onFinish, so the caller gets no callback at
            // all in that case.
            val result = init(context)
            if (result == InitResult.SUCCESS)
                getThemes(context, page,lastLocalTime,onFinish, retryCount + 1)
            return
        }
        try {
            val time = convertMillisToISO8601(lastLocalTime)
            // print is true, so this date always reaches the debug log.
            logMessage("date:${time}", true)
            val response: Response<ResponseBody> = apiService!!.getRecentThemes(page,time)

            if (response.code() == 403) {
                // A 403 retries with the same arguments but spends two retries, so it is tried
                // again at most once.
                getThemes(context, page, lastLocalTime,onFinish, retryCount + 2)
                return

            } else if (response.code() == 401) {
                // The client is rebuilt before the retry, so the next request goes through a fresh
                // client.
                val success = resetClient(context)
                // A failed reset also returns without calling onFinish.
                if (!success)
                    return
                getThemes(context, page,lastLocalTime,onFinish, retryCount + 1)
                return

            } else if (!response.isSuccessful) {
                logMessage(
                    "code:${response.code()}=> Response: ${response.errorBody()?.string()}"
                )
            } else {
                // A missing body becomes "{}", so getJSONArray below throws and the catch reports
                // the error.
                val json = JSONObject(response.body()?.string() ?: "{}")
                // total and pageSize default to 0 when missing and are passed to onFinish
                // unchanged.
                val total = json.optInt("total")
                json.optInt("page")
                val pageSize = json.optInt("pageSize")
                val themes = json.getJSONArray("themes")
                logMessage(
                    "themes: $page code:${response.code()}=> Response: ${themes.length()}"
                )

                val dyThemeList = mutableListOf<DyThemeEntity>()
                for (index in 0 until themes.length()) {
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the array.
                    val themeJson = themes.optJSONObject(index) ?: continue
                    // toDyTheme gets 1 for paged results here, while the top list, the by-id lists
                    // and loadTheme pass 0.
                    val theme = toDyTheme(themeJson, 1)
                    dyThemeList.add(theme)
                }

                val themeDao = database.dyThemesDao()
                for (theme in dyThemeList) {
                    themeDao.upsert(theme)
                    // The local flags are set after upsert, so only the returned objects carry
                    // them.
                    theme.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, theme.packageName)
                    theme.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, theme.id)
                }
                onFinish(dyThemeList,pageSize,total,null)
                return
            }

        } catch (err: Exception) {
            // Errors reach onFinish as the bare exception message, without the "Themes=>" prefix
            // used for the offline and retry-limit texts.
            logMessage("Error while loading themes: ${err.message}")
            onFinish(emptyList(), 10, 1, err.message ?: " Unknown error occurred")
            return
        }
        // Reached only when the server answered with an unhandled error code
        onFinish(emptyList(), 10,1,"code=> Unknown error occurred")
    }

    /**
     * Fetches themes for a category, color or tag id, stores how many came back as that item's
     * theme count, upserts them and returns them. Every failure gives an empty list.
     */
    suspend fun getThemesByTypeId(context: Context, queryType: QueryType, queryId: Int, retryCount: Int = 0): List<DyThemeEntity> {
        if (!isNetworkAvailable(context)) return emptyList()
        // Each recursive call below raises retryCount, so the recursion always ends; after three
        // counted attempts an empty list is returned.
        if (retryCount >= 3) {
            val message = "Retry attempts exceeded, Please try again"
            logMessage(message)
            return emptyList()
        }
        if (apiService == null) {
            val initResult = init(context)
            if (initResult != InitResult.SUCCESS) return emptyList()
            // The call after a successful init counts as one attempt.
            return getThemesByTypeId(context, queryType, queryId, retryCount + 1)
        }
        try {
            // Any QueryType other than CATEGORY and COLOR is sent as a tag query.
            val response = when (queryType) {
                QueryType.CATEGORY -> apiService!!.getThemesByCategoryId(queryId)
                QueryType.COLOR -> apiService!!.getThemesByColorId(queryId)
                else -> apiService!!.getThemesByTagId(queryId)
            }
            // A 403 is retried without resetting the client but costs two attempts, so from 0 it
            // gets only one more try (0 → 2 → 4).
            if (response.code() == 403) return getThemesByTypeId(context, queryType, queryId, retryCount + 2)

            if (!response.isSuccessful) {
                if (response.code() == 401) {
                    // A 401 rebuilds the client once per attempt; if that fails, no retry is made.
                    if (!resetClient(context)) return emptyList()
                    return getThemesByTypeId(context, queryType, queryId, retryCount + 1)
                }
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                return emptyList()
            }
            val list = ArrayList<DyThemeEntity>()
            // A missing body is read as an empty array, so the stored count becomes 0.
            val jsonStr = response.body()?.string() ?: "[]"
            val jsonArray = JSONArray(jsonStr)
            for (index in 0 until jsonArray.length()) {
                // Entries that are not JSON objects are skipped and left out of the count.
                jsonArray.optJSONObject(index)?.let { obj -> list.add(obj.toDyTheme(0)) }
            }
            val count = list.size
            // The count is written before the themes are upserted, so it is stored even if an
            // upsert then throws.
            when (queryType) {
                QueryType.CATEGORY -> database.dyCategoriesDao().updateCategoryCount(queryId, count, TagType.Theme)
                QueryType.COLOR -> database.dyColorsDao().updateCount(queryId, count, TagType.Theme)
                else -> database.dyTagsDao().updateCount(queryId, count, TagType.Theme)
            }
            database.dyThemesDao().apply {
                list.forEach { entity ->
                    upsert(entity)
                    // These flags are assigned after upsert, from local preferences, for the
                    // returned list.
                    entity.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, entity.packageName)
                    entity.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, entity.id)
                }
            }
            return list
        } catch (e: Exception) {
            val message = "Error while loading themes: ${e.message}"
            logMessage(message)
            return emptyList()
        }
    }

    /**
     * Fetches one theme by id, stores it and returns it with local flags. onFinish gets null on
     * success or a message on failure.
     */
    suspend fun loadTheme(
        context: Context,
        id: String,
        source: String,
        onFinish: suspend (String?) -> Unit,
        retryCount: Int = 0
    ): DyThemeEntity? {
        if (!context.isNetworkAvailable()) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }

        // Retry budget: an init or a 401 adds one attempt and a 403 adds two, so the chain always
        // ends. For example, two 403s go 0 → 2 → 4 and stop here.
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }

        // With no client yet, init runs and the whole call restarts, using up one attempt.
        val service = apiService ?: run {
            // A failed init returns null without calling onFinish.
            val initResult = init(context = context)
            return when (initResult) {
                InitResult.SUCCESS -> loadTheme(
                    context = context,
                    id = id,
                    source = source,
                    onFinish = onFinish,
                    retryCount = retryCount + 1
                )

                else -> null
            }
        }
        try {
            val response = service.getTheme(id)
            // A 403 retries at once, before the success check, so its body is never logged.
            when (response.code()) {
                // Forbidden: retry, consuming two attempts
                403 -> return loadTheme(context, id, source, onFinish, retryCount + 2)
            }
            if (response.isSuccessful) {
                // A null body is parsed as an empty JSON object instead of failing.
                val responseJson = response.body()?.string() ?: "{}"
                logMessage("id: $id  code:${response.code()}=> Response: $responseJson", true)
                // The whole reply body is the theme object. A missing body gives whatever
                // toDyTheme builds from an empty object.
                val dyThemeEntity = JSONObject(responseJson).toDyTheme(0)
                // The returned entity gets its downloaded and liked flags from the local prefs,
                // not from the response.
                database.dyThemesDao().let { dao ->
                    listOf(dyThemeEntity).forEach {
                        dao.upsert(it)
                        it.downloaded =
                            DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)
                        it.liked =
                            DyLocalPrefRepository.isLiked(context, TagType.Theme, it.id)
                    }
                }
                // onFinish(null) runs after the upsert, so the theme is stored by the time the
                // caller hears of success.
                onFinish(null)
                return dyThemeEntity
            } else {
                // The error body is read for the log before the 401 check, so it is consumed
                // whatever the code.
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                // Unauthorized: refresh the client and retry
                if (response.code() == 401) {
                    // A failed reset returns null without calling onFinish.
                    return if (resetClient(context)) {
                        loadTheme(
                            context = context,
                            id = id,
                            source = source,
                            onFinish = onFinish,
                            retryCount = retryCount + 1
                        )
                    } else null
                }
            }
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
            onFinish(e.message ?: "code:=> Unknown error occurred")
            return null
        }
        // Reached for any failed response other than 401 or 403.
        onFinish("code:=> Unknown error occurred")
        return null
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
            // An init failure is reported with the same text as the retry limit.
            val initResult = init(context)
            if (initResult != InitResult.SUCCESS) {
                val message = "Theme  $id=> Retry attempts exceeded, Please try again"
                onFinish(message);
                return null
            }
            // A successful init uses up one attempt before the real request is made.
            return downloadTheme(context, id, onFinish, retryCount + 1)
        }

        return try {

            // Only the path text from the reply is returned; no file is transferred in this
            // method.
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
                    // The key read here is "filePath", with a capital P.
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

    /**
     * Sends a like for a theme. Returns "success" on a 2xx reply and null otherwise. onFinish is
     * called for offline, retry-limit, init and exception failures only; a non-2xx reply other
     * than 403 is just logged, with no 401 reset.
     */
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
            val initResult = init(context)
            if (initResult != InitResult.SUCCESS) {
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

// Holds the shared API and database handles and the coroutine that loads wallpaper pages,
// retries failed requests and saves the results.

    /**
     * onFinish gets (items, pageSize, totalItems, error); every failure path reports an empty list
     * with 10 and 1.
     */
    suspend fun getWallpapers(context : Context, page: Int, lastLocalTime: Long, onFinish: suspend (List<DyWallpaperEntity>, Int, Int, String?) -> Unit , retryCount: Int = 0) {
        if (!isNetworkAvailable(context)) {
            onFinish(emptyList(), 10, 1, "Wallpapers=> No Internet connection")
            return
        }

        // Each retry path raises retryCount, so recursion stops once the count reaches 3.
        if (retryCount >= 3) {
            logMessage(message = "Retry attempts exceeded, Please try again")
            onFinish(emptyList(), 10, 1, "Wallpapers=> Retry attempts exceeded, Please try again")
            return
        }

        // Initialize only when required
        if (apiService == null) {
            val initResult = init(context)
            if (initResult != InitResult.SUCCESS) {
                // An init failure returns without calling onFinish.
                return
            }
            // The first call after init counts as one attempt.
            getWallpapers(context, page, lastLocalTime, onFinish, retryCount+1)
            return
        }

        try {
            // The date is sent in ISO 8601 form, as getThemes does for themes.
            val date = convertMillisToISO8601(lastLocalTime)
            logMessage("Wallpaper date:$date", print = true)
            val filesResponse : Response<ResponseBody> = apiService!!.getRecentWallpapers(page,date)

            if(filesResponse.code() == 403) {
                // A 403 costs two attempts: starting from 0, a second 403 reaches 4 and stops.
                getWallpapers(context, page, lastLocalTime, onFinish, retryCount+2)
                return
            }

            if (!filesResponse.isSuccessful) {
                val code = filesResponse.code()
                // The error body is read once here so it can be logged before the 401 check.
                val errorResponse : String? = filesResponse.errorBody()?.string()
                logMessage(message = "code:${code}=> Response: ${errorResponse}")
                if (filesResponse.code() == 401) {
                    // If the client cannot be reset, execution falls through to the generic error
                    // at the end.
                    val reset =  resetClient(context)
                    if(reset){
                        getWallpapers(context, page, lastLocalTime, onFinish, retryCount+1)
                        return
                    }
                }
            } else {
                val wallpapersList = mutableListOf<DyWallpaperEntity>()

                // A missing body becomes "{}", so getJSONArray throws and the catch reports the
                // error.
                val body = filesResponse.body()?.string() ?: run {"{}"}
                val json = JSONObject(body)

                // total, page and pageSize default to 0 when missing.
                val totalItems : Int = json.optInt("total")
                val currentPage : Int = json.optInt("page")
                val pageSize : Int = json.optInt("pageSize")

                val wallpapers: JSONArray = json.getJSONArray("wallpapers")
                val totalPages : Int = Math.ceil(totalItems.toDouble() / pageSize.toDouble()).toInt()

                logMessage(message = "wallpapers: $page code:${filesResponse.code()}=> Response: ${wallpapers.length()}")

                for (i in 0 until wallpapers.length()) {
                    // Entries that are not JSON objects come back as null and are skipped.
                    val item : JSONObject? = wallpapers.optJSONObject(i)
                    item?.let {
                        // toDyWallpaper gets 1 for paged results, as toDyTheme does in getThemes.
                        wallpapersList.add(it.toDyWallpaper(1))
                    }
                }

                val dao = database.dyWallpapersDao()

                for (dyWallpaper : DyWallpaperEntity in wallpapersList){
                    // The row is stored before the downloaded and liked flags are set, so those
                    // flags live only on the returned objects.
                    dao.upsert(dyWallpaper)
                    dyWallpaper.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, dyWallpaper.uuid)
                    dyWallpaper.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, dyWallpaper.id)
                }

                // Every item is stored, but only those with status 1 are returned.
                onFinish(wallpapersList.toMutableList().filter { i -> i.status == 1 }.toList(), pageSize , totalItems, null)
                return
            }

        } catch (e: Exception) {
            logMessage(message = "Error while loading wallpapers: ${e.message}")
            onFinish(emptyList(), 10, 1, e.message ?: "code:=> Unknown error occurred")
            return
        }

        // Reached for non-success codes that were not retried.
        onFinish(emptyList(), 10, 1, "code:=> Unknown error occurred")
    }

    /**
     * Use to get multiple wallpapers with category-id, color-id or tag-id
     */
    suspend fun getWallpapersByTypeId(
        context: Context,
        queryType: QueryType,
        queryId: Int,
        retryCount: Int = 0
    ): List<DyWallpaperEntity> {
        // Holds the result. It stays empty on every failure path, so the single return at the end
        // covers all of them.
        var wallpaperEntities: List<DyWallpaperEntity> = emptyList()
        if (!context.isNetworkAvailable()) {
            return wallpaperEntities
        }
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            return wallpaperEntities
        }
        if (apiService == null) {
            val result = init(context)
            // A successful init counts as one attempt, so the request runs at most twice more; a
            // failed init falls through and returns an empty list.
            if (result == InitResult.SUCCESS) return getWallpapersByTypeId(
                context,
                queryType,
                queryId,
                retryCount + 1
            )
        } else {
            try {
                val res = when (queryType) {
                    QueryType.CATEGORY -> apiService!!.getWallpapersByCategoryId(queryId)
                    QueryType.COLOR -> apiService!!.getWallpapersByColorId(queryId)
                    else -> apiService!!.getWallpapersByTagId(queryId)
                }
                // 403 skips ahead by two retry attempts
                if (res.code() == 403) {
                    // From zero, a first 403 retries at 2 and a second reaches 4, which stops with
                    // an empty list.
                    return getWallpapersByTypeId(
                        context,
                        queryType,
                        queryId,
                        retryCount + 2
                    )
                }
                if (res.isSuccessful) {
                    val list: ArrayList<DyWallpaperEntity> = ArrayList()
                    // A missing body parses as an empty array, so the stored count becomes 0.
                    val jsonString = res.body()?.string() ?: "[]"
                    val jsonArray = JSONArray(jsonString)
                    for (i in 0 until jsonArray.length()) {
                        val json = jsonArray.optJSONObject(i)
                        // Elements that are not JSON objects are skipped and not counted.
                        if (json != null) {
                            list.add(json.toDyWallpaper(0))
                        }
                    }

                    // The stored count includes entries whose status is not 1, even though those
                    // are filtered out of the result.
                    when (queryType) {
                        QueryType.CATEGORY ->
                            database.dyCategoriesDao()
                                .updateCategoryCount(queryId, list.size, TagType.Wallpaper)

                        QueryType.COLOR ->
                            database.dyColorsDao()
                                .updateCount(queryId, list.size, TagType.Wallpaper)

                        else ->
                            database.dyTagsDao()
                                .updateCount(queryId, list.size, TagType.Wallpaper)
                    }

                    // Liked and downloaded flags come from local preferences, never from the
                    // server JSON.
                    list.forEach {
                        // The DAO is fetched for each item, and each upsert stands alone, so rows
                        // before a failure stay stored.
                        database.dyWallpapersDao().upsert(it)
                        it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(
                            context, it.uuid
                        )
                        it.liked =
                            DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
                    }
                    wallpaperEntities = list.filter { it.status == 1 }
                } else {
                    // A non-2xx reply other than 403 is only logged. A 401 does not reset the
                    // client here.
                    logMessage("code:" + res.code() + "=> Response: " + res.errorBody()?.string())
                }

            } catch (err: Exception) {
                logMessage("Error while loading themes: ${err.message}")
            }
        }
        return wallpaperEntities
    }

    // Fetches a wallpaper, stores it, and retries or reports failures through onFinish.
    suspend fun loadWallpaper(
        context: Context,
        id: String,
        source: String,
        onFinish: suspend (String?) -> Unit,
        retryCount: Int
    ): DyWallpaperEntity? {

        // Checked before the retry cap, so a lost connection is reported at once and uses no
        // attempt.
        if (!isNetworkAvailable(context)) {
            onFinish("Theme $id=> No Internet connection")
            return null
        }

        // Attempts are counted from the caller's value; a 403 adds two, so from 0 a second 403 in
        // a row ends the retries.
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }

        // A successful init counts as one attempt; a failed init returns null without calling
        // onFinish.
        if (apiService == null) {
            val initResult = init(context)
            if (initResult == InitResult.SUCCESS) {
                return loadWallpaper(context, id, source, onFinish, retryCount + 1)
            } else {
                return null
            }
        }

        try {
            val response = apiService!!.getWallpaper(id)
            if (response.code() == 403) {
                return loadWallpaper(context, id, source, onFinish, retryCount + 2)
            } else {
                if (response.isSuccessful) {
                    // A missing body parses as an empty object; the status toDyWallpaper gives it
                    // then decides whether first() below throws.
                    val wallpaperResponse = response.body()?.string() ?: "{}"
                    val json = JSONObject(wallpaperResponse)
                    val wallpapers = listOf(json.toDyWallpaper(0))
                    // Save to database
                    database.dyWallpapersDao().let { dao ->
                        wallpapers.forEach { entity ->
                            dao.upsert(entity)
                            // These flags are set after upsert, so they are set on the returned
                            // entity, not on the values passed to upsert.
                            entity.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, entity.uuid)
                            entity.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, entity.id)
                        }

                    }
                    // first() throws if the parsed wallpaper's status is not 1; the catch below
                    // reports that through onFinish.
                    val wallpaper = wallpapers.toMutableList().filter { it.status == 1 }.toList().first()
                    onFinish(null)
                    return wallpaper

                } else {
                    logMessage(
                        "code:${response.code()}=> Response: ${
                            response.errorBody()?.string()
                        }"
                    )
                    if (response.code() == 401) {
                        val isReset = resetClient(context)
                        if (isReset) {
                            return loadWallpaper(
                                context,
                                id, source, onFinish,
                                retryCount = retryCount + 1
                            )
                        }
                    }
                }

            }
        } catch (e: Exception) {
            logMessage("Error while loading themes: ${e.message}")
            onFinish(e.message ?: "code:=> Unknown error occurred")
            return null
        }
        // Reached for error codes other than 401/403, or when the client reset fails.
        onFinish("code:=> Unknown error occurred")
        return null
    }

// Wallpaper download and like requests. Both check the network, retry on failure,
// and report errors through a callback.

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

        // With a null client this block is skipped and the run branch calls init and retries at
        // count + 1.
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
                    // The key is "filepath" in lower case, as in downloadIconPack.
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
            // A failed init sends the retry-limit text to onFinish and returns null.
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

    /**
     * Sends a like for a wallpaper. Returns "success" on a 2xx reply and null otherwise. After an
     * exception, onFinish gets the message and control falls to the final null.
     */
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
                // HttpURLConnection.HTTP_FORBIDDEN is 403, so this is the same double-cost retry
                // as elsewhere.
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
            // A failed init sends the retry-limit text to onFinish.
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

    /**
     * Loads one page of icon packs and hands onFinish the list, the computed page count and an
     * error. Failures pass an empty list and 1 as the page count.
     */
    suspend fun getIconPacks(
        context: Context,
        page: Int,
        onFinish: suspend (List<DyIconPackEntity>, lastPage: Int, error: String?) -> Unit,
        retryCount: Int = 0
    ) {
        val unknownError = "code:=> Unknown error occurred"
        // Check Internet connection
        if (!context.isNetworkAvailable()) {
            onFinish(
                emptyList(),
                1,
                "IconPacks=> No Internet connection"
            )
            return
        }
        // Check max retries
        if (retryCount >= 3) {
            logMessage("IconPacks=> Retry attempts exceeded, Please try again")
            onFinish(
                emptyList(),
                1,
                "IconPacks=> Retry attempts exceeded, Please try again"
            )
            return
        }

        // Check for apiService not initialized
        if (apiService == null) {
            // A successful init re-enters the call and counts as one attempt.
            when (init(context)) {
                // Unlike the other paged loaders, an init failure here still calls onFinish.
                InitResult.SUCCESS -> getIconPacks(context, page, onFinish, retryCount + 1)
                else -> onFinish(emptyList(), 1, "IconPacks=> Error initializing")
            }
            return
        }
        try {
            val response = apiService!!.getIconPacks(page)
            if (response.code() == 403) {
                // A 403 adds two to the retry count. From a count of zero, a persistent 403 gets
                // one retry at count 2; the next 403 reaches 4 and stops at the limit.
                getIconPacks(context, page, onFinish, retryCount + 2)
                return
            }
            if (response.isSuccessful) {
                val entities = ArrayList<DyIconPackEntity>()
                // A missing body parses as an empty object. getJSONArray then throws, and the
                // catch reports the error.
                val data = JSONObject(response.body()?.string() ?: "{}")
                val total = data.optInt("total")
                val lastPage = data.optInt("page")
                val pageSize = data.optInt("pageSize")
                val iconsList = data.getJSONArray("icons")
                // Rounds up to whole pages, e.g. total 45 with pageSize 20 gives ceil(2.25) = 3.
                val calTotalPage = ceil(total / pageSize.toDouble()).toInt()
                for (ind in 0 until iconsList.length()) {
                    val item = iconsList.optJSONObject(ind)
                    if (item == null) continue
                    entities.add(item.toIconPack())
                }
                database.dyIconPacksDao().insertIconPacks(entities)
                // Downloaded and liked flags come from local prefs and are set after the insert.
                entities.forEach {
                    it.downloaded = DyLocalPrefRepository.isDownloadedIconPack(context, it.uuid)
                    it.liked = DyLocalPrefRepository.isLiked(context, TagType.IconPack, it.id)
                }
                // With a pageSize of 0 the division uses 0.0 and does not throw: total 45 gives
                // Infinity, which toInt turns into Int.MAX_VALUE, and total 0 gives NaN, which
                // becomes 0.
                onFinish(entities, calTotalPage, null)
                return
            } else {
                logMessage(
                    "code:" + response.code() + "=> Response: " + response.errorBody()?.string()
                )

                if (response.code() == 401) {
                    // A 401 retries only if the client reset succeeds. Otherwise it falls through
                    // to the generic error below.
                    if (resetClient(context)) {
                        getIconPacks(context, page, onFinish, retryCount + 1)
                        return
                    }
                }
            }
        } catch (e: Exception) {
            logMessage("Error while loading icon packs: ${e.message}")
            onFinish(
                emptyList(),
                1,
                e.message ?: unknownError
            )
            return
        }

        // Reached by any other unsuccessful response code.
        onFinish(
            emptyList(),
            1,
            unknownError
        )
    }

    /**
     * Fetches a category's icon packs, caches them and marks their downloaded and liked state.
     * Every failure path returns an empty list.
     */
    suspend fun getIconPacksByCategoryId(context: Context, categoryId: Int, retryCount: Int = 0): List<DyIconPackEntity> {

        if (!context.isNetworkAvailable())
            return listOf()

        // Attempts 0, 1 and 2 are allowed. A 403 on attempt 1 or 2 jumps past the limit and stops.
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            return listOf()
        }
        // A successful init costs one attempt before the real request.
        val api = apiService ?: return if (init(context) == InitResult.SUCCESS) {
            getIconPacksByCategoryId(context, categoryId, retryCount + 1)
        } else listOf()

        // Any thrown exception, including a malformed JSON body, yields an empty list.
        return try {
            val resp = api.getIconPacksByCategoryId(categoryId)
            when {
                // Forbidden: retry, counting it as two attempts
                resp.code() == 403 -> getIconPacksByCategoryId(context, categoryId, retryCount + 2)
                // 401 is not reset here. Like every non-2xx code except 403, it is logged and
                // gives an empty list.
                !resp.isSuccessful -> {
                    logMessage("code:${resp.code()}=> Response: ${resp.errorBody()?.string()}")
                    listOf()
                }

                else -> {
                    val list = ArrayList<DyIconPackEntity>()
                    // A missing body parses as an empty array, giving zero packs.
                    val body = resp.body()?.string() ?: "[]"
                    val jArr = JSONArray(body)
                    val length = jArr.length()
                    for (i in 0 until length) {
                        // Entries that are not objects are skipped and not counted.
                        jArr.optJSONObject(i)?.let {
                            list.add(it.toIconPack())
                        }
                    }

                    // The category count is updated before the packs are inserted; this method
                    // only has a category variant.
                    database.dyCategoriesDao()
                        .updateCategoryCount(categoryId, list.size, TagType.IconPack)
                    database.dyIconPacksDao().insertIconPacks(list)

                    // These flags are set only after the insert call.
                    for (entity in list) {
                        entity.downloaded = DyLocalPrefRepository.isDownloadedIconPack(context, entity.uuid)
                        entity.liked = DyLocalPrefRepository.isLiked(context, TagType.IconPack, entity.id)
                    }

                    list
                }
            }
        } catch (e: Exception) {
            logMessage("Error while loading icons: ${e.message}")
            listOf()
        }
    }

// Loads and downloads icon packs from the API, retrying on failure and reporting
// errors through a callback.

    suspend fun loadIconPack(
        context: Context,
        id: String,
        source: String,
        onFinish: suspend (String?) -> Unit,
        retryCount: Int = 0
    ): DyIconPackEntity? {
        // Check if the device is connected to the internet
        if (!context.isNetworkAvailable) {
            onFinish.invoke("Theme $id=> No Internet connection")
            return null
        }
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish.invoke("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }
        // The property is copied into a local val so it can be smart-cast to non-null.
        val apiService = apiService
        if (apiService == null) {
            val initResult = init(context)
            // If initialisation fails give up without reporting
            if (initResult != InitResult.SUCCESS) {
                return null
            }
            // Initialising uses up one retry, so after init a request gets at most two attempts.
            return loadIconPack(
                context,
                id,
                source,
                onFinish,
                retryCount + 1
            )
        } else {
            try {
                // Make the request to load the icon pack
                val response = apiService.getIconPack(id)
                // A 403 adds 2 to the retry count, so it allows at most one more attempt: 0
                // becomes 2, and a second 403 gives 4, which stops. After an init retry (count 1),
                // a 403 gives 3, which stops at once.
                if (response.code() == 403) {
                    return loadIconPack(
                        context,
                        id,
                        source,
                        onFinish,
                        retryCount + 2
                    )
                }
                if (response.isSuccessful) {
                    // Parse the response body into a JSONObject
                    val responseBody = response.body()?.string() ?: "{}"
                    val responseJson = JSONObject(responseBody)
                    val iconPack = responseJson.toIconPack()
                    // Signal success to the callback
                    onFinish.invoke(null)
                    val iconPacks = listOf(iconPack)
                    database.dyIconPacksDao().insertIconPacks(iconPacks)
                    // These flags are set after the insert, so only the returned object carries
                    // them.
                    iconPacks.forEach {
                        it.downloaded =
                            DyLocalPrefRepository.isDownloadedIconPack(context, it.uuid)
                        it.liked = DyLocalPrefRepository.isLiked(
                            context,
                            TagType.IconPack, it.id
                        )
                    }
                    // The one-item list lets the bulk insert be reused; first() always finds the
                    // single pack.
                    return iconPacks.first()
                } else {
                    // The error body goes only to the log. The callback gets the generic message
                    // below.
                    logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                }
            } catch (e: Exception) {
                // Call the callback function with the error message
                logMessage("Error while loading themes: ${e.message}")
                onFinish.invoke(e.message ?: "code:=> Unknown error occurred")
                return null
            }
            // Call the callback function with the error message
            onFinish.invoke("code:=> Unknown error occurred")
            return null
        }
    }

    /**
     * Requests an icon pack's file path and returns the "filepath" field, or an empty string when
     * the field is missing. onFinish gets a message on every failure and is not called on success.
     */
    suspend fun downloadIconPack(
        context: Context,
        id: Int,
        onFinish: suspend (String?) -> Unit,
        retryCount: Int = 0
    ): String? {
        // Check if the device is connected to the internet
        if (!context.isNetworkAvailable) {
            onFinish.invoke("Theme $id=> No Internet connection")
            return null
        }
        if (retryCount >= 3) {
            logMessage("Retry attempts exceeded, Please try again")
            onFinish.invoke("Theme  $id=> Retry attempts exceeded, Please try again")
            return null
        }
        // Local copy again, so the smart cast works and the whole request uses one client.
        val apiService = apiService
        if (apiService == null) {
            val initResult = init(context)
            // If initialisation fails return the error message
            if (initResult != InitResult.SUCCESS) {
                onFinish.invoke("Theme  $id=> Retry attempts exceeded, Please try again")
                return null
            }
            return downloadIconPack(context, id, onFinish, retryCount + 1)
        } else {
            try {
                // Make the request to download the icon pack
                val response = apiService.downloadIconPack(id)
                // This uses the same 403 retry rule as loadIconPack: a 403 allows at most one more
                // attempt.
                if (response.code() == 403) {
                    return downloadIconPack(context, id, onFinish, retryCount + 2)
                }
                if (response.isSuccessful) {
                    // Parse the response body into a JSONObject
                    val responseBody = response.body()?.string() ?: "{}"
                    val json = JSONObject(responseBody)
                    // A missing key gives an empty string, which is returned as the path without
                    // calling onFinish.
                    return json.optString("filepath")
                } else {
                    // Call the callback function with the error message
                    // (the error body can be read only once)
                    val errorMessage = "code:${response.code()}=> Response: ${response.errorBody()?.string()}"
                    logMessage(errorMessage)
                    onFinish.invoke(errorMessage)
                    return null
                }
            } catch (e: Exception) {
                // Call the callback function with the error message
                logMessage("Error while loading themes: ${e.message}")
                onFinish.invoke(e.message ?: "code:=> Unknown error occurred")
                return null
            }
        }
    }

    /**
     * Limit for likeIconPack. It has the same value as MAX_RETRY and the literal 3 used elsewhere.
     */
    private const val MAX_RETRY_COUNT = 3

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
                // A non-2xx reply other than 403 is only logged, with no 401 reset and no onFinish
                // call.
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

    /**
     * Loads the theme master data: checks the network and the retry count, initialises the
     * service when needed, fetches either the full master data or only what changed since the
     * latest stored times, disables inactive themes and stores the returned tags, categories
     * and colours locally. Returns null on success, otherwise an error message.
     */
    suspend fun loadThemeMaster(context: Context, firstTime: Boolean, retryCount: Int): String? {
        // The network check comes before the retry cap, so an offline call uses up no attempt and
        // simply returns the message.
        if (!isNetworkAvailable(context)) {
            return "Theme Master=> No Internet connection"
        }
        // Recursive calls share this cap. Init success and a 401 reset each add one, and a 403
        // adds two. Starting from 0, a 403 allows one more attempt; starting from 1 or higher, it
        // ends the run here.
        if (retryCount >= 3) {
            logMessage("Theme Master=> Retry attempts exceeded, Please try again")
            return "Theme Master=> Retry attempts exceeded, Please try again"
        }

        // This waits once and does not check the flag again. If initialisation is still running
        // after 2 seconds, apiService may still be null and init is called again.
        if (initializing) {
            delay(2000)
        }
        if (apiService == null) {
            val result = init(context)
            // A successful init uses up one attempt, because the retry runs with retryCount + 1.
            return if (result == InitResult.SUCCESS) {
                loadThemeMaster(context, firstTime, retryCount + 1)
            } else "Error initializing"
        }

        try {
            // firstTime asks for the full master list. Otherwise the request carries the newest
            // stored time of each theme table, with 0L for a table that has no theme rows yet.
            val response = if (firstTime) {
                apiService!!.getThemesMaster()
            } else {
                // Fetch latest times
                val latestTimeTags: Long =
                    database.dyTagsDao().getLatestTimeTags(TagType.Theme) ?: 0L
                val latestTimeColors: Long =
                    database.dyColorsDao().getLatestTimeColors(TagType.Theme) ?: 0L
                val latestTimeCategory: Long =
                    database.dyCategoriesDao().getLatestTimeCategory(TagType.Theme) ?: 0L
                // toString gives single-line JSON, so the trimIndent that follows leaves it
                // unchanged.
                val jsonBody = JSONObject().apply {
                    put("tagLastUpdate", latestTimeTags.convertMillisToISO8601())
                    put("categoryLastUpdate", latestTimeCategory.convertMillisToISO8601())
                    put("colorLastUpdate", latestTimeColors.convertMillisToISO8601())
                }.toString().trimIndent()
                // Prepare request body
                val requestBody =
                    RequestBody.create("application/json".toMediaTypeOrNull()!!, jsonBody)
                // The body was built with RequestBody.create, while loadWallpaperMaster uses
                // toRequestBody; both send the JSON text as application/json.
                apiService!!.getThemesMasterUpdated(requestBody)
            }
            // A 403 is handled before the isSuccessful check, so it never reaches the 401 reset
            // path.
            if (response.code() == 403) {
                return loadThemeMaster(context, firstTime, retryCount + 2)
            }
            if (!response.isSuccessful) {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                if (response.code() == 401) {
                    // The client is reset and the call retried only on a 401 where resetClient
                    // reports success. Any other failure returns the generic message.
                    if (resetClient(context)) {
                        return loadThemeMaster(context, firstTime, retryCount + 1)
                    }
                }
                return "code:=> Unknown error occurred"
            }

            // A missing body is parsed as an empty object. Every array is then empty, nothing is
            // upserted, and null (success) is still returned.
            val responseBodyNew = response.body()?.string() ?: "{}"
            val responseJson = JSONObject(responseBodyNew)

            // Extract Arrays
            val tagsArray = responseJson.optJSONArray("tags") ?: JSONArray()
            val categoriesArray = responseJson.optJSONArray("categories") ?: JSONArray()
            val colorsArray = responseJson.optJSONArray("colors") ?: JSONArray()
            // optString gives "" when the key is missing, and toValidBaseFileUrl decides what that
            // becomes before it is stored.
            val storageUrl: String = responseJson.optString("storage_server_url").toValidBaseFileUrl()

            logMessage(
                "Theme:storageUrl: $storageUrl  " +
                        ",c: ${categoriesArray.length()}" +
                        ", c:${colorsArray.length()} " +
                        ", t:${tagsArray.length()} "
            )
            // Inactive themes are disabled before any new tags, categories or colours are stored.
            val inActiveIds = responseJson.optJSONArray("inactiveThemeIds")?.toIntList()
            // The == true test covers both a missing array (null) and an empty one.
            if (inActiveIds?.isNotEmpty() == true) {
                val themesDYDao = database.dyThemesDao()
                inActiveIds.forEach {
                    themesDYDao.updateDisable(it)
                }
            }

            val editor = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).edit()
            // Stored under a per-type key, so the theme, wallpaper and icon pack masters keep
            // separate storage URLs.
            editor.putString("storage_url_Theme", storageUrl)
            // commit() writes synchronously, so the storage URL is saved before this method
            // returns.
            editor.commit()

            val type = TagType.Theme
            val categories = mutableListOf<DyCategoryEntity>()
            for (i in 0 until categoriesArray.length()) {
                // A non-object entry makes this null, and the status call below then throws, which
                // ends in the catch with no further rows stored.
                val categoryJson = categoriesArray.optJSONObject(i)
                // Only an explicit "status": false skips an entry; a missing status counts as
                // active.
                if (!categoryJson.optBoolean("status", true)) continue
                // Fields accept two naming schemes: a zero or empty value under the specific key
                // falls back to the plain key. For example {"id": 5, "name": "Dark"} gives id 5
                // and name Dark, and themeCount is the first count key.
                categories.add(
                    DyCategoryEntity(
                        id = categoryJson.optInt("categoryId").takeIf { it != 0 } ?: categoryJson.optInt("id"),
                        name = categoryJson.optString("categoryName").takeIf { it.isNotEmpty() } ?: categoryJson.optString("name"),
                        count = categoryJson.optInt("themeCount").takeIf { it != 0 } ?: categoryJson.optInt("count"),
                        createdTime = categoryJson.toTime(),
                        time = categoryJson.toCreatedTime(),
                        imagePath = categoryJson.optString("imagePath"),
                        type = type
                    )
                )
            }
            // Rows are upserted one at a time, so an entry that is already stored is overwritten
            // rather than duplicated.
            if (categories.isNotEmpty()) {
                val categoryDYDao = database.dyCategoriesDao()
                categories.forEach { categoryItem ->
                    categoryDYDao.upsert(categoryItem)
                }
            }

            // Tags follow the same status filter and key fallbacks, with themeCount as the first
            // count key.
            val tags = mutableListOf<DyTagsEntity>()
            for (i in 0 until tagsArray.length()) {
                val tagJson = tagsArray.optJSONObject(i)
                if (!tagJson.optBoolean("status", true)) continue
                tags.add(
                    DyTagsEntity(
                        id = tagJson.optInt("tagId").takeIf { it != 0 } ?: tagJson.optInt("id"),
                        name = tagJson.optString("tagName").takeIf { it.isNotEmpty() } ?: tagJson.optString("name"),
                        count = tagJson.optInt("themeCount").takeIf { it != 0 } ?: tagJson.optInt("count"),
                        createdTime = tagJson.toTime(),
                        time = tagJson.toCreatedTime(),
                        type = type
                    )
                )
            }
            if (tags.isNotEmpty()) {
                val tagDYDao = database.dyTagsDao()
                tags.forEach { item ->
                    tagDYDao.upsert(item)
                }
            }

            // Colors take time but no created time, and keep hexCode as sent.
            val colors = mutableListOf<DyColorsEntity>()
            for (i in 0 until colorsArray.length()) {
                val colorJson = colorsArray.optJSONObject(i)
                if (!colorJson.optBoolean("status", true)) continue
                colors.add(
                    DyColorsEntity(
                        id = colorJson.optInt("colorId").takeIf { it != 0 } ?: colorJson.optInt("id"),
                        name = colorJson.optString("colorName").takeIf { it.isNotEmpty() } ?: colorJson.optString("name"),
                        count = colorJson.optInt("themeCount").takeIf { it != 0 } ?: colorJson.optInt("count"),
                        time = colorJson.toTime(),
                        hexCode = colorJson.optString("hexCode"),
                        type = type
                    )
                )
            }
            if (colors.isNotEmpty()) {
                val colorsDYDao = database.dyColorsDao()
                colors.forEach { item ->
                    colorsDYDao.upsert(item)
                }
            }
            // Null means success; callers treat any non-null string as an error message.
            return null
        } catch (e: Exception) {
            // Exceptions are not retried. The exception message is returned, or the generic
            // message when it has none.
            logMessage("Error while Themes: loadThemeMaster ${e.message}")
            return if (e.message == null) {
                "code:=> Unknown error occurred"
            } else e.message.toString()
        }
    }

// Loads the wallpaper master data, syncs tags, categories and colors into the local
// database, and retries or resets the client when the server responds with an error.

    /**
     * Returns null only after a successful response has been stored; any other outcome returns a
     * message string instead of throwing. firstTime selects the full fetch over the incremental
     * one.
     */
    suspend fun loadWallpaperMaster(context: Context, firstTime: Boolean, retryCount: Int = 0): String? {
        // Same flow as loadThemeMaster, but with wallpaperCount as the first count key and
        // inactiveWallpaperIds disabled in the wallpaper table.
        if (!context.isNetworkAvailable()) {
            return "Wallpaper Master=> No Internet connection"
        }
        // Shared retry budget of three. Init and 401 cost one attempt and 403 costs two, so two
        // 403s in a row (0 → 2 → 4) end the retries.
        if (retryCount >= 3) {
            logMessage("Wallpaper Master=> Retry attempts exceeded, Please try again")
            return "Wallpaper Master=> Retry attempts exceeded, Please try again"

        }
        // Waits one fixed 2 seconds and does not loop, so the apiService check below can still
        // find it null and start init.
        if (initializing) {
            delay(2000)
        }
        if (apiService == null) {
            val initResponse = init(context)
            if (initResponse != InitResult.SUCCESS) {
                return "Error initializing"
            }
            // A successful init uses up one retry before the first real request.
            return loadWallpaperMaster(context, firstTime, retryCount + 1)
        }
        try {
            val result = if (firstTime) {
                apiService!!.getWallpaperMaster()
            } else {
                // Each table with no wallpaper rows sends 0 millis as its last-update time.
                val latestTime_tags = database.dyTagsDao()
                    .getLatestTimeTags(TagType.Wallpaper) ?: 0L

                val latestTime_colors = database.dyColorsDao()
                    .getLatestTimeColors(TagType.Wallpaper) ?: 0L

                val latestTime_category = database.dyCategoriesDao()
                    .getLatestTimeCategory(TagType.Wallpaper) ?: 0L

                val payload = JSONObject()
                payload.put("tagLastUpdate", convertMillisToISO8601(latestTime_tags))
                payload.put(
                    "categoryLastUpdate",
                    convertMillisToISO8601(latestTime_category)
                )
                payload.put("colorLastUpdate", convertMillisToISO8601(latestTime_colors))
                // toRequestBody sends the JSON text as application/json; the !! relies on that
                // media type string parsing.
                val requestBody = payload.toString()
                    .trimIndent().toRequestBody("application/json".toMediaTypeOrNull()!!)
                apiService!!.getWallpaperMasterUpdated(requestBody)
            }
            // Checked before isSuccessful and retried at double cost.
            if (result.code() == 403) {
                return loadWallpaperMaster(context, firstTime, retryCount + 2)
            }
            if (result.isSuccessful) {
                // A missing body parses as an empty object, so every array is empty, nothing is
                // upserted, and the call still counts as success.
                val response = result.body()?.string() ?: "{}"
                val jsonObject = JSONObject(response)
                val tagsArray = jsonObject.optJSONArray("tags") ?: JSONArray()
                val categoryArray = jsonObject.optJSONArray("categories") ?: JSONArray()
                val colorsArray = jsonObject.optJSONArray("colors") ?: JSONArray()
                val storageUrl = jsonObject.optString("storage_server_url")
                    .toValidBaseFileUrl()

                // Inactive ids are only disabled locally, one update per id.
                jsonObject.optJSONArray("inactiveWallpaperIds")?.let {
                    val list = it.toIntList()
                    if (list.isNotEmpty()) {
                        val dyWallpapersDao = database.dyWallpapersDao()
                        for (wallpaperId in list) {
                            dyWallpapersDao.updateDisable(wallpaperId)
                        }
                    }
                }
                logMessage("WALL:storageUrl: $storageUrl  ,c: ${categoryArray.length()}, c:${colorsArray.length()} , t:${tagsArray.length()} ")
                val preferences = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
                val editor = preferences.edit()
                editor.putString("storage_url_Wallpaper", storageUrl)
                // commit writes synchronously, so the storage URL is saved before any rows are
                // upserted.
                editor.commit()
                val entityType = TagType.Wallpaper

                val categories = mutableListOf<DyCategoryEntity>()
                for (i in 0 until categoryArray.length()) {
                    val obj = categoryArray.optJSONObject(i)
                    // Entries without "status" are kept. Entries with status false are skipped but
                    // not removed from the database.
                    if (obj.optBoolean("status", true)) {
                        // An id of 0 or a missing id falls back to "id", e.g. {"id": 7} gives 7.
                        // Names and counts fall back to "name" and "count" the same way.
                        val categoryId = obj.optInt("categoryId")
                            .takeIf { it != 0 } ?: obj.optInt("id")
                        categories.add(
                            DyCategoryEntity(
                                id = categoryId,
                                name = obj.optString("categoryName").takeIf { it.isNotEmpty() }
                                    ?: obj.optString("name"),
                                count = obj.optInt("wallpaperCount")
                                    .takeIf { it != 0 } ?: obj.optInt("count"),
                                type = entityType,
                                imagePath = obj.optString("imagePath"),
                                time = obj.toTime(),
                                createdTime = obj.toCreatedTime()
                            )
                        )
                    }
                }
                // Rows are upserted one by one, so if a later one throws, the earlier ones stay
                // stored.
                if (categories.isNotEmpty()) {
                    val dyCategoriesDao = database.dyCategoriesDao()
                    for (category in categories) {
                        dyCategoriesDao.upsert(category)
                    }
                }

                val tags = mutableListOf<DyTagsEntity>()
                for (i in 0 until tagsArray.length()) {
                    // Tags use the same status filter and fallbacks as categories, with
                    // wallpaperCount as the first count key.
                    val obj = tagsArray.optJSONObject(i)
                    if (obj.optBoolean("status", true)) {
                        val tagId = obj.optInt("tagId")
                            .takeIf { it != 0 } ?: obj.optInt("id")
                        tags.add(
                            DyTagsEntity(
                                id = tagId,
                                name = obj.optString("tagName").takeIf { it.isNotEmpty() }
                                    ?: obj.optString("name"),
                                type = entityType,
                                count = obj.optInt("wallpaperCount")
                                    .takeIf { it != 0 } ?: obj.optInt("count"),
                                time = obj.toTime(),
                                createdTime = obj.toCreatedTime()
                            )
                        )
                    }
                }
                if (tags.isNotEmpty()) {
                    val dyTagsDao = database.dyTagsDao()
                    for (tag in tags) {
                        dyTagsDao.upsert(tag)
                    }
                }

                // Colors take the same fallbacks as categories and tags, with no created time but
                // with a hex code.
                val colors = mutableListOf<DyColorsEntity>()
                for (i in 0 until colorsArray.length()) {
                    val obj = colorsArray.optJSONObject(i)
                    if (obj.optBoolean("status", true)) {
                        val colorId = obj.optInt("colorId")
                            .takeIf { it != 0 } ?: obj.optInt("id")
                        colors.add(
                            DyColorsEntity(
                                id = colorId,
                                name = obj.optString("colorName").takeIf { it.isNotEmpty() }
                                    ?: obj.optString("name"),
                                type = entityType,
                                count = obj.optInt("wallpaperCount")
                                    .takeIf { it != 0 } ?: obj.optInt("count"),
                                time = obj.toTime(),
                                hexCode = obj.optString("hexCode")
                            )
                        )
                    }
                }
                if (colors.isNotEmpty()) {
                    val dyColorsDao = database.dyColorsDao()
                    for (color in colors) {
                        dyColorsDao.upsert(color)
                    }
                }
                return null
            }
            logMessage("code:" + result.code() + "=> Response: ${result.errorBody()?.string()}")
            // Only 401 triggers a client reset; if the reset fails, the generic message below is
            // returned.
            if (result.code() == 401) {
                if (resetClient(context)) {
                    return loadWallpaperMaster(context, firstTime, retryCount + 1)
                }
            }
            return "code:=> Unknown error occurred"
        } catch (ex: Exception) {
            logMessage("Error while Wallpapers:loadWallpaperMaster ${ex.message}")
            // Network or JSON failures become the returned message rather than propagating.
            return ex.message ?: "code:$=> Unknown error occurred"
        }
    }

    // Loads the icon pack master data and stores its categories, tags and colors.
    // Returns null on success, otherwise an error message.
    suspend fun loadIconPackMaster(context: Context, retryCount: Int = 0): String? {
        if (!isNetworkAvailable(context)) {
            return "IconPack Master=> No Internet connection"
        }
        // Every recursive retry raises retryCount, so this caps the chain. A 403 adds 2: from 0 it
        // goes to 2, leaves one more try, and a second 403 reaches 4 and stops here.
        if (retryCount >= 3) {
            logMessage("IconPacks Master=> Retry attempts exceeded, Please try again").also {
                return "IconPacks Master=> Retry attempts exceeded, Please try again"
            }
        }
        // Waits once for an init already in progress. The flag is not checked again after the
        // delay.
        if (initializing) {
            delay(2000L)
        }
        // A successful init still counts as an attempt, because the call repeats with retryCount +
        // 1.
        if (apiService == null) {
            if (init(context) != InitResult.SUCCESS) {
                return "Error initializing"
            }
            return loadIconPackMaster(context, retryCount + 1)
        }
        try {
            // Icon packs have no incremental variant; the full master is fetched on every call.
            val response = apiService!!.getIconPackMaster()
            if (response.code() == 403) {
                return loadIconPackMaster(context, retryCount + 2)
            }
            if (!response.isSuccessful) {
                logMessage("code:${response.code()}=> Response: ${response.errorBody()?.string()}")
                // Only a 401 with a successful resetClient is retried. Any other failure returns
                // the generic message.
                if (response.code() == 401) {
                    if (resetClient(context)) {
                        return loadIconPackMaster(context, retryCount + 1)
                    }
                }
                return "code:=> Unknown error occurred"
            }
            // A missing body parses as an empty object, so every list below is empty and nothing
            // is upserted.
            val responseBody = response.body()?.string() ?: "{}"

            val json = JSONObject(responseBody)

            // Missing arrays are treated as empty rather than failing the parse.
            val tagsJson = json.optJSONArray("tags") ?: JSONArray()
            val categoriesJson = json.optJSONArray("categories") ?: JSONArray()
            val colorsJson = json.optJSONArray("colors") ?: JSONArray()
            val storageUrl = json.optString("storage_server_url").toValidBaseFileUrl()
            // Inactive ids are disabled before the storage URL is saved, one update per id. A
            // missing array skips this step.
            json.optJSONArray("inactiveIconsIds")?.toIntList()?.let { updateEmptyIconPack(it) }

            // commit() writes synchronously, so the storage URL is saved before any rows are
            // upserted.
            val sharedPreferences = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString("storage_url_IconPack", storageUrl)
            editor.commit()

            // Every category, tag and color from this response is stored with the IconPack tag
            // type.
            val tagType = TagType.IconPack

            // Ids, names and counts read the first key and fall back to the alternate one when the
            // first is 0 or empty. For example, categoryId 0 with id 7 gives catId 7.
            val categoriesList = buildList {
                for (i in 0 until categoriesJson.length()) {
                    val categoryObject = categoriesJson.optJSONObject(i)
                    // Entries without a status are kept. Only an explicit false skips them.
                    val status = categoryObject.optBoolean("status", true)
                    if (status) {
                        add(
                            DyCategoryEntity(
                                id = categoryObject.optInt("categoryId").takeIf { it != 0 } ?: categoryObject.optInt("id"),
                                name = categoryObject.optString("categoryName").takeIf { it.isNotEmpty() } ?: categoryObject.optString("name"),
                                imagePath = categoryObject.optString("imagePath"),
                                time = categoryObject.toTime(),
                                createdTime = categoryObject.toCreatedTime(),
                                count = categoryObject.optInt("iconsCount").takeIf { it != 0 } ?: categoryObject.optInt("count"),
                                type = tagType
                            )
                        )
                    }
                }
            }
            // Rows are upserted one by one. If one fails, the earlier rows stay stored and the
            // exception message is returned.
            if (categoriesList.isNotEmpty()) {
                val categoryDao = database.dyCategoriesDao()
                categoriesList.forEach {
                    categoryDao.upsert(it)
                }
            }

            // Tags use iconsCount as the first count key, then count.
            val tagsList = buildList {
                for (i in 0 until tagsJson.length()) {
                    val tagObject = tagsJson.optJSONObject(i)
                    val status = tagObject.optBoolean("status", true)
                    if (status) {
                        add(
                            DyTagsEntity(
                                id = tagObject.optInt("tagId").takeIf { it != 0 } ?: tagObject.optInt("id"),
                                name = tagObject.optString("tagName").takeIf { it.isNotEmpty() } ?: tagObject.optString("name"),
                                time = tagObject.toTime(),
                                createdTime = tagObject.toCreatedTime(),
                                count = tagObject.optInt("iconsCount").takeIf { it != 0 } ?: tagObject.optInt("count"),
                                type = tagType
                            )
                        )
                    }
                }
            }
            if (tagsList.isNotEmpty()) {
                val tagsDao = database.dyTagsDao()
                tagsList.forEach {
                    tagsDao.upsert(it)
                }
            }

            // Colors follow the same rules and also keep hexCode.
            val colorsList = buildList {
                for (i in 0 until colorsJson.length()) {
                    val colorObject = colorsJson.optJSONObject(i)
                    val status = colorObject.optBoolean("status", true)
                    if (status) {
                        add(
                            DyColorsEntity(
                                id = colorObject.optInt("colorId").takeIf { it != 0 } ?: colorObject.optInt("id"),
                                name = colorObject.optString("colorName").takeIf { it.isNotEmpty() } ?: colorObject.optString("name"),
                                hexCode = colorObject.optString("hexCode"),
                                time = colorObject.toTime(),
                                count = colorObject.optInt("iconsCount").takeIf { it != 0 } ?: colorObject.optInt("count"),
                                type = tagType
                            )
                        )
                    }
                }
            }
            if (colorsList.isNotEmpty()) {
                val colorsDao = database.dyColorsDao()
                colorsList.forEach {
                    colorsDao.upsert(it)
                }
            }
        } catch (e: Exception) {
            logMessage("Error while loading icon packs: ${e.message}")
            return e.message ?: "code:=> Unknown error occurred"
        }
        // Reached only when the body was parsed and every upsert finished.
        return null
    }

    /**
     * Marks each listed theme disabled through updateDisable, one DAO call per id.
     */
    private suspend fun updateEmptyThemes(ids: List<Int>){
        // An empty list returns before the database is touched.
        if (ids.isEmpty()) return
        val dao = database.dyThemesDao()
        ids.forEach { id ->
            dao.updateDisable(id)
        }
    }

    /**
     * Only clears the initializing flag; the client, the database and isReinitializing are left as
     * they are.
     */
    fun dispose() {
        initializing = false
    }

    fun resetDb(context: Context) {
    }

    /**
     * The calls that pass print = true are the date lines in getThemes and getWallpapers and the
     * body log in loadTheme.
     */
    internal fun logMessage(message: String, print: Boolean = false) {
        // Logging is off by default; callers must pass print = true.
        if (print) Log.d(LOG_TAG, message)
    }

    fun getCommonErrorMessage(code: Int): String {
        // Codes other than 400, 401 and 404, including 403 and 5xx, get the generic message.
        return when (code) {
            400 ->
                "This request is wrong"
            401 ->
                "You are not authorised to access this file"
            404 ->
                "The file/page is not found"
            else ->
                "Something gone wrong"
        }
    }

    /**
     * Stores categories, tags and colors from three arrays under one TagType, reading each count
     * from the key countParam names and falling back to "count". It does the same parsing the
     * three master loaders do inline.
     */
    private suspend fun insertMaster(
        categoriesArr: JSONArray,
        tagsArr: JSONArray,
        colorsArr: JSONArray,
        tagType: TagType,
        countParam: String
    ) {
        val categories = ArrayList<DyCategoryEntity>()

        (0 until categoriesArr.length()).forEach {
            val js = categoriesArr.optJSONObject(it)
            // An entry without a "status" key counts as active; only an explicit false skips it.
            if (js.optBoolean("status", true)) {
                // Two payload shapes are accepted. A zero or missing "categoryId" falls back to
                // "id", so an entry with neither is stored with id 0.
                var categoryId = js.optInt("categoryId")
                val catIdEx = js.optInt("id")
                if (categoryId == 0) categoryId = catIdEx
                var catName = js.optString("categoryName")
                // The name falls back to "name" only when "categoryName" is missing or empty.
                if (catName.isEmpty()) catName = js.optString("name")
                // The caller picks the count key. A missing or zero value falls back to "count";
                // for example countParam "wallCount" absent and "count" 12 gives 12.
                var count = js.optInt(countParam)
                if (count == 0) count = js.optInt("count")
                categories.add(
                    DyCategoryEntity(
                        id = categoryId,
                        name = catName,
                        imagePath = js.optString("imagePath"),
                        time = js.toTime(),
                        createdTime = js.toCreatedTime(),
                        type = tagType,
                        count = count
                    )
                )
            }
        }

        // Rows are upserted one at a time, and the DAO is only touched when at least one entry
        // passed the status filter.
        if (categories.isNotEmpty()) {
            database.dyCategoriesDao().apply {
                categories.forEach {
                    upsert(it)
                }
            }
        }

        // Tags are collected only after all categories are stored, so a tag failure leaves the
        // categories written.
        val tags = ArrayList<DyTagsEntity>()
        (0 until tagsArr.length()).forEach {
            val js = tagsArr.optJSONObject(it)
            // Same status default and id, name and count fallbacks as for categories.
            if (js.optBoolean("status", true)) {
                var tagId = js.optInt("tagId")
                val tagIdEx = js.optInt("id")
                if (tagId == 0) tagId = tagIdEx
                var tag = js.optString("tagName")
                if (tag.isEmpty()) tag = js.optString("name")
                var count = js.optInt(countParam)
                if (count == 0) count = js.optInt("count")
                tags.add(
                    DyTagsEntity(
                        id = tagId,
                        name = tag,
                        time = js.toTime(),
                        createdTime = js.toCreatedTime(),
                        type = tagType,
                        count = count
                    )
                )
            }
        }

        if (tags.isNotEmpty()) {
            database.dyTagsDao().apply {
                tags.forEach {
                    upsert(it)
                }
            }
        }

        // Colors come last; a failure here leaves categories and tags already stored.
        val colors: ArrayList<DyColorsEntity> = ArrayList()
        (0 until colorsArr.length()).forEach {
            val js = colorsArr.optJSONObject(it)
            // Same status default and id, name and count fallbacks as for categories.
            if (js.optBoolean("status", true)) {
                var colorId = js.optInt("colorId")
                val colIdEx = js.optInt("id")
                if (colorId == 0) colorId = colIdEx
                var colName = js.optString("colorName")
                if (colName.isEmpty()) colName = js.optString("name")
                var count = js.optInt(countParam)
                if (count == 0) count = js.optInt("count")

                colors.add(
                    DyColorsEntity(
                        id = colorId,
                        name = colName,
                        time = js.toTime(),
                        hexCode = js.optString("hexCode"),
                        type = tagType,
                        count = count
                    )
                )
            }
        }

        if (colors.isNotEmpty()) {
            database.dyColorsDao().apply {
                colors.forEach {
                    upsert(it)
                }
            }
        }
    }

    /**
     * Marks each listed wallpaper disabled, one updateDisable call per id.
     */
    private suspend fun updateEmptyWallpaper(ids: List<Int>) {
        // An empty list returns before the DAO is fetched.
        if (ids.isEmpty()) return
        val wallDao = database.dyWallpapersDao()
        ids.forEach {
            wallDao.updateDisable(it)
        }
    }

    /**
     * Unlike the theme and wallpaper variants there is no empty check, so the DAO is fetched even
     * for an empty list, which then runs no updates.
     */
    private suspend fun updateEmptyIconPack(ids: List<Int>) {
        val dao = database.dyIconPacksDao()
        ids.forEach { dao.updateDisable(it) }
    }

    /**
     * The same steps as the inline code in getTopIconPacks and getIconPacks: one bulk insert, then
     * local flags on the returned list.
     */
    private suspend fun insertIconPacks(context: Context, iconPacks: List<DyIconPackEntity>): List<DyIconPackEntity> {
        database.dyIconPacksDao().apply {
            // The downloaded and liked flags are assigned only after the rows are written. The
            // returned list carries them from local preferences.
            insertIconPacks(iconPacks)
            iconPacks.forEach {
                it.downloaded = DyLocalPrefRepository.isDownloadedIconPack(context, it.uuid)
                it.liked = DyLocalPrefRepository.isLiked(context, TagType.IconPack, it.id)
            }
            return iconPacks
        }
    }

    /**
     * The same per-item steps and status filter as the inline code in getWallpapers and
     * getWallpapersByTypeId.
     */
    private suspend fun insertWallpapers(context: Context, wallpapers: List<DyWallpaperEntity>, sync: Boolean): List<DyWallpaperEntity> {
        database.dyWallpapersDao().apply {
            // Every wallpaper is upserted, including disabled ones, before its local flags are
            // read.
            wallpapers.forEach {
                upsert(it)
                it.downloaded = DyLocalPrefRepository.isDownloadedWallpaper(context, it.uuid)
                it.liked = DyLocalPrefRepository.isLiked(context, TagType.Wallpaper, it.id)
            }
            // Only wallpapers with status 1 are returned. The rest stay stored but are hidden from
            // the caller.
            return wallpapers.filter { it.status == 1 }
        }
    }

    /**
     * Upserts each theme and returns the whole list, with no status filter, unlike
     * insertWallpapers.
     */
    private suspend fun insertThemes(context: Context, themes: List<DyThemeEntity>, sync: Boolean): List<DyThemeEntity> {
        database.dyThemesDao().apply {
            themes.forEach {
                upsert(it)
                // Themes are matched as downloaded by package name, not by uuid.
                it.downloaded = DyLocalPrefRepository.isDownloadedTheme(context, it.packageName)
                it.liked = DyLocalPrefRepository.isLiked(context, TagType.Theme, it.id)
            }
            return themes
        }
    }
}
