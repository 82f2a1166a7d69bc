/*
 * Keeps a process-wide list of game entries, each carrying a weight, locales and a set of banner
 * images, and uses it to choose a game URL and show its icon or banner in an ImageView. loadJSON
 * refreshes the list from the network at most once an hour and stores the raw array in the
 * "UserRemoteConfig" preferences. Other callers fill an empty list from that stored copy through
 * loadLocalJSON and parseGames. Selection goes through getOptimalGame, a weighted random pick, and
 * image loading is posted to the main thread and run through Glide only when the view belongs to a
 * live Activity.
 */
package com.welrovan.smart.android.beta.common

import android.app.Activity
import android.content.Context
import android.util.Base64
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.welrovan.smart.android.beta.theme.R
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import java.net.URL
import java.util.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
object GameZopUtils {
    /**
     * Set to true while a network refresh is in flight and reset when it ends, whether it succeeds
     * or fails, or when the refresh is skipped.
     */
    @JvmField
    var isRunning = false
    private val gamesList: MutableList<AppGame> = mutableListOf()
    /**
     * Decodes the Base64 literal again on each access and returns the literal default if decoding
     * throws; key2 below works the same way.
     */
    val key: String
        get() = kotlin.runCatching {
            String(Base64.decode("LTE3MDgwNzc2NTQ=", Base64.DEFAULT))
        }.getOrDefault("YOUR_KEY")

    val key2: String
        get() = kotlin.runCatching {
            String(Base64.decode("ZmpnamdoamdoamhnamdoamhnamdoamdqZ2pnZmY=", Base64.DEFAULT))
        }.getOrDefault("YOUR_KEY_2")

    /**
     * Strips every "+" from a number that starts with one; otherwise prefixes the stored dialing
     * code without its "+", so "123" with code "+44" becomes "44123".
     */
    @JvmStatic
    fun optimiseWhatsappNumber(context: Context, num: String): String {
        var number = num
        if (num.startsWith("+")) {
            number = num.replace("+", "")
        } else {
            try {
                val preferences = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
                val code = preferences.getString("dialing_code", null)
                // A missing, empty or unsigned dialing code leaves the number unchanged.
                if (code?.isNotEmpty() == true && code.startsWith("+")) {
                    number = code.replace("+", "") + num
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return number
    }

    /**
     * Does not load the stored JSON, so it returns an empty string until another call has filled
     * the list; an entry typed "gamezop" wins before any weighting.
     */
    @JvmStatic
    fun getAppGameUrl(): String {
        if (gamesList.isEmpty()) {
            return ""
        }
        val gamezopGame = gamesList.find { it.type == "gamezop" }
        if (gamezopGame != null) {
            return gamezopGame.url
        }
        // A null context stops getOptimalGame from reloading, and it cannot be empty here anyway.
        return getOptimalGame(null)?.url ?: ""
    }

    @JvmStatic
    fun getOptimalGameUrl(context: Context): String =
        getOptimalGame(context)?.url ?: ""

    /**
     * Returns null when the list stays empty or the stored JSON fails to parse; a single entry is
     * returned without drawing a random number.
     */
    @JvmStatic
    fun getOptimalGame(context: Context?): AppGame? {
        if (gamesList.isEmpty() && context != null) {
            try {
                loadLocalJSON(context)
            } catch (e: JSONException) {
                return null
            }
        }
        if (gamesList.isNotEmpty()) {
            val defaultGame = gamesList.first()
            if (gamesList.size > 1) {
                // weighted random pick by priority
                val priorityRangeSum = gamesList.sumOf { it.priority }
                // Random.nextInt needs a positive bound, so a zero or negative total falls back to
                // the first entry.
                if (priorityRangeSum <= 0) return defaultGame
                // With priorities 2, 3 and 5 the sum is 10 and the draw is 0 to 9; a draw of 4
                // passes the running totals 2 and 5, so the second game is chosen.
                val randomPriority = Random().nextInt(priorityRangeSum)
                var currentPriority = 0
                gamesList.forEach { game ->
                    if (game != null) {
                        currentPriority += game.priority
                        if (randomPriority < (currentPriority)) {
                            return@getOptimalGame game
                        }
                    }
                }
                // Reached only if the running total never exceeds the draw, for example when
                // negative priorities are mixed in.
                return defaultGame
            }
            return defaultGame
        }
        return null
    }

    /**
     * Returns false without loading when the view or its context is null or the list is empty, and
     * true once an image or the default drawable has been queued.
     */
    @JvmStatic
    fun loadIcon(iconView: ImageView?): Boolean {
        val context = iconView?.context?.applicationContext ?: return false
        if (gamesList.isEmpty()) {
            return false
        }
        val country = getCountry(context)
        // The view's tag carries the chosen game's URL so a click handler can read which game this
        // icon stands for.
        val appGame = getOptimalGame(null) ?: gamesList.first()
        iconView.tag = appGame.url
        // Only the country code "IN" selects Indian English banners; every other country,
        // including an empty code, uses plain English.
        val currentLang = if (country == "IN") LANG.EN_IN else LANG.EN
        var icon: Banner? = null
        val defaultImage = R.drawable.fab_gamezop
        appGame.banners.filter { it.size == SIZE.ICON }.also {
            // A single icon is used whatever its language; with several, the current language
            // wins, then English, and if neither matches the default drawable is shown.
            when (it.size) {
                0 -> icon = null
                1 -> icon = it.first()
                else -> {
                    icon = it.firstOrNull { a -> a.lang == currentLang } ?: // get exact lang
                        it.firstOrNull { a -> a.lang == LANG.EN } // no exact lang get english as default
                }
            }
        }
        icon?.run {
            AppExecutors.executeOnMainThread {
                loadImage(iconView, this.type, this.url, defaultImage)
            }
        } ?: run {
            AppExecutors.executeOnMainThread { iconView.setImageResource(defaultImage) }
        }
        return true
    }

    /**
     * Works like loadIcon with LARGE banners, but first tries to fill an empty list from the
     * stored JSON and returns false if that fails or yields nothing.
     */
    @JvmStatic
    fun loadBanner(largeImage: ImageView?): Boolean {
        var context = largeImage?.context?.applicationContext ?: return false
        try {
            if (gamesList.isEmpty()) {
                loadLocalJSON(context)
            }
        } catch (e: JSONException) {
            return false
        }

        if (gamesList.isNotEmpty()) {
            val country = getCountry(context)
            val appGame = getOptimalGame(null) ?: gamesList.first()
            largeImage?.tag = appGame.url
            val currentLang = if (country == "IN") LANG.EN_IN else LANG.EN
            var largeBanner: Banner? = null
            val defaultImage = R.drawable.banner_large
            appGame.banners.filter { it.size == SIZE.LARGE }.also {
                when (it.size) {
                    0 -> largeBanner = null
                    1 -> largeBanner = it.first()
                    else -> {
                        largeBanner = it.firstOrNull { a -> a.lang == currentLang } ?: // get exact lang
                            it.firstOrNull { a -> a.lang == LANG.EN } // no exact lang get english as default
                    }
                }
            }
            largeBanner?.run {
                AppExecutors.executeOnMainThread {
                    loadImage(largeImage, this.type, this.url, defaultImage)
                }
            } ?: run {
                AppExecutors.executeOnMainThread { largeImage.setImageResource(defaultImage) }
            }
            return true
        }
        return false
    }

    /**
     * Glide is bound to the Activity, so nothing is loaded, and the view keeps its old image, when
     * the view's context is not an Activity or that Activity is finishing or destroyed; any
     * exception is swallowed.
     */
    private fun loadImage(img: ImageView?, type: TYPE, url: String, fallBack: Int) {
        try {
            if (img != null && img.context != null && img.context is Activity) {
                val activity = img.context as Activity
                if (!activity.isFinishing && !activity.isDestroyed) {
                    if (type == TYPE.GIF) {
                        Glide.with(activity).asGif().load(url).apply(RequestOptions().error(fallBack)).into(img)
                    } else {
                        Glide.with(activity).load(url).apply(RequestOptions().error(fallBack)).into(img)
                    }
                }
            }
        } catch (ignored: Exception) {
        }

    }

    /**
     * Reads the stored games array, or "[]" if none, and filters it against the stored country
     * code.
     */
    private fun loadLocalJSON(context: Context) {
        val preferences = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
        val code = preferences.getString("countryCode", "") ?: ""
        val sharedGames = preferences.getString("games", "[]") ?: "[]"
        parseGames(sharedGames, code)
    }

    /**
     * An empty array returns before the clear, so the previous list survives; otherwise only
     * enabled entries whose locales are empty, include "ALL" or include the country code are kept,
     * in JSON order.
     */
    private fun parseGames(gamesListJson: String, countryCode: String) {
        val games = JSONArray(gamesListJson)
        if (games.length() > 0) {
            gamesList.clear()
            for (i in 0 until games.length()) {
                games.getJSONObject(i)?.also { jsonObject ->
                    jsonObject.toAppGame()?.also { game ->
                        if (game.enable && (game.locales.isEmpty() || game.locales.contains("ALL") || game.locales.contains(countryCode))) {
                            gamesList.add(game)
                        }
                    }
                }
            }
        }
    }

    /**
     * Within an hour of the last successful fetch, or without a network, it only reloads the
     * stored copy; otherwise the fetch runs on the network executor and this call returns at once.
     */
    @JvmStatic
    fun loadJSON(context: Context) {
        try {
            val preferences = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE)
            val lastCheckTime = preferences.getLong("bannerLastCheckTime", 0)
            // 3600000 ms is one hour; bannerLastCheckTime is written only after a response has
            // parsed as JSON, so a failed fetch is retried on the next call.
            if (System.currentTimeMillis() - lastCheckTime < 3600000 || !isNetworkAvailable(context)) { // check time to hour
                loadLocalJSON(context)
                isRunning = false
                return
            }
            isRunning = true
            AppExecutors.executeOnNetworkThread {
                try {
                    val url = ServerSetting.url("https://www.banners.example/banners/banner_beta2.json")
                    val json = URL(url).readText()
                    val jsonObject = JSONObject(json)
                    val games = jsonObject.optJSONArray("games")
                    val edit = preferences.edit()
                    if (games != null) {
                        // Saves the array with two-space indentation for loadLocalJSON and parses
                        // the same array right away, so the list is current before the timestamp
                        // is written.
                        edit.putString("games", games.toString(2)).putBoolean("enable", true)
                        parseGames(games.toString(), preferences.getString("countryCode", "") ?: "")
                    } else {
                        edit.putBoolean("enable", false)
                    }
                    edit.putLong("bannerLastCheckTime", System.currentTimeMillis()).commit()
                    // The same response also supplies the "wapis" string, stored under W_APIS_2 in
                    // the "Weather" preferences, or an empty string when absent.
                    context.getSharedPreferences("Weather", 0).edit().putString("W_APIS_2", jsonObject.optString("wapis", "")).commit()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                isRunning = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns an empty string when no country code has been stored.
     */
    private fun getCountry(context: Context): String =
        context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE).getString("countryCode", "") ?: ""

    private fun isIndian(context: Context): Boolean {
        return context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE).getBoolean("isIndia", false)
    }

    /**
     * Missing "locales" or "banners" arrays throw JSONException; a missing priority becomes 1 and
     * a missing url an empty string.
     */
    @Throws(JSONException::class)
    fun JSONObject.toAppGame() = AppGame(
        type = this.optString("type", "gamezop"),
        enable = this.optBoolean("enable", false),
        priority = this.optInt("priority", 1),
        locales = this.getJSONArray("locales").toStringList(),
        banners = this.getJSONArray("banners").toBannerList(),
        url = this.optString("url")
    )

    /**
     * Empty strings are dropped, so a locales array holding only "" counts as empty and matches
     * every country.
     */
    private fun JSONArray.toStringList(): List<String> = if (this.length() > 0) {
        kotlin.collections.mutableListOf<String>().also {
            for (i in 0 until this.length()) {
                val string = this.optString(i)
                if (string.isNotEmpty()) {
                    it.add(string)
                }
            }
        }.toList()
    } else {
        emptyList()
    }

    /**
     * A banner missing any required key throws, which fails the whole game entry and the parse
     * that called it.
     */
    private fun JSONArray.toBannerList(): List<Banner> = if (this.length() > 0) {
        kotlin.collections.mutableListOf<Banner>().also {
            for (i in 0 until this.length()) {
                val jsonObject = this.getJSONObject(i)
                val banner = jsonObject?.toBanner()
                if (banner != null) {
                    it.add(banner)
                }
            }
        }.toList()
    } else {
        emptyList()
    }

    /**
     * Any lang other than "en-IN" maps to EN, and any size other than "small" or "icon" maps to
     * LARGE.
     */
    @Throws(JSONException::class)
    fun JSONObject.toBanner(): Banner {
        val url = (this.getString("url") ?: "")
        val lang = (this.getString("lang") ?: "")
        val type = this.getString("type")
        return Banner(
            url = url,
            lang = if (lang.equals("en-IN", ignoreCase = true)) LANG.EN_IN else LANG.EN,
            type = if (type.equals("gif", ignoreCase = true)) TYPE.GIF else TYPE.STATIC,
            size = if (this.getString("size") == "small") SIZE.SMALL else if (this.getString("size") == "icon") SIZE.ICON else SIZE.LARGE
        )
    }

    enum class LANG {
        EN, EN_IN, HI
    }

    enum class SIZE {
        LARGE, SMALL, ICON
    }

    enum class TYPE {
        STATIC, GIF
    }

    /**
     * The priority default of 5 applies only when built in code; entries parsed from JSON default
     * to 1.
     */
    data class AppGame(
        val type: String = "gamezop",
        val enable: Boolean = false,
        val priority: Int = 5,
        val locales: List<String> = emptyList(),
        val banners: List<Banner> = emptyList(),
        val url: String
    )

    data class Banner(var type: TYPE, var size: SIZE, var lang: LANG, var url: String)

    /**
     * Parses a banner with different rules from toBanner: "en" and "hi" map to EN and HI, and
     * every other language, including "en-IN", maps to EN_IN.
     */
    class Banners(jsonObject: JSONObject) {
        var type: TYPE
        var size: SIZE
        var lang: LANG
        var url: String

        init {
            url = jsonObject.getString("url")
            val language: String = jsonObject.getString("lang")
            val bannerType: String = jsonObject.getString("type")
            lang =
                if (language.equals("en", ignoreCase = true)) LANG.EN else if (language.equals("hi", ignoreCase = true)) LANG.HI else LANG.EN_IN //default
            type = if (bannerType.equals("gif", ignoreCase = true)) TYPE.GIF else TYPE.STATIC //default
            size = if (jsonObject.getString("size") == "small") SIZE.SMALL else if (jsonObject.getString("size") == "icon") SIZE.ICON else SIZE.LARGE //default
        }

        override fun toString(): String {
            return "{size:${size.name} type:${type.name} lang:${lang.name}}"
        }
    }
}
