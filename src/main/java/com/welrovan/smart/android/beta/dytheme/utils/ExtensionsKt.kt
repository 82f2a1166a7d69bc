/*
 * Shared extension functions that turn server JSON into theme, wallpaper and icon-pack entities,
 * normalize timestamps and download URLs, remove downloaded files, check connectivity and run
 * Glide image loads. The JSON mappers call toTime and toCreatedTime, which rely on parseTimeToMs,
 * and use toList and toIntList to flatten arrays. The URL and delete helpers read storage URLs and
 * file locations from the repository singletons, so those must be usable before these helpers are
 * called. The Glide helpers keep FIT_XY while a placeholder or error drawable shows and change the
 * scale type once a real image arrives. A shift-cipher round trip closes the file.
 */
package com.welrovan.smart.android.beta.dytheme.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import android.widget.ImageView
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.welrovan.smart.android.beta.dytheme.R
import com.welrovan.smart.android.beta.dytheme.db.entity.DyIconPackEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyIconPackRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

/**
 * Formats epoch milliseconds as a UTC ISO-8601 string with millisecond precision; for example 1000
 * gives "1970-01-01T00:00:01.000Z". A new formatter is built on every call, so no SimpleDateFormat
 * instance is shared between threads.
 */
fun Long.convertMillisToISO8601(): String {

    // Zero returns the epoch string directly, which is the same text the formatter would produce
    // for Date(0) in UTC.
    if (this == 0L)
        return "1970-01-01T00:00:00.000Z"

    val sdf = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        Locale.US
    )

    // The pattern writes a literal Z instead of an offset, so the formatter must be in UTC; with
    // the device zone the hours would be shifted while still claiming Z.
    sdf.timeZone = TimeZone.getTimeZone("UTC")
    return sdf.format(Date(this))
}

/**
 * Uses integer division, so values are truncated, not rounded: 999 gives "999 +", 1_500 gives
 * "1k+", 2_750_000 gives "2M+". Negative values fall into the first branch.
 */
fun Int.toFormatPlus(): String = when {

    this < 1_000 -> "$this +"

    this < 1_000_000 -> "${this / 1_000}k" + "+"

    else -> "${this / 1_000_000}M" + "+"
}


/**
 * Prefers updatedAt over createdAt and uses the current time only when both keys are absent; a key
 * that is present but cannot be parsed yields 0 from parseTimeToMs, not the current time.
 */
fun JSONObject.toTime(): Long {

    return if (has("updatedAt")) {
        optString("updatedAt")
            .parseTimeToMs()

    } else if (has("createdAt")) {
        optString("createdAt")
            .parseTimeToMs()
    } else {
        System.currentTimeMillis()
    }
}


/**
 * Same rule as toTime, but it reads only createdAt.
 */
fun JSONObject.toCreatedTime(): Long {
    return if (has("createdAt")) {

        optString("createdAt")
            .parseTimeToMs()

    } else {
        System.currentTimeMillis()
    }
}


/**
 * Tries three stages in order: formats guarded by a full-string regex, then the same formats with
 * no guard, then Instant.parse on API 26 and above. Returns 0 for empty or unparseable input, so a
 * caller cannot tell a failure from the epoch itself.
 */
fun String.parseTimeToMs(): Long {

    if (isEmpty()) return 0

    // Each format is paired with a regex that must match the whole string before that format is
    // tried. The list runs from strictest to loosest, and the second regex accepts a fraction of
    // any length.
    val formats = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" to "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z$",
        "yyyy-MM-dd'T'HH:mm:ss.SSS" to "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d+$",
        "yyyy-MM-dd'T'HH:mm:ss" to "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}$"
    )

    val isoZOffsetPattern = "^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}[+-]\\d{2}:\\d{2}$"

    // An offset such as "+05:00" is replaced with Z, not applied, so
    // "2020-01-01T10:00:00.000+05:00" is read as 10:00 UTC.
    val sourceString = if (matches(Regex(isoZOffsetPattern))) {
        replace(Regex("[+-]\\d{2}:\\d{2}$"), "Z")
    } else {
        this
    }

    for ((formatString, regexPattern) in formats) {

        if (Pattern.matches(regexPattern, sourceString)) {

            val sdf = SimpleDateFormat(formatString, Locale.US)

            sdf.timeZone = TimeZone.getTimeZone("UTC")

            try {

                val parsedDate = sdf.parse(sourceString)

                val epochMillis = parsedDate?.time

                // SimpleDateFormat.parse is declared nullable, so the result is checked before it
                // is returned.
                if (epochMillis != null)
                    return epochMillis

            } catch (e: Exception) {

                val msg = "DateParser:Regx"

                Log.d(msg, "Using -> $formatString", e)
            }
        }
    }

    // The second pass has no regex guard. SimpleDateFormat.parse(String) only needs a parseable
    // beginning, so "2020-01-01T10:00:00+05:00" matches no regex but is read here by the third
    // format. Only ParseException is caught in this loop.
    for ((formatString, _) in formats) {
        try {

            val sdf = SimpleDateFormat(formatString, Locale.US)

            sdf.timeZone = TimeZone.getTimeZone("UTC")

            val parsedDate = sdf.parse(sourceString)

            val epochMillis = parsedDate?.time

            if (epochMillis != null)
                return epochMillis

        } catch (e: ParseException) {

            val msg = "DateParser:Regx"

            Log.d(msg, "Using -> $formatString", e)
        }
    }

    // The Instant fallback parses the original receiver, not sourceString, so any offset is still
    // present at this stage.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

        try {

            val instant = Instant.parse(this)

            val parsedDate = Date.from(instant)

            val epochMillis = parsedDate?.time

            if (epochMillis != null)
                return epochMillis

        } catch (e: Exception) {

            val msg = "DateParser:Instant"

            Log.d(msg, "Using Instant", e)
        }
    }

    return 0
}


fun String.toValidBaseFileUrl(): String {

    if (Build.VERSION.SDK_INT >= 25) {
        return this

    } else {
        val httpsWithPort = "https://([^:/]+)(:\\d+)"

        val regex = Regex(httpsWithPort)

        return replace(
            regex = regex,
            replacement = "http://$1"
        )
    }
}


/**
 * Any value starting with "http", including https, is returned as is. A relative path is appended
 * directly to the wallpaper storage URL with no separator added, so one of the two sides must
 * supply the slash.
 */
fun String.toWallpaperUrl(): String {

    return if (!startsWith("http")) {

        DyWallpaperRepository.getInstance().getStorageUrl() + this

    } else {
        this
    }
}

/**
 * Below API 25, replaces only the first "https" with "http" and keeps any port, unlike
 * toValidBaseFileUrl.
 */
fun String.toOptimalHttp(): String {

    if (Build.VERSION.SDK_INT >= 25) {
        return this

    } else {

        if (length > 0 && startsWith("https")){
            return replaceFirst("https", "http")
        }
    }
    return this
}


/**
 * Same rule as toWallpaperUrl, using the theme repository's storage URL.
 */
fun String.toThemeUrl(): String {

    return if (!startsWith("http")) {

        DyThemeRepository.getInstance().getStorageUrl() + this

    } else {
        this
    }
}


/**
 * Same rule as toWallpaperUrl, using the icon-pack repository's storage URL.
 */
fun String.toIconPackUrl(): String {

    return if (startsWith("http")) {

        this

    } else {

        DyIconPackRepository.getInstance().getStorageUrl() + this

    }
}


/**
 * Builds an in-memory theme entry for the app's own package with a bundled asset thumbnail. The
 * uuid is random, so it differs on every call, and createdAt is fixed at 0.
 */
fun Context.getSystemDefaultTheme(): DyThemeEntity {

    val id = UUID.randomUUID().toString()

    val packageName = packageName

    val name = getString(R.string.theme_name)

    val now = System.currentTimeMillis()

    return DyThemeEntity(
        id = 0,
        uuid = id,
        version = 1,
        name = name,
        packageName = packageName,
        creator = "",
        thumbnailPath = "file:///android_asset/default_cover1.webp",
        statusEnabled = 1,
        syncState = 0,
        icon = "",
        promo = "",
        filePath = "",
        rating = 4.8f,
        time = now,
        createdAt = 0L
    )
}


/**
 * The receiver becomes the entity id and statusEnabled is 0. A new random uuid and the current
 * time are assigned on every call.
 */
fun Int.toDisabledIconPack(): DyIconPackEntity {

    val id = UUID.randomUUID().toString()

    val now = System.currentTimeMillis()

    return DyIconPackEntity(
        id = this,
        uuid = id,
        version = 1,
        name = "",
        creator = "",
        thumbnailPath = "",
        statusEnabled = 0,
        filePath = "",
        time = now
    )
}


/**
 * Missing strings become "" through optString, missing ints become 0, version defaults to 1 and
 * rating defaults to 0.0 before being narrowed to Float. JSON booleans are stored as 1 or 0, and
 * synced is stored unchanged as syncState.
 */
fun JSONObject.toDyTheme(synced: Int): DyThemeEntity {

    val localities = arrayListOf<String>()

    val jLocalities = optJSONArray("localities")

    // Prefers the "localities" array. Without it, the single "locality" value is added even when
    // that key is absent, which adds "" so the list is never empty.
    if (null != jLocalities) {
        localities.addAll(jLocalities.toList())

    } else {

        val locality = optString("locality")

        localities.add(locality)
    }

    val theme = DyThemeEntity(
        uuid = optString("uuid"),
        name = optString("name"),
        version = optInt("version", 1),
        packageName = optString("packageName"),
        id = optInt("id"),
        creator = optString("creator"),
        likes = optInt("likes"),
        downloads = optInt("downloads"),
        views = optInt("views"),
        rating = optDouble("rating", 0.0).toFloat(),
        promo = optString("promo"),
        icon = optString("icon"),
        thumbnailPath = optString("thumbnailPath"),
        filePath = optString("filePath"),
        statusEnabled = if (optBoolean("status")) 1 else 0,
        time = toTime(),

        tags = optJSONArray("tags")?.toIntList() ?: listOf(),
        categories = optJSONArray("categories")?.toIntList() ?: listOf(),
        colors = optJSONArray("colors")?.toIntList() ?: listOf(),
        screenshotPaths = optJSONArray("screenshotPaths")?.toList() ?: listOf(),
        localities = localities,
        isPro = if (optBoolean("isPro")) 1 else 0,
        createdAt = toCreatedTime(),
        topItem = if (optBoolean("isTopItem")) 1 else 0,
        syncState = synced
    )
    return theme
}


/**
 * Uses the same mapping rules as toDyTheme, but without packageName, rating, promo, icon or
 * screenshot fields.
 */
fun JSONObject.toDyWallpaper(synced: Int): DyWallpaperEntity {

    val localities = arrayListOf<String>()

    val jLocalities = optJSONArray("localities")

    if (null != jLocalities) {
        localities.addAll(jLocalities.toList())

    } else {

        val locality = optString("locality")

        localities.add(locality)
    }

    val wallpaper = DyWallpaperEntity(
        uuid = optString("uuid"),
        name = optString("name"),
        version = optInt("version", 1),
        id = optInt("id"),
        creator = optString("creator"),
        likes = optInt("likes"),
        downloads = optInt("downloads"),
        views = optInt("views"),
        thumbnailPath = optString("thumbnailPath"),
        filePath = optString("filePath"),
        statusEnabled = if (optBoolean("status")) 1 else 0,
        time = toTime(),

        tags = optJSONArray("tags")?.toIntList() ?: listOf(),
        categories = optJSONArray("categories")?.toIntList() ?: listOf(),
        colors = optJSONArray("colors")?.toIntList() ?: listOf(),

        createdAt = toCreatedTime(),
        localities = localities,
        isPro = if (optBoolean("isPro")) 1 else 0,
        topItem = if (optBoolean("isTopItem")) 1 else 0,
        syncState = synced
    )
    return wallpaper
}


/**
 * Uses the same mapping rules as toDyTheme, but passes neither createdAt nor a sync state to the
 * entity.
 */
fun JSONObject.toIconPack(): DyIconPackEntity {

    val localities = arrayListOf<String>()

    val jLocalities = optJSONArray("localities")

    if (null != jLocalities) {
        localities.addAll(jLocalities.toList())

    } else {

        val locality = optString("locality")

        localities.add(locality)
    }

    val icPack = DyIconPackEntity(

        uuid = optString("uuid"),
        name = optString("name"),
        version = optInt("version", 1),

        id = optInt("id"),
        creator = optString("creator"),
        likes = optInt("likes"),
        downloads = optInt("downloads"),
        views = optInt("views"),
        thumbnailPath = optString("thumbnailPath"),
        filePath = optString("filePath"),
        statusEnabled = if (optBoolean("status")) 1 else 0,
        time = toTime(),

        tags = optJSONArray("tags")?.toIntList() ?: listOf(),
        categories = optJSONArray("categories")?.toIntList() ?: listOf(),
        colors = optJSONArray("colors")?.toIntList() ?: listOf(),
        screenshotPaths = optJSONArray("screenshotPaths")?.toList() ?: listOf(),

        localities = localities,
        isPro = if (optBoolean("isPro")) 1 else 0,
        topItem = if (optBoolean("isTopItem")) 1 else 0
    )
    return icPack
}




/**
 * Reads every element with optString and drops empty strings. The result is a read-only copy, and
 * an empty array yields an empty list.
 */
fun JSONArray.toList(): List<String> {

    if (length() > 0) {

        val arr = arrayListOf<String>()

        for (i in 0 until length()) {

            val item = optString(i)

            if (item.isNotEmpty()) {
                arr.add(item)
            }
        }
        return arr.toList()
    }
    return listOf()
}


/**
 * optInt yields 0 for entries that are not numeric, and 0 entries are dropped, so [3, 0, "x", 5]
 * becomes [3, 5].
 */
fun JSONArray.toIntList(): List<Int> {

    if (length() > 0) {

        val arr = arrayListOf<Int>()

        for (i in 0 until length()) {

            val item = optInt(i)

            if (item != 0) {
                arr.add(item)
            }
        }
        return arr.toList()
    }
    return listOf()
}


/**
 * Only on API 23 exactly, and only without READ_EXTERNAL_STORAGE, does it use the app-specific
 * external directory, which can be null. Otherwise it names a subfolder of obbDir, or of filesDir
 * when obbDir is null. The folder is not created here.
 */
fun Context.getAppDir(name: String): File? {

    return if (
        Build.VERSION.SDK_INT == Build.VERSION_CODES.M
        && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
    ) {
        getExternalFilesDir(name)
    } else {
        File(obbDir ?: filesDir, name)
    }
}


/**
 * Any exception, or a missing ConnectivityManager, results in false.
 */
fun Context.isNetworkAvailable(): Boolean {
    try {
        val connectivityManager = getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager?

        if (connectivityManager == null) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork != null) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                // Only the transport of the active network is checked, cellular, Wi-Fi or
                // Ethernet; whether that network actually reaches the internet is not tested.
                return networkCapabilities != null
                        && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            }
        } else {
            // Below API 23, returns true if any known network reports itself connected, not just
            // the active one.
            for (item in connectivityManager.allNetworks) {
                if (item != null) {
                    val network = connectivityManager.getNetworkInfo(item)
                    if (network != null && network.isConnected) {
                        return true
                    }
                }
            }
        }
        return false
    } catch (e: Exception) {
    }
    return false
}

/**
 * Deletes the theme download only when its path is a directory; a plain file at that path is left
 * in place.
 */
fun DyThemeEntity.deleteDownload(context: Context) {

    val downloadFile = DyThemeRepository.getInstance()
        .getDownloadFile(context, this)

    if (
        downloadFile.exists() && downloadFile.isDirectory
    ) {
        downloadFile.deleteRecursively()
    }
}


/**
 * The wallpaper download is a file, so its whole parent directory is removed, along with anything
 * else stored beside it.
 */
fun DyWallpaperEntity.deleteDownload(context: Context) {

    val downloadFile = DyWallpaperRepository.getInstance()
        .getDownloadFile(context, this)

    if (downloadFile.exists()) {
        val parent = downloadFile.parentFile

        if (null != parent
            && parent.exists() && parent.isDirectory
        ) {
            parent.deleteRecursively()
        }
    }
}


/**
 * Same rule as the theme version: the path is deleted only when it is an existing directory.
 */
fun DyIconPackEntity.deleteDownload(context: Context) {

    val downloadFile = DyIconPackRepository.getInstance()
        .getDownloadFile(context, this)

    if (
        downloadFile.exists() && downloadFile.isDirectory
    ) {
        downloadFile.deleteRecursively()
    }
}


/**
 * Fixed ScaleType FitXY While Showing Placeholder or Error State
 * */
fun <T> RequestBuilder<T>.loadScaleInto(
    imageView: ImageView,
    preScaleType: ImageView.ScaleType = imageView.scaleType
) {
    // preScaleType's default is evaluated at the call, before this line, so it holds the view's
    // original scale type. FIT_XY is set first so the placeholder fills the view.
    imageView.scaleType = ImageView.ScaleType.FIT_XY

    val listener = object : RequestListener<T> {

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<T>,
            isFirstResource: Boolean
        ): Boolean {
            // Returning false lets Glide show the error drawable, which stays FIT_XY because
            // nothing restores the scale type on failure.
            return false
        }

        override fun onResourceReady(
            resource: T & Any,
            model: Any,
            target: Target<T>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {

            // The previous scale type is restored only when a resource arrives; returning false
            // still lets Glide set the resource on the view.
            imageView.scaleType = preScaleType
            return false
        }
    }

    // The placeholder is chosen once per call from ThemeUtils.isDark, so a theme change during the
    // load is not reflected.
    val placeHolder = if (ThemeUtils.isDark) {
        com.welrovan.smart.android.beta.theme.R.drawable.placeholder_dark
    } else {
        com.welrovan.smart.android.beta.theme.R.drawable.placeholder_light
    }

    // The same drawable serves as both the placeholder and the error image.
    placeholder(placeHolder)
        .error(placeHolder)
        .listener(listener)
        .into(imageView)
}


/**
 * Fixed ScaleType FitXY While Showing Placeholder or Error State
 * */
fun <T> RequestBuilder<T>.loadScaleCropInto(imageView: ImageView) {

    // Works like loadScaleInto, except that a successful load always switches to CENTER_CROP,
    // whatever scale type the view had before.
    imageView.scaleType = ImageView.ScaleType.FIT_XY

    val listener = object : RequestListener<T> {

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<T>,
            isFirstResource: Boolean
        ): Boolean {
            return false
        }

        override fun onResourceReady(
            resource: T & Any,
            model: Any,
            target: Target<T>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {

            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            return false
        }
    }

    val placeHolder = if (ThemeUtils.isDark) {
        com.welrovan.smart.android.beta.theme.R.drawable.placeholder_dark
    } else {
        com.welrovan.smart.android.beta.theme.R.drawable.placeholder_light
    }

    placeholder(placeHolder)
        .error(placeHolder)
        .listener(listener)
        .into(imageView)
}






















/**
 * Prints a shift cipher round trip to the console.
 */
fun printHeaders() {
    // The sample consists only of lowercase letters, a case that byShift followed by
    // decryptByShift maps back exactly.
    val plainText = "jaibholeki"
    val shiftAmount = 12

    println("Plain Text: $plainText")
    println("Shift Amount: $shiftAmount")

    val cipherText = plainText.byShift(shiftAmount)
    println("Cipher Text: $cipherText")

    val decryptedText = decryptByShift(cipherText, shiftAmount)
    println("Decrypted Text: $decryptedText")

    if (plainText == decryptedText) {
        println("Encryption and decryption successful!")
    } else {
        println("Encryption and decryption failed!")
    }
}

/**
 * Encrypts a string by a given shift amount.
 *
 * @receiver The text to encrypt.
 * @param shift The number of positions to shift.
 * @return The encrypted text.
 */
fun String.byShift(shift: Int): String {
    val result = StringBuilder()
    for (c in this) {
        if (Character.isLetter(c)) {
            // Letters are counted from 'a'. With shift 12, 'a' (0) becomes 'm', and 'p' (15) gives
            // 27 % 26 = 1, which becomes 'b'.
            val base = 'a'.toInt()
            // Wrap into 0..25 so negative shifts stay inside the alphabet
            val encryptedChar = (((c.toInt() - base + shift) % 26 + 26) % 26 + base).toChar()
            result.append(encryptedChar)
        } else {
            // Keep non-letter characters unchanged
            result.append(c)
        }
    }
    return result.toString()
}

/**
 * Decrypts a string by a given shift amount.
 *
 * @param cipherText The text to decrypt.
 * @param shift The number of positions to shift back.
 * @return The decrypted text.
 */
fun decryptByShift(cipherText: String, shift: Int): String {
    // A negative shift reverses the mapping: 'b' (1) with -12 gives -11, and (-11 % 26 + 26) % 26
    // = 15, which becomes 'p'.
    return cipherText.byShift(-shift) // Just apply negative shift
}
