/*
 * Fetches an IP lookup as JSON by reading a primary URL and then a fallback URL, each passed
 * through ServerSetting.url. It returns null only when both fail.
 */
package com.welrovan.smart.android.beta.dytheme.api

import com.welrovan.smart.android.beta.common.ServerSetting
import java.net.URL

import kotlin.text.Charsets

import org.json.JSONObject

suspend fun loadJSON(): JSONObject? {
            return try {
                val str = URL(ServerSetting.url("http://203.0.113.1:5000/api/ip")).readBytes().toString(Charsets.UTF_8)
                // A blank primary body counts as a miss and goes to the fallback.
                if (str.isBlank()) {
                    val str = URL(ServerSetting.url("http://203.0.113.2/ip/ip2locationf1.php")).readBytes().toString(Charsets.UTF_8)
                    JSONObject(str)
                } else {
                    JSONObject(str)
                }
            } catch (e: Exception) {
                try {
                    val str = URL(ServerSetting.url("http://203.0.113.2/ip/ip2locationf1.php")).readBytes().toString(Charsets.UTF_8)
                    JSONObject(str)
                } catch (e: Exception) {

                    // Both sources failed, so callers must handle null.
                    null
                }
            }

}

// The IP lookup under the names ApiService and DyApiService call it by.
suspend fun fetchJsonInBackground(): JSONObject? = loadJSON()

suspend fun fetchJson(): JSONObject? = loadJSON()
