/*
 * A wallpaper row of the Room table dyWallpapers, seen by the store code through DyStoreItem. The
 * server's fields are stored as columns. The download and like flags are @Ignore'd, so Room never
 * saves them: each loaded row starts with both false until a repository fills them from the
 * device.
 */
package com.welrovan.smart.android.beta.dytheme.db.entity

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "dyWallpapers")
data class DyWallpaperEntity(
    @PrimaryKey override val id: Int,
    val uuid: String,
    val version: Int = 1,
    val name: String,
    override val creator: String = "",
    override var likes: Int = 0,
    override var downloads: Int = 0,
    var views: Int = 0,
    val thumbnailPath: String = "",
    val filePath: String = "",
    val statusEnabled: Int = 1,
    val time: Long = 0L,
    override val tags: List<Int> = emptyList(),
    override val categories: List<Int> = emptyList(),
    override val colors: List<Int> = emptyList(),
    val createdAt: Long = 0L,
    val localities: List<String> = emptyList(),
    val isPro: Int = 0,
    val topItem: Int = 0,
    val syncState: Int = 0
) : DyStoreItem {
    @Ignore
    override var isDownloaded = false

    @Ignore
    override var isLiked = false

    /**
     * Kotlin aliases of the two flags. The setter is renamed on the JVM because the isDownloaded
     * property's setter already compiles to setDownloaded, and two setters with that name would
     * clash.
     */
    var downloaded: Boolean
        get() = isDownloaded
        @JvmName("setDownloadedFlag") set(value) { isDownloaded = value }

    var liked: Boolean
        get() = isLiked
        @JvmName("setLikedFlag") set(value) { isLiked = value }

    val thumb: String get() = thumbnailPath

    /**
     * Store lists keep a remote item only while this is 1.
     */
    override val status: Int get() = statusEnabled
}
