/*
 * Builds a new theme entity from a base theme and writes its files on the IO dispatcher. The base
 * pack's folder is copied first. The cover, wallpaper, icons and extras are then written over it,
 * so a file with the same name replaces the base pack's copy. Last, the theme is marked downloaded
 * and upserted into the database, and the caller gets back the saved entity.
 */
package com.welrovan.smart.android.beta.dytheme.utils

import android.content.Context
import android.graphics.Bitmap
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyThemeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

/** Saves a new downloaded theme made from a base theme, a screenshot as its cover and an optional wallpaper. */
object ThemeCreator {
    /** [icons] maps an icon's drawable name to an image file that replaces it; [extras] are copied in as named files. */
    suspend fun create(
        context: Context,
        base: DyThemeEntity,
        name: String,
        screenshot: Bitmap,
        wallpaper: WallpaperResource?,
        icons: MutableMap<String, File>,
        extras: MutableMap<String, File>
    ): DyThemeEntity = withContext(Dispatchers.IO) {
        val repository = DyThemeRepository.getInstance()
        // Example: "My Theme!" becomes "my_theme_", since each run of other characters turns into
        // one underscore.
        val key = name.lowercase().replace(Regex("[^a-z0-9]+"), "_")
        // The id is negative, taken from the clock modulo Int.MAX_VALUE. The creator and the
        // counters are reset for the copy.
        val theme = base.copy(
            id = -(System.currentTimeMillis() % Int.MAX_VALUE).toInt(), uuid = UUID.randomUUID().toString(),
            name = name, packageName = "${base.packageName}.custom.$key", creator = "", likes = 0, downloads = 0, views = 0
        )
        val dir = repository.getDownloadFile(context, theme)
        DyLocalPrefRepository.packFolder(context, "dy_theme", base.packageName).copyRecursively(dir, overwrite = true)
        // PNG ignores the quality value. The wallpaper is copied only when its thumb is a File, so
        // a URL thumb adds nothing.
        File(dir, "cover.png").outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        (wallpaper?.thumb as? File)?.copyTo(File(dir, "wallpaper.png"), overwrite = true)
        icons.forEach { (drawable, file) -> file.copyTo(File(dir, "icons/$drawable.png"), overwrite = true) }
        extras.forEach { (fileName, file) -> file.copyTo(File(dir, fileName), overwrite = true) }
        theme.isDownloaded = true
        ApiService.getDatabase(context).dyThemesDao().upsert(theme)
        theme
    }
}
