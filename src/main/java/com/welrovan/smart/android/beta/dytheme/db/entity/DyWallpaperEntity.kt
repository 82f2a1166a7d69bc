package com.welrovan.smart.android.beta.dytheme.db.entity

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "dyWallpapers")
data class DyWallpaperEntity(
    @PrimaryKey val id: Int,
    val uuid: String,
    val version: Int = 1,
    val name: String,
    val creator: String = "",
    var likes: Int = 0,
    var downloads: Int = 0,
    var views: Int = 0,
    val thumbnailPath: String = "",
    val filePath: String = "",
    val statusEnabled: Int = 1,
    val time: Long = 0L,
    val tags: List<Int> = emptyList(),
    val categories: List<Int> = emptyList(),
    val colors: List<Int> = emptyList(),
    val createdAt: Long = 0L,
    val localities: List<String> = emptyList(),
    val isPro: Int = 0,
    val topItem: Int = 0,
    val syncState: Int = 0
) {
    @Ignore
    var isDownloaded = false

    @Ignore
    var isLiked = false

    var downloaded: Boolean
        get() = isDownloaded
        @JvmName("setDownloadedFlag") set(value) { isDownloaded = value }

    var liked: Boolean
        get() = isLiked
        @JvmName("setLikedFlag") set(value) { isLiked = value }

    val thumb: String get() = thumbnailPath

    val status: Int get() = statusEnabled
}
