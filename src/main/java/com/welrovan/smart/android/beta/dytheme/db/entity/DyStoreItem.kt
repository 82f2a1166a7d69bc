/*
 * The shared shape of a store item. The counts and the two flags are var, so they can be changed
 * on the item in place.
 */
package com.welrovan.smart.android.beta.dytheme.db.entity

/** What DyStoreRepository reads and changes on a theme or a wallpaper. */
interface DyStoreItem {
    val id: Int
    val creator: String
    /**
     * Changed in place, so any holder of the same object sees the new count.
     */
    var likes: Int
    var downloads: Int
    val tags: List<Int>
    val categories: List<Int>
    val colors: List<Int>
    val status: Int
    var isDownloaded: Boolean
    var isLiked: Boolean
}
