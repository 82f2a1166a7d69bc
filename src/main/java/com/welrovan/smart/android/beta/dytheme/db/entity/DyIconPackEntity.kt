/*
 * Room entity for an icon pack. Its list columns are stored through Converters. The fields marked
 * @Ignore are not stored, so every read starts them at their defaults until code sets them.
 */
package com.welrovan.smart.android.beta.dytheme.db.entity

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * The table is keyed by the server id alone.
 */
@Entity(tableName = "dyIconPacks")
data class DyIconPackEntity(
    @PrimaryKey val id: Int,
    val uuid: String,
    val version: Int = 1,
    val name: String,
    val creator: String = "",
    val thumbnailPath: String = "",
    val statusEnabled: Int = 1,
    val filePath: String = "",
    val time: Long = 0L,
    var likes: Int = 0,
    var downloads: Int = 0,
    var views: Int = 0,
    val tags: List<Int> = emptyList(),
    val categories: List<Int> = emptyList(),
    val colors: List<Int> = emptyList(),
    val screenshotPaths: List<String> = emptyList(),
    val localities: List<String> = emptyList(),
    val isPro: Int = 0,
    val topItem: Int = 0
) {
    /**
     * Not stored, so it is false after every read.
     */
    @Ignore
    var isDownloaded = false

    @Ignore
    var isLiked = false

    @Ignore
    var isViewed = false

    /**
     * The resolved category rows start empty after a read. The ids are in categories.
     */
    @Ignore
    var categoriesList: List<DyCategoryEntity> = emptyList()

    @Ignore
    var colorsList: List<DyColorsEntity> = emptyList()

    @Ignore
    var tagsList: List<DyTagsEntity> = emptyList()

    /**
     * JvmName is needed because this setter and the one of isDownloaded would both compile to
     * setDownloaded.
     */
    var downloaded: Boolean
        get() = isDownloaded
        @JvmName("setDownloadedFlag") set(value) { isDownloaded = value }

    /**
     * Renamed for the same reason, since isLiked also produces setLiked.
     */
    var liked: Boolean
        get() = isLiked
        @JvmName("setLikedFlag") set(value) { isLiked = value }

    /**
     * Alias of thumbnailPath.
     */
    val thumb: String get() = thumbnailPath

    /**
     * Alias of statusEnabled; 1 means enabled in the DAO queries.
     */
    val status: Int get() = statusEnabled
}
