/*
 * Stacks a full-size wallpaper image and a dock of launcher icons at the bottom. Sizes come from
 * UIHelper.dp, so UIHelper.init must run before this view is built, or density 1 is used.
 * setWallpaper swaps the image, and getViewScreenshot renders the whole view, dock included, into
 * a bitmap.
 */
package com.welrovan.smart.android.beta.dytheme.widgets

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.welrovan.smart.android.beta.dytheme.utils.UIHelper

/** The create screen's live preview: the chosen wallpaper behind a dock of the installed apps' icons. */
class HomeScreen @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val wallpaper = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        addView(wallpaper, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val dock = LinearLayout(context).apply { gravity = Gravity.CENTER }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Takes the first four launcher activities in the order the package manager returns them.
        // With fewer apps the dock is shorter.
        for (info in context.packageManager.queryIntentActivities(launcher, 0).take(4)) {
            dock.addView(ImageView(context).apply { setImageDrawable(info.loadIcon(context.packageManager)) },
                LinearLayout.LayoutParams(UIHelper.dp(48), UIHelper.dp(48)).apply { setMargins(UIHelper.dp(8), 0, UIHelper.dp(8), 0) })
        }
        // The dock sits 24 dp above the bottom, with 48 dp icons spaced 8 dp on each side.
        addView(dock, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply { bottomMargin = UIHelper.dp(24) })
    }

    /** Shows the given image (file, URL or null for the current look) as the preview's wallpaper. */
    fun setWallpaper(model: Any?) {
        if (model == null) wallpaper.setImageDrawable(null) else Glide.with(wallpaper).load(model).into(wallpaper)
    }

    fun getViewScreenshot(): Bitmap {
        // Each side is at least 1 pixel, since createBitmap rejects zero sizes, which a view has
        // before its first layout.
        val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }
}
