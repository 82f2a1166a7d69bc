/*
 * Keeps state for this device in two places. Boolean flags live in private SharedPreferences
 * files, one file per kind, keyed by tag type name and id. Downloads are known only from the files
 * present under the app's theme, wallpaper and icon directories. The download checks read the disk
 * on every call rather than a stored flag, so deleting the files makes an item count as not
 * downloaded again. The object also splits the applied icon-pack string from AppSettings into a
 * kind and a key, and finds the folder that holds a pack's appfilter.xml.
 */
package com.welrovan.smart.android.beta.dytheme.repository

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.settings.AppSettings
import com.welrovan.smart.android.beta.dytheme.utils.getAppDir
import java.io.File

/**
 * This device's state of store items: liked, viewed, wish-listed and unlocked (pro) ids per type, the downloaded files
 * (themes by package name, wallpapers and icon packs by uuid) and the version of each downloaded theme.
 */
object DyLocalPrefRepository {
    /**
     * Preference file that maps a theme's package name to the version that was downloaded.
     */
    private const val THEMES = "dyTheme"

    /**
     * Example: TagType.Wallpaper with id 42 gives the key "Wallpaper_42", so the same id under
     * another type is a separate flag.
     */
    private fun key(type: TagType, id: Int) = "${type.name}_$id"

    /**
     * A key that was never written reads as false.
     */
    private fun flag(context: Context, file: String, type: TagType, id: Int) =
        context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key(type, id), false)

    private fun setFlag(context: Context, file: String, type: TagType, id: Int, value: Boolean) =
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key(type, id), value).apply()

    fun isLiked(context: Context, type: TagType, id: Int): Boolean = flag(context, "DyLiked", type, id)

    fun toggleLiked(context: Context, type: TagType, id: Int, liked: Boolean) = setFlag(context, "DyLiked", type, id, liked)

    /**
     * Only ever writes true; this object never clears a viewed mark.
     */
    fun toggleViewed(context: Context, type: TagType, id: Int) = setFlag(context, "DyViewed", type, id, true)

    fun isUnlocked(context: Context, type: TagType, id: Int): Boolean = flag(context, "DyUnlocked", type, id)

    fun unlock(context: Context, type: TagType, id: Int) = setFlag(context, "DyUnlocked", type, id, true)

    fun isInWishList(context: Context, type: TagType, id: Int): Boolean = flag(context, "dyWishlist", type, id)

    internal fun themeDir(context: Context, packageName: String) =
        File(context.getAppDir(DyRepository.THEME_PATH), packageName)

    /**
     * Example: uuid "abc" maps to abc/abc.png under the wallpaper directory, so each wallpaper
     * sits in its own folder.
     */
    internal fun wallpaperFile(context: Context, uuid: String) =
        File(File(context.getAppDir(DyRepository.WALLPAPER_PATH), uuid), "$uuid.png")

    /**
     * An empty package name would resolve to the theme root itself, so it is refused before the
     * directory check.
     */
    fun isDownloadedTheme(context: Context, packageName: String): Boolean =
        packageName.isNotEmpty() && themeDir(context, packageName).isDirectory

    fun isDownloadedThemeMain(context: Context, packageName: String): Boolean = isDownloadedTheme(context, packageName)

    fun isDownloadedWallpaper(context: Context, uuid: String): Boolean = getDownloadedWallpaperFileIO(context, uuid) != null

    /**
     * Empty uuids are refused the same way. A uuid folder without its png counts as not
     * downloaded.
     */
    fun getDownloadedWallpaperFileIO(context: Context, uuid: String): File? =
        wallpaperFile(context, uuid).takeIf { uuid.isNotEmpty() && it.isFile }

    fun isDownloadedIconPack(context: Context, uuid: String): Boolean =
        uuid.isNotEmpty() && File(context.getAppDir(DyRepository.ICON_PATH), uuid).isDirectory

    /**
     * apply writes to disk in the background, but loadThemeVersion in the same process sees the
     * new value at once.
     */
    internal fun saveThemeVersion(context: Context, packageName: String, version: Int) =
        context.getSharedPreferences(THEMES, Context.MODE_PRIVATE).edit().putInt(packageName, version).apply()

    fun loadThemeVersion(context: Context, packageName: String, default: Int): Int =
        context.getSharedPreferences(THEMES, Context.MODE_PRIVATE).getInt(packageName, default)

    /** The wallpaper inside a downloaded theme, shown as its cover. */
    fun getThemePreviewDlCover(context: Context, packageName: String): File? =
        if (isDownloadedTheme(context, packageName)) themeDir(context, packageName).walk().firstOrNull { it.name == "wallpaper.png" } else null

    /**
     * Kind of the applied pack as the apply stores it in the settings (CustomIconUtils.setCurrentPack): "dy_theme" for
     * a downloaded theme ("~" + package), "dy_iconpack" for a downloaded icon pack ("_" + uuid), else "package".
     */
    fun getIconPackType(context: Context): String? = AppSettings.get(context).iconPack?.let {
        // Example: "~com.x.theme" gives dy_theme, "_abc" gives dy_iconpack and "com.x.icons" gives
        // package. An empty string also gives package, and no pack set gives null.
        when (it.firstOrNull()) {
            '~' -> "dy_theme"
            '_' -> "dy_iconpack"
            else -> "package"
        }
    }

    /** The applied pack's package, or uuid for an icon pack. */
    fun getIconPack(context: Context): String? =
        AppSettings.get(context).iconPack?.let { if (getIconPackType(context) == "package") it else it.substring(1) }

    /** The folder with a downloaded theme's or icon pack's appfilter.xml, icons/ and wallpaper.png (maybe one level down, as extracted). */
    @JvmStatic
    fun packFolder(context: Context, type: String, key: String): File {
        // Any type other than dy_theme is treated as an icon pack uuid.
        val root = if (type == "dy_theme") themeDir(context, key) else File(context.getAppDir(DyRepository.ICON_PATH), key)
        // walk goes top-down and depth-first, so the root is checked first, then its children and
        // grandchildren. When no appfilter.xml turns up within two levels, the root is returned
        // anyway.
        return root.walk().maxDepth(2).firstOrNull { File(it, "appfilter.xml").isFile } ?: root
    }
}
