/*
 * Room entity for a theme that also serves as a DyStoreItem. Its list columns are stored through
 * Converters. The flags, the tag rows and the size text are not stored, so they return to their
 * defaults on every read.
 */
package com.welrovan.smart.android.beta.dytheme.db.entity

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * The table is keyed by the server id alone.
 */
@Entity(tableName = "dyThemes")
data class DyThemeEntity(
    @PrimaryKey override val id: Int,
    val uuid: String,
    val version: Int = 1,
    val name: String,
    val packageName: String,
    override val creator: String = "",
    val thumbnailPath: String = "",
    val statusEnabled: Int = 1,
    val syncState: Int = 0,
    val icon: String = "",
    val promo: String = "",
    val filePath: String = "",
    val rating: Float = 0f,
    val time: Long = 0L,
    val createdAt: Long = 0L,
    override var likes: Int = 0,
    override var downloads: Int = 0,
    var views: Int = 0,
    override val tags: List<Int> = emptyList(),
    override val categories: List<Int> = emptyList(),
    override val colors: List<Int> = emptyList(),
    val screenshotPaths: List<String> = emptyList(),
    val localities: List<String> = emptyList(),
    val isPro: Int = 0,
    val topItem: Int = 0
) : DyStoreItem {
    // Local state from DyLocalPrefRepository, set after every read.
    @Ignore
    override var isDownloaded = false

    /**
     * Not stored, so it is false after every read.
     */
    @Ignore
    override var isLiked = false

    /**
     * The resolved tag rows start empty after a read. The ids are in tags.
     */
    @Ignore
    var tagsList: List<DyTagsEntity> = emptyList()

    /** Download size text ("1.50 KB"), filled by whoever asked the repository for it. */
    @Ignore
    var downloadSize = ""

    /**
     * JvmName is needed because this setter and the one of isDownloaded would both compile to
     * setDownloaded.
     */
    var downloaded: Boolean
        get() = isDownloaded
        @JvmName("setDownloadedFlag") set(value) { isDownloaded = value }

    var liked: Boolean
        get() = isLiked
        @JvmName("setLikedFlag") set(value) { isLiked = value }

    /**
     * Alias of thumbnailPath.
     */
    val thumb: String get() = thumbnailPath

    /**
     * Serves DyStoreItem.status from statusEnabled.
     */
    override val status: Int get() = statusEnabled

    /**
     * Returns an empty string until downloadSize has been set.
     */
    fun getFileSizeFormatted(): String = downloadSize
}
