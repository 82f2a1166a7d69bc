/*
 * Decides what happens after a referral-driven download. With the apply campaign the item is
 * applied; otherwise its detail screen opens with the given content id and source.
 */
package com.welrovan.smart.android.beta.dytheme

import androidx.fragment.app.FragmentActivity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.utils.ApplyWallpaper
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils

/** After a referrer's theme download: "apply" applies it once downloaded, otherwise its details open. */
fun downloadThemeReferrer(
    done: Boolean, campaign: String, activity: FragmentActivity, theme: DyThemeEntity, content: String, source: String
) {
    // A theme is applied only when the download finished and the campaign is apply; a failed
    // download opens the details instead.
    if (done && campaign == "apply") ThemeUtils.applyDIYTheme(activity, theme.packageName)
    else DyThemeDetailActivity.start(activity, content, source)
}

/** After a referrer's wallpaper download: "apply" sets it, otherwise its details open. */
fun downloadWallpaperReferrer(
    campaign: String, activity: FragmentActivity, wallpaper: DyWallpaperEntity, content: String, source: String
) {
    // The wallpaper is set for the apply campaign with an empty callback, so nothing runs after
    // it.
    if (campaign == "apply") ApplyWallpaper.setWallpaper(activity, wallpaper) {}
    else DyWallpaperDetailActivity.start(activity, content, source)
}
