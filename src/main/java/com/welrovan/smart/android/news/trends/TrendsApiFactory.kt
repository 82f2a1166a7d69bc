/*
 * Fetches a country's trending searches from the configured server and maps country codes to
 * dialling codes. loadTrends picks the country and reads the JSON on the network executor. It then
 * posts either the list or the error text back to the main thread.
 */
package com.welrovan.smart.android.news.trends

import android.content.Context
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.welrovan.smart.android.beta.common.ServerSetting
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import java.net.URL
import java.util.Locale
import org.json.JSONObject

object TrendsApiFactory {
    /**
     * Fetches the trending searches of the user's country off the main thread; the callback runs
     * on the main thread with a list it may reorder.
     */
    fun loadTrends(context: Context, callback: TrendsCallback) {
        // A stored countryCode wins; a missing or empty one falls back to the device locale's
        // country.
        val country = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
            .getString("countryCode", null)?.takeIf { it.isNotEmpty() } ?: Locale.getDefault().country
        AppExecutors.executeOnNetworkThread {
            try {
                // Upper-cased with Locale.ROOT, so e.g. "in" becomes "IN" whatever the device
                // language.
                val url = ServerSetting.url("https://trends.example") + "/trends?country=" + country.uppercase(Locale.ROOT)
                // A response without a trends array gives an empty list, not an error.
                val trends = JSONObject(URL(url).readText()).optJSONArray("trends")
                val list = ArrayList<String>()
                for (i in 0 until (trends?.length() ?: 0)) {
                    trends!!.optString(i).takeIf { it.isNotEmpty() }?.let { list.add(it) }
                }
                AppExecutors.executeOnMainThread { callback.onSuccess(list) }
            } catch (e: Exception) {
                AppExecutors.executeOnMainThread { callback.onError(e.toString()) }
            }
        }
    }

    /** The dialling code of a country, with its "+", e.g. "+91" for "IN"; null when unknown. */
    fun getDialCode(countryCode: String): String? {
        val code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode.uppercase(Locale.ROOT))
        return if (code > 0) "+$code" else null
    }
}
