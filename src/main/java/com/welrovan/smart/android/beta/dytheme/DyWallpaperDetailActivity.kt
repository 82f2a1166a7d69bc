/*
 * Shows one store wallpaper and lets the user download it, apply it, like it or report it.
 * onCreate loads the entity through DyWallpaperRepository, keeps it in wallpaper and fills the
 * views with bind. The click handlers all read wallpaper, so they do nothing until the load ends.
 * bind is the only place the views are filled, and it runs again after a like and after each
 * download.
 */
package com.welrovan.smart.android.beta.dytheme

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.bumptech.glide.Glide
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.beta.dytheme.utils.ApplyWallpaper
import com.welrovan.smart.android.beta.dytheme.utils.toFormatPlus
import com.welrovan.smart.android.beta.dytheme.utils.toWallpaperUrl
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils
import kotlinx.coroutines.launch

/** A wallpaper's details: preview, counts, download then apply, like and report. */
class DyWallpaperDetailActivity : LocalizationFragmentActivity() {
    companion object {
        private const val EXTRA_KEY = "key"
        private const val EXTRA_SOURCE = "source"

        fun start(activity: Activity, key: String, source: String) {
            // The caller gets RESULT_OK under this request code once the wallpaper has been
            // downloaded or applied.
            activity.startActivityForResult(
                Intent(activity, DyWallpaperDetailActivity::class.java).putExtra(EXTRA_KEY, key).putExtra(EXTRA_SOURCE, source), 11
            )
        }
    }

    private var wallpaper: DyWallpaperEntity? = null
    private val button by lazy { findViewById<Button>(R.id.item_btn) }
    private val progress by lazy { findViewById<ProgressBar>(R.id.item_download_progress) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is chosen before super.onCreate and setContentView, so the inflated views use
        // the dark or light style.
        updateThemeMode(ThemeUtils.isDark)
        setTheme(
            if (ThemeUtils.isDark) com.welrovan.smart.android.beta.theme.R.style.ThemeCenter_Dark
            else com.welrovan.smart.android.beta.theme.R.style.ThemeCenter_Light
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dy_wallpaper_detail)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        // Without a key there is nothing to load, so the screen closes before any request is made.
        val key = intent.getStringExtra(EXTRA_KEY) ?: return finish()
        lifecycleScope.launch {
            // An unknown item also closes the screen. A missing source is passed on as an empty
            // string.
            val item = DyWallpaperRepository.getInstance()
                .getItem(applicationContext, key, intent.getStringExtra(EXTRA_SOURCE) ?: "") ?: return@launch finish()
            wallpaper = item
            bind(item)
        }
        button.setOnClickListener { wallpaper?.let { onButton(it) } }
        findViewById<View>(R.id.btn_like).setOnClickListener {
            wallpaper?.let { item ->
                lifecycleScope.launch {
                    // Only an exact true rebinds the screen; null or false leaves it as it is.
                    if (DyWallpaperRepository.getInstance().likeItem(applicationContext, item) == true) bind(item)
                }
            }
        }
        // The report is sent with type "wallpaper", which ReportDialog maps to TagType.Wallpaper.
        findViewById<View>(R.id.btn_report).setOnClickListener { wallpaper?.let { ReportDialog.show(this, "wallpaper", it.id) } }
    }

    private fun bind(item: DyWallpaperEntity) {
        findViewById<TextView>(R.id.tv_theme_name).text = item.name
        findViewById<TextView>(R.id.item_theme_downloads).text = item.downloads.toFormatPlus()
        findViewById<TextView>(R.id.item_theme_likes).text = item.likes.toFormatPlus()
        findViewById<TextView>(R.id.item_theme_views).text = item.views.toFormatPlus()
        Glide.with(this).load(item.thumb.toWallpaperUrl()).into(findViewById<ImageView>(R.id.promo))
        // The label follows isDownloaded, the same flag onButton uses to choose between applying
        // and downloading.
        button.setText(
            if (item.isDownloaded) com.welrovan.smart.android.beta.snakegame.R.string.btn_apply_theme
            else com.welrovan.smart.android.beta.snakegame.R.string.btn_download_now
        )
    }

    private fun onButton(item: DyWallpaperEntity) {
        if (item.isDownloaded) {
            // RESULT_OK is set only when the apply callback reports success.
            ApplyWallpaper.setWallpaper(this, item) { applied -> if (applied) setResult(RESULT_OK) }
            return
        }
        // The button stays disabled until the download callback runs, so a second download cannot
        // start meanwhile.
        button.isEnabled = false
        progress.visibility = View.VISIBLE
        DyWallpaperRepository.getInstance().download(applicationContext, item, false, { progress.progress = it }) { done, _ ->
            if (isFinishing || isDestroyed) return@download
            progress.visibility = View.INVISIBLE
            button.isEnabled = true
            if (done) {
                // The flag is set on the in-memory item, so the bind below switches the button to
                // apply.
                item.isDownloaded = true
                setResult(RESULT_OK)
            }
            // bind also runs on failure, which restores the download label.
            bind(item)
        }
    }
}
