/*
 * The type column of the category, colour and tag tables holds one of these values.
 */
package com.welrovan.smart.android.beta.dytheme.db

/** Names are part of pref keys (lastTagUpdate_Theme, storage_url_IconPack, ...). */
enum class TagType {
    Theme, Wallpaper, IconPack
}
