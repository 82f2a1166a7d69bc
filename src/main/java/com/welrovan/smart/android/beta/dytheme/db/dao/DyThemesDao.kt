/*
 * Room access to themes. Disabling a theme hides it from getThemes and search, but getTheme finds
 * enabled and disabled themes alike.
 */
package com.welrovan.smart.android.beta.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity

@Dao
interface DyThemesDao {
    /**
     * A theme with an existing id replaces the whole stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(theme: DyThemeEntity)

    @Query("UPDATE dyThemes SET statusEnabled = 0 WHERE id = :id")
    suspend fun updateDisable(id: Int)

    /**
     * Newest first by time.
     */
    @Query("SELECT * FROM dyThemes WHERE statusEnabled = 1 ORDER BY time DESC")
    suspend fun getThemes(): List<DyThemeEntity>

    /**
     * The key may be the id as text, the uuid or the package name. When several rows match, LIMIT
     * 1 returns only one of them.
     */
    @Query("SELECT * FROM dyThemes WHERE CAST(id AS TEXT) = :key OR uuid = :key OR packageName = :key LIMIT 1")
    suspend fun getTheme(key: String): DyThemeEntity?

    @Query("SELECT * FROM dyThemes WHERE statusEnabled = 1 AND name LIKE '%' || :query || '%'")
    suspend fun search(query: String): List<DyThemeEntity>

    /** Newest theme that came through the paged list (top items are stored unsynced). */
    @Query("SELECT MAX(time) FROM dyThemes WHERE syncState = 1")
    suspend fun getLatestTime(): Long?
}
