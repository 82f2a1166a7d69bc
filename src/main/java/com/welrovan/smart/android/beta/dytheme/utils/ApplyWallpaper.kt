/*
 * setWallpaper copies the downloaded image into WallpaperManager on an I/O thread, records the
 * wallpaper's uuid together with the system wallpaper id, and reports back on the main thread.
 * isCurrentWallpaper compares both saved values, so a wallpaper set outside this object changes
 * the system id and ends the match.
 */
package com.welrovan.smart.android.beta.dytheme.utils

import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.os.Build
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.beta.theme.api.AppExecutors

/** Sets a downloaded wallpaper as the system wallpaper and remembers which one it is. */
object ApplyWallpaper {
    private const val PREFS = "dy_applied_wallpaper"

    fun setWallpaper(activity: Activity, wallpaper: DyWallpaperEntity, callback: (Boolean) -> Unit) {
        val context = activity.applicationContext
        // The file is used as stored. If it is missing, inputStream throws and the callback gets
        // false.
        val file = DyWallpaperRepository.getInstance().getDownloadFile(context, wallpaper)
        AppExecutors.executeOnIoThread {
            val applied = try {
                val manager = WallpaperManager.getInstance(context)
                file.inputStream().use { manager.setStream(it) }
                // Systems older than API 24 have no wallpaper id, so 0 is saved, and a caller on
                // those versions matches only by passing 0.
                val id = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM) else 0
                // Written only after setStream succeeded, so a failed apply keeps the previous
                // record.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("uuid", wallpaper.uuid).putInt("id", id).apply()
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            AppExecutors.executeOnMainThread { callback(applied) }
        }
    }

    /** True when this wallpaper was the last one applied here and the system still shows that one. */
    fun isCurrentWallpaper(context: Context, uuid: String, wallId: Int): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With nothing saved, the stored uuid is null and never equals the given uuid.
        return prefs.getString("uuid", null) == uuid && prefs.getInt("id", -1) == wallId
    }
}
