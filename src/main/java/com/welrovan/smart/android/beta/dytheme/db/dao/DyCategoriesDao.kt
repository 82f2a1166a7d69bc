/*
 * Room access to the local category table. Rows of different item types are kept apart by the type
 * column. getLatestTimeCategory gives the newest stored time of a type, or null when that type has
 * no rows.
 */
package com.welrovan.smart.android.beta.dytheme.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity

/**
 * Room generates the implementation of this interface.
 */
@Dao
interface DyCategoriesDao {
    /** Replaces the row of the same server id and type. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(category: DyCategoryEntity)

    /**
     * A pair of id and type with no row changes nothing.
     */
    @Query("UPDATE dyCategories SET count = :count WHERE id = :id AND type = :type")
    suspend fun updateCategoryCount(id: Int, count: Int, type: TagType)

    /**
     * MAX over no rows gives null, hence the nullable return.
     */
    @Query("SELECT MAX(time) FROM dyCategories WHERE type = :type")
    suspend fun getLatestTimeCategory(type: TagType): Long?

    @Query("SELECT * FROM dyCategories WHERE id IN (:ids) AND type = :type")
    suspend fun getCategoriesList(ids: List<Int>, type: TagType): List<DyCategoryEntity>

    /**
     * Returns every category of the type, whatever its count.
     */
    @Query("SELECT * FROM dyCategories WHERE type = :type")
    suspend fun getCategories(type: TagType): List<DyCategoryEntity>

    @Query("SELECT count FROM dyCategories WHERE id = :id AND type = :type")
    suspend fun getCount(id: Int, type: TagType): Int
}
