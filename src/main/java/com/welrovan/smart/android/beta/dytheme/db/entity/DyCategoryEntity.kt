package com.welrovan.smart.android.beta.dytheme.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.welrovan.smart.android.beta.dytheme.db.TagType

/** One row per server id and type; [key] is the local row id. */
@Entity(tableName = "dyCategories", indices = [Index(value = ["id", "type"], unique = true)])
data class DyCategoryEntity(
    @PrimaryKey(autoGenerate = true) val key: Int = 0,
    val id: Int,
    val name: String,
    val imagePath: String = "",
    val time: Long,
    val createdTime: Long = 0L,
    val type: TagType,
    val count: Int
)
