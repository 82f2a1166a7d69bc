/*
 * Room access to icon packs. A disabled pack leaves getAllIconPacks but can still be found with
 * getIconPack.
 */
package com.welrovan.smart.android.beta.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welrovan.smart.android.beta.dytheme.db.entity.DyIconPackEntity

@Dao
interface DyIconPacksDao {
    /**
     * A pack with an existing id replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertIconPacks(iconPacks: List<DyIconPackEntity>)

    @Query("UPDATE dyIconPacks SET statusEnabled = 0 WHERE id = :id")
    suspend fun updateDisable(id: Int)

    /**
     * For example, the key "12" matches id 12, and any other string is matched against uuid.
     */
    @Query("SELECT * FROM dyIconPacks WHERE CAST(id AS TEXT) = :key OR uuid = :key LIMIT 1")
    suspend fun getIconPack(key: String): DyIconPackEntity?

    @Query("SELECT * FROM dyIconPacks WHERE statusEnabled = 1")
    suspend fun getAllIconPacks(): List<DyIconPackEntity>
}
