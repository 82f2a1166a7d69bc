/*
 * Room access to the local tag table, kept apart by type. getTopTags returns at most ten tags and
 * skips those with a zero count.
 */
package com.welrovan.smart.android.beta.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity

/**
 * Room generates the implementation of this interface.
 */
@Dao
interface DyTagsDao {
    /** Replaces the row of the same server id and type. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(tag: DyTagsEntity)

    /**
     * Only the count column changes; a missing row is not created.
     */
    @Query("UPDATE dyTags SET count = :count WHERE id = :id AND type = :type")
    suspend fun updateCount(id: Int, count: Int, type: TagType)

    /**
     * Gives null when no tag of this type is stored.
     */
    @Query("SELECT MAX(time) FROM dyTags WHERE type = :type")
    suspend fun getLatestTimeTags(type: TagType): Long?

    @Query("SELECT * FROM dyTags WHERE id IN (:ids) AND type = :type")
    suspend fun getTagsList(ids: List<Int>, type: TagType): List<DyTagsEntity>

    /** The most used tags first. */
    @Query("SELECT * FROM dyTags WHERE type = :type AND count > 0 ORDER BY count DESC LIMIT 10")
    suspend fun getTopTags(type: TagType): List<DyTagsEntity>

    /**
     * Unlike getTopTags, this also includes tags with a zero count.
     */
    @Query("SELECT * FROM dyTags WHERE type = :type")
    suspend fun getTags(type: TagType): List<DyTagsEntity>
}
