package com.welrovan.smart.android.beta.dytheme.api

import android.content.Context
import com.welrovan.smart.android.beta.common.Crash
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils
import java.security.cert.CertPathValidatorException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import org.json.JSONObject
import retrofit2.Retrofit

// Manages the dyTheme API client: creates the user on first start
// and builds the authenticated HTTP client.
object DyApiService {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var BASE_ENDPOINT: String;

    private var apiService: IDyApiService? = null;

    private var initializing: Boolean = false;

    private var clientIntTime: Long = 0;

    private var errorOnIntercept: Boolean = false;

    private fun initClient(uuid: String, context: Context) {
        val builder = Retrofit.Builder().baseUrl(BASE_ENDPOINT)
        val httpClient = OkHttpClient.Builder().apply {
            addInterceptor(DyApiInterceptor(uuid, context))
        }

        // Connection, write and read timeouts
        httpClient.connectTimeout(30, TimeUnit.SECONDS)
        httpClient.writeTimeout(30, TimeUnit.SECONDS)
        httpClient.readTimeout(40, TimeUnit.SECONDS)

        builder.client(httpClient.build())

        apiService = builder.build().create(IDyApiService::class.java)
        // Records when this client was built and clears the interceptor error flag for the new
        // client.
        clientIntTime = System.currentTimeMillis()
        errorOnIntercept = false
    }

    suspend fun init(context: Context, retryCount: Int = 0): InitResult {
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
        logMessage("Initializing attempt $retryCount")
        initializing = true
        val sharedPreferences = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
        val uuid = sharedPreferences.getString("uuid", "") ?: ""

        //Handle already exist case
        if (uuid.isNotEmpty()) {
            initClient(uuid, context);
            if (sharedPreferences.getBoolean("pending_l_data", false)) {
                val firebase_status = updateUserInfo(context)
                logMessage("firebase_status: ${firebase_status ?: "success"} ")
                initializing = false;
                return InitResult.SUCCESS;
            } else if (sharedPreferences.getBoolean("pending_firebase", false)) {
                val token = getToken() ?: return InitResult.SUCCESS;
                val firebase_status = updateFirebaseToken(context, token)
                logMessage("firebase_status: ${firebase_status ?: "success"} ")
                initializing = false;
                return InitResult.SUCCESS;
            }
            initializing = false;
            return InitResult.SUCCESS;
        }

        if (!isNetworkAvailable(context)) {
            initializing = false;
            return InitResult.FAILED_NO_NETWORK;
        }
        var countryCode = sharedPreferences.getString("countryCode", "") ?: ""
        if (countryCode.isEmpty()) {
            countryCode = this.loadCountry(sharedPreferences.edit());
            if (countryCode.isEmpty()) {
                delay(2000)
                return init(context, retryCount + 1);
            }
        }

            var latitude = ""
            var longitude = ""
            var city = ""
            var subdivision = ""

        val ipData = sharedPreferences.getString("ip_data", null);
        if (ipData != null) {
            val data = JSONObject(ipData);
            val location = data.optJSONObject("location")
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
            sharedPreferences.edit().putBoolean("pending_l_data", true).apply()
        }
        try {
            val username = Crash.getUserid(context)
                ?: return InitResult.FAILED_NO_TOKEN;
            var token = getToken();
            if (token == null) {
                // With no push token, the username is sent as the token when Play Services is
                // absent or a push token is already pending. pending_token_update marks it for
                // later replacement.
                if (!isGooglePlayServicesAvailable(context) || sharedPreferences.getBoolean("pending_firebase", false)) {
                    sharedPreferences.edit().putBoolean("pending_token_update", true).apply()
                    token = username;
                } else {
                    return InitResult.FAILED_NO_TOKEN;
                }
            }
            val version = ThemeUtils.get().getVersionCode(context, context.packageName);
            // This one-off client has no DyApiInterceptor, because no uuid exists before
            // createUser answers.
            val retrofit = Retrofit.Builder().baseUrl(BASE_ENDPOINT).build();
            val apiService = retrofit.create(IDyApiService::class.java)
            val response = apiService.createUser(
                token = this.toBase64(token),
                username = this.toBase64(username),
                country = this.toBase64(countryCode),
                traffic_source = this.toBase64("beta"),
                version = version,
                latitude = this.toBase64(latitude),
                longitude = this.toBase64(longitude),
                city = this.toBase64(city),
                state = this.toBase64(subdivision)
            )
            if (response.isSuccessful) {
                val responseBody = response.body()
                // A missing body parses as "{}", which gives an empty uuid and ends in FAILED.
                val responseString = responseBody?.string() ?: "{}"
                val newUuid = JSONObject(responseString).optString("uuid")
                if (newUuid.isNotEmpty()) {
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
            logMessage("Error CertPathValidatorException creating user: " + e.message)
        } catch (e: Exception) {
            logMessage("Error while creating user: " + e.message)
        }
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

}
