package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import android.os.SystemClock
import com.welrovan.smart.android.beta.common.Crash
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.utils.byShift
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils
import java.security.cert.CertPathValidatorException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit

object ApiService {

    var apiService: IApiService? = null

    private var initializing = false
    private var errorCount = 0

    var clientIntTime: Long = 0

    var errorOnIntercept = false

    suspend fun init(context: Context, retryCount: Int = 0): InitResult {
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
        val uuid = sp.getString("uuid", "")

        // A stored uuid means the user already exists. Only the client is rebuilt and any pending
        // location or token update is sent, so no network check is needed on this path.
        if (!uuid.isNullOrEmpty()) {
            initClient(uuid, context)

            if (sp.getBoolean("pending_l_data", false)) {
                val firebase_status = updateUserInfo(context)
                logMessage("firebase_status: ${firebase_status ?: "success"} ")
                initializing = false
                return InitResult.SUCCESS
            } else if (sp.getBoolean("pending_firebase", false)) {
                val token = getToken() ?: return InitResult.SUCCESS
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

        var country = sp.getString("countryCode", "")

        if (country.isNullOrEmpty()) {
            val editor = sp.edit()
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

        var ipData = sp.getString("ip_data", null)
        if (null != ipData) {
            val ipDataJsonObj = JSONObject(ipData)
            val locJsonObj = ipDataJsonObj.optJSONObject("location")
            val latD = locJsonObj?.optDouble("latitude", 0.0) ?: 0.0
            val lonD = locJsonObj?.optDouble("longitude", 0.0) ?: 0.0

            val cityObj = ipDataJsonObj.optJSONObject("city")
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
            val editor = sp.edit()
            editor.putBoolean("pending_l_data", true)
            editor.apply()
        }

        try {
            val crashUid = Crash.getUserid(context) ?: return InitResult.FAILED_NO_TOKEN
            val firebaseStart = SystemClock.elapsedRealtime()
            @Suppress("LocalVariableName")
            val token = getToken() ?: run {
                // With no token, crashUid is sent in its place when Play Services is missing or a
                // token update is already pending. The flag asks for the real token to be sent
                // later. Otherwise init fails with FAILED_NO_TOKEN.
                if (!isGooglePlayServicesAvailable(context) || sp.getBoolean("pending_firebase", false)) {
                    val editor = sp.edit()
                    editor.putBoolean("pending_token_update", true)
                    editor.apply()
                    crashUid
                } else return InitResult.FAILED_NO_TOKEN
            }
            logMessage("Loading firebase time:=> ${SystemClock.elapsedRealtime() - firebaseStart}ms")
            val pkg = context.packageName
            val available_vc = ThemeUtils.get().getVersionCode(context, pkg)

            /******* LOGGING *****/
            logMessage("token: $token")
            logMessage("country: $country")
            logMessage("lat,lon: $lat,$lon")
            logMessage("city: $city")
            logMessage("state: $state")

            val v1 = "mdlekrohnl".byShift(-3)

            // This one-off client has no ApiInterceptor or custom timeouts, since no uuid exists
            // yet.
            val build: Retrofit = Retrofit.Builder()
                .baseUrl("https://api.launcher.example/javaapi/cmm/v1/")
                .build()

            val apiService = build.create(IApiService::class.java)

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
                val v1 = json.optString("uuid")
                // Only a non-empty uuid is stored, so the next init takes the stored-uuid path.
                if (v1.length > 0) {
                    val editor = sp.edit()
                    editor.putString("uuid", v1)
                    editor.apply()

                    initClient(v1, context)
                    initializing = false
                    return InitResult.SUCCESS
                }
            } else {
                logMessage("code:" + response.code() + "=> Response: " + response.errorBody()?.string())
            }
        } catch (psex: CertPathValidatorException) {
            logMessage("Error CertPathValidatorException creating user: " + psex.message)

        } catch (ex: Exception) {
            logMessage("Error while creating user: " + ex.message)
        }
        initializing = false
        return InitResult.ATTEMPT_FAILED
    }

    /**
     * Returns the first name present in the order en, de, fr, es. It returns "" when "names" is
     * absent or none of these keys exist.
     */
    fun JSONObject.getName(): String {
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
        errorCount = 0
        val builder = Retrofit.Builder()
            .baseUrl("https://api.launcher.example/javaapi/cmm/v1/")

        val interceptor = ApiInterceptor(context, uuid)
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
}
