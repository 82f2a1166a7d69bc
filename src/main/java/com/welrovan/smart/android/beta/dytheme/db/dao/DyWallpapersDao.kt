/*
 * Room access to wallpapers. Disabling a wallpaper hides it from getWallpapers and search, but
 * getWallpaper still finds it.
 */
package com.welrovan.smart.android.beta.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity

@Dao
interface DyWallpapersDao {
    /**
     * A wallpaper with an existing id replaces the whole stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(wallpaper: DyWallpaperEntity)

    @Query("UPDATE dyWallpapers SET statusEnabled = 0 WHERE id = :id")
    suspend fun updateDisable(id: Int)

    /**
     * Newest first by time.
     */
    @Query("SELECT * FROM dyWallpapers WHERE statusEnabled = 1 ORDER BY time DESC")
    suspend fun getWallpapers(): List<DyWallpaperEntity>

    /**
     * For example, the key "7" matches id 7, and any other string is matched against uuid.
     */
    @Query("SELECT * FROM dyWallpapers WHERE CAST(id AS TEXT) = :key OR uuid = :key LIMIT 1")
    suspend fun getWallpaper(key: String): DyWallpaperEntity?

    @Query("SELECT * FROM dyWallpapers WHERE statusEnabled = 1 AND name LIKE '%' || :query || '%'")
    suspend fun search(query: String): List<DyWallpaperEntity>

    /** Newest wallpaper that came through the paged list (top items are stored unsynced). */
    @Query("SELECT MAX(time) FROM dyWallpapers WHERE syncState = 1")
    suspend fun getLatestTime(): Long?
}
