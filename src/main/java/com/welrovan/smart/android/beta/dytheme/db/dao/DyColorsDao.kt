/*
 * Room access to the local colour table, kept apart by type. getTopColors returns at most ten
 * colours and skips those with a zero count.
 */
package com.welrovan.smart.android.beta.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity

/**
 * Room generates the implementation of this interface.
 */
@Dao
interface DyColorsDao {
    /** Replaces the row of the same server id and type. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(color: DyColorsEntity)

    /**
     * Only the count column changes; a missing row is not created.
     */
    @Query("UPDATE dyColors SET count = :count WHERE id = :id AND type = :type")
    suspend fun updateCount(id: Int, count: Int, type: TagType)

    /**
     * Gives null when no colour of this type is stored.
     */
    @Query("SELECT MAX(time) FROM dyColors WHERE type = :type")
    suspend fun getLatestTimeColors(type: TagType): Long?

    @Query("SELECT * FROM dyColors WHERE id IN (:ids) AND type = :type")
    suspend fun getColorsList(ids: List<Int>, type: TagType): List<DyColorsEntity>

    /** The most used colours first. */
    @Query("SELECT * FROM dyColors WHERE type = :type AND count > 0 ORDER BY count DESC LIMIT 10")
    suspend fun getTopColors(type: TagType): List<DyColorsEntity>

    /**
     * Unlike getTopColors, this also includes colours with a zero count.
     */
    @Query("SELECT * FROM dyColors WHERE type = :type")
    suspend fun getColors(type: TagType): List<DyColorsEntity>
}
