package com.welrovan.smart.android.beta.dytheme.utils

/** A wallpaper the create screen can use: its title, its key, and the image (a file or URL) Glide shows. */
data class WallpaperResource(val title: String, val id: String?, val thumb: Any?)
