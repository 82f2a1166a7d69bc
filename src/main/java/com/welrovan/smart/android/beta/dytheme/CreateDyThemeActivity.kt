/*
 * Lets the user pick a downloaded theme and optionally a wallpaper, then saves them as a new named
 * theme. onCreate applies the dark or light style, wires two mode tabs that swap the single
 * RecyclerView between the lazily built theme and wallpaper adapters, and starts loadItems, which
 * fills both adapters asynchronously. The adapters' click callbacks write the shared selectedTheme
 * and selectedWall fields, and choosing a theme always clears the wallpaper. Save takes a
 * screenshot of the home-screen view, asks for a name in a dialog, and passes the selection and
 * screenshot to ThemeCreator.create.
 */
package com.welrovan.smart.android.beta.dytheme

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.welrovan.smart.android.beta.dytheme.R
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.beta.dytheme.utils.ThemeCreator
import com.welrovan.smart.android.beta.dytheme.utils.UIHelper
import com.welrovan.smart.android.beta.dytheme.utils.WallpaperLoader
import com.welrovan.smart.android.beta.dytheme.utils.WallpaperResource
import com.welrovan.smart.android.beta.dytheme.utils.loadScaleCropInto
import com.welrovan.smart.android.beta.dytheme.utils.toThemeUrl
import com.welrovan.smart.android.beta.dytheme.widgets.HomeScreen
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CreateDyThemeActivity : LocalizationFragmentActivity() {

    /**
     * Stays null until a theme with a non-zero id is picked; picking the id 0 entry resets it to
     * null, and while it is null the save button does nothing.
     */
    private var selectedTheme: DyThemeEntity? = null
    internal val progressbar: View by lazy { findViewById(R.id.progressbar) }
    private val recycler: RecyclerView by lazy { findViewById(R.id.recyclerView) }
    private val modeTheme: TextView by lazy { findViewById(R.id.mode_theme) }
    private val modeWallpaper: TextView by lazy { findViewById(R.id.mode_wallpaper) }
    internal val homeScreen: HomeScreen by lazy { findViewById(R.id.home_screen) }
    /**
     * Starts as Theme to match the theme adapter attached first in onCreate; updateMode reads it
     * to decide which tab is highlighted.
     */
    private var mode: Mode = Mode.Theme

    override fun onCreate(savedInstanceState: Bundle?) {
        updateThemeMode(ThemeUtils.isDark)
        super.onCreate(savedInstanceState)
        // Called after super.onCreate but before setContentView, so the layout inflated next uses
        // the dark or light style chosen from ThemeUtils.isDark.
        setTheme(
            if (ThemeUtils.isDark) com.welrovan.smart.android.beta.theme.R.style.ThemeCenter_Dark
            else com.welrovan.smart.android.beta.theme.R.style.ThemeCenter_Light
        )
        setContentView(R.layout.activity_create_dytheme)
        UIHelper.init(applicationContext)
        findViewById<View>(R.id.btn_back).setOnClickListener { onBackPressed() }
        // Reading themeAdapter here builds it through its lazy delegate, so the theme list is the
        // one shown at start.
        recycler.adapter = themeAdapter
        modeTheme.setOnClickListener {
            mode = Mode.Theme
            updateMode()
            recycler.adapter = themeAdapter
        }
        modeWallpaper.setOnClickListener {
            mode = Mode.Wallpaper
            updateMode()
            recycler.adapter = wallpaperAdapter
        }
        progressbar.visibility = View.VISIBLE
        loadItems()
        // Paints the tabs for the starting mode; the tab click handlers call it again after each
        // change to mode.
        updateMode()
        findViewById<View>(R.id.btn_save).setOnClickListener {
            // Guards the dialog and createTheme, whose non-null assertion on selectedTheme relies
            // on this check.
            if (selectedTheme != null) showScreenshotDialog()
        }
    }

    /**
     * Converts 20 dp to whole pixels for the tab icons, for example 60 px at density 3.0. The
     * active tab gets a blue background with white text and icon, and the other tab gets white
     * with dark gray. Any mode other than Theme is drawn as Wallpaper.
     */
    private fun updateMode() {
        val size = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            20f,
            resources.displayMetrics
        ).toInt()
        when (mode) {
            Mode.Theme -> {
                modeTheme.setBackgroundColor(Color.BLUE)
                modeWallpaper.setBackgroundColor(Color.WHITE)
                modeTheme.setTextColor(Color.WHITE)
                modeWallpaper.setTextColor(Color.DKGRAY)

                modeTheme.setCompoundDrawablesWithIntrinsicBounds(
                    null, loadDrawable(
                        R.drawable.ic_dy_theme, size, Color.WHITE
                    ), null, null
                )
                modeWallpaper.setCompoundDrawablesWithIntrinsicBounds(
                    null, loadDrawable(
                        R.drawable.ic_dy_wallpaper, size, Color.DKGRAY
                    ), null, null
                )
            }

            else -> {
                modeTheme.setBackgroundColor(Color.WHITE)
                modeWallpaper.setBackgroundColor(Color.BLUE)
                modeTheme.setTextColor(Color.DKGRAY)
                modeWallpaper.setTextColor(Color.WHITE)

                modeTheme.setCompoundDrawablesWithIntrinsicBounds(
                    null, loadDrawable(
                        R.drawable.ic_dy_theme, size, Color.DKGRAY
                    ), null,
                    null
                )
                modeWallpaper.setCompoundDrawablesWithIntrinsicBounds(
                    null, loadDrawable(
                        R.drawable.ic_dy_wallpaper, size, Color.WHITE
                    ), null, null
                )
            }
        }
    }

    /**
     * Decodes the full resource bitmap, then scales it to a size by size square, so a non-square
     * source is stretched, and tints the result with the given color.
     */
    fun loadDrawable(@DrawableRes resId: Int, size: Int, @ColorInt color: Int): Drawable {
        val bitmap = BitmapFactory.decodeResource(resources, resId)
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, true)
        val drawable = BitmapDrawable(resources, scaledBitmap)
        drawable.setTint(color)
        return drawable
    }

    private fun loadItems() {
        // The wallpaper list is delivered through a listener that hands the items to
        // wallpaperAdapter; this runs independently of the theme load below.
        WallpaperLoader.loadDownloadsThemesInForeground(
            applicationContext,
            object : WallpaperLoader.WallpaperLoaderListener {
                override fun onLoaded(items: MutableList<WallpaperResource>) {
                    wallpaperAdapter.setItems(items)
                    wallpaperAdapter.update()
                }
            })
        // The theme list is read off the main thread, but the adapter update and hiding the
        // progress bar are posted back to Main. Only the theme load hides the spinner; the
        // wallpaper load does not touch it.
        lifecycleScope.launch(Dispatchers.IO) {
            val repository = DyThemeRepository.getInstance()
            val list = repository.loadDownloads(applicationContext)
            // A second launch on Main, because views and adapters may only be touched on the main
            // thread.
            lifecycleScope.launch(Dispatchers.Main) {
                // Hand the items over and refresh the list on the main thread once the downloads
                // are loaded
                themeAdapter.setItems(list)
                themeAdapter.notifyDataSetChanged()
                progressbar.visibility = View.GONE
            }
        }
    }

    /**
     * The screenshot is taken before the dialog opens, so it captures the home-screen view as it
     * is when save is pressed. Because setCancelable(false) is set, only the two buttons close the
     * dialog.
     */
    private fun showScreenshotDialog() {
        val bmp = homeScreen.getViewScreenshot()
        val context: Context = this
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_create_theme, null)

        val imageViewScreenshot =
            dialogView.findViewById<ImageView>(R.id.imageViewScreenshot)
        val editTextFilename = dialogView.findViewById<EditText>(R.id.editTextFilename)

        // Set screenshot image
        imageViewScreenshot.setImageBitmap(bmp)

        // Build dialog
        AlertDialog.Builder(context)
            .setView(dialogView)
            .setTitle("Save Screenshot")
            .setCancelable(false)
            .setPositiveButton(
                "Save"
            ) { dialog: DialogInterface?, which: Int ->
                // On positive button click
                val enteredFilename = editTextFilename.getText().toString().trim()
                // The name is trimmed first, so a blank or whitespace-only entry counts as empty
                // and no theme is created.
                if (enteredFilename.isNotEmpty()) {
                    // Create the theme under the user-entered name
                    createTheme(enteredFilename, bmp)
                } else {
                    editTextFilename.error = "Filename cannot be empty"
                }
            }
            .setNegativeButton("Cancel", null)
            .create()
            .show()
    }

    /**
     * Runs on lifecycleScope, which uses the main dispatcher, so the progress bar can be changed
     * directly. It is shown before ThemeCreator.create and hidden once that call returns.
     * selectedWall may be null, meaning no wallpaper was chosen.
     */
    private fun createTheme(themeName: String, screenshot: Bitmap) {
        lifecycleScope.launch {
            progressbar.visibility = View.VISIBLE
            ThemeCreator.create(
                applicationContext,
                selectedTheme!!,
                themeName,
                screenshot,
                selectedWall,
                mutableMapOf(),
                mutableMapOf()
            )
            progressbar.visibility = View.GONE
        }
    }

    /**
     * Null means no wallpaper is chosen. Picking a wallpaper sets it, and picking any theme resets
     * it.
     */
    private var selectedWall: WallpaperResource? = null
    /**
     * Null clicks are ignored. A valid click stores the wallpaper and refreshes every row so the
     * selection mark moves to the new item.
     */
    private val wallpaperAdapter: WallAdapter by lazy {
        WallAdapter(this) {
            if (it != null) {
                lifecycleScope.launch {
                    selectedWall = it
                    wallpaperAdapter.notifyDataSetChanged()
                }
            }
        }
    }
    /**
     * Every non-null click first clears selectedWall. The entry with id 0 deselects the theme, and
     * any other entry becomes selectedTheme; both paths refresh all rows.
     */
    internal val themeAdapter: ThemeAdapter by lazy {
        ThemeAdapter(this) {
            if (it != null) {
                selectedWall = null
                if (it.id == 0) {
                    selectedTheme = null
                    lifecycleScope.launch { themeAdapter.notifyDataSetChanged() }
                } else {
                    selectedTheme = it
                    lifecycleScope.launch { themeAdapter.notifyDataSetChanged() }
                }
            }
        }
    }

    /**
     * Chooses which adapter is attached and how updateMode paints the tabs.
     */
    enum class Mode { Wallpaper, Theme }

    companion object {

        /**
         * One holder type binds either a wallpaper row with onBindWallpaper or a theme row with
         * onBind, and both use the same title, cover and selection-mark views.
         */
        class WallpaperHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvName: TextView = itemView.findViewById(R.id.tv_title)
            private val imImage: ImageView = itemView.findViewById(R.id.im_cover)
            private val imApplied: View = itemView.findViewById(R.id.im_selected)
            private val options: RequestOptions = RequestOptions()
                .transform(CenterCrop())

            /**
             * The row is marked when selected equals the wallpaper's id; INVISIBLE keeps the
             * mark's space in the layout. A 0.4-scale thumbnail request shows while the full image
             * loads.
             */
            fun onBindWallpaper(model: WallpaperResource, selected: String?) {
                tvName.text = model.title
                imApplied.visibility = if (selected == model.id) View.VISIBLE else View.INVISIBLE
                Glide.with(itemView.context.applicationContext)
                    .load(model.thumb).thumbnail(
                        Glide.with(itemView.context).asDrawable()
                            .load(model.thumb).sizeMultiplier(0.4f)
                    ).apply(options).loadScaleCropInto(imImage)
            }

            fun onBind(model: DyThemeEntity, selected: String?) {
                tvName.text = model.name
                // Theme rows compare selected with packageName, not with id as wallpaper rows do.
                imApplied.visibility = if (selected == model.packageName) View.VISIBLE else View.INVISIBLE

                // For default theme (id == 0), show thumbnail as-is
                if (model.id == 0) {
                    Glide.with(itemView.context.applicationContext)
                        .asBitmap()
                        .load(model.thumb).thumbnail(
                            Glide.with(itemView.context).asBitmap()
                                .sizeMultiplier(0.4f)
                        ).apply(options).loadScaleCropInto(imImage)
                } else {
                    // For downloaded themes, try to load the downloaded cover
                    imImage.tag = model.packageName
                    // The downloaded cover is read on an IO thread, and the result is posted back
                    // to the main thread for Glide.
                    AppExecutors.executeOnIoThread {
                        val downloadedCover = DyLocalPrefRepository.getThemePreviewDlCover(
                            itemView.context.applicationContext,
                            model.packageName
                        )
                        AppExecutors.executeOnMainThread {
                            // This cast requires the item view to be inflated with an Activity
                            // context. The finishing and destroyed checks stop Glide.with from
                            // being called on a dead activity, which Glide rejects.
                            val activity = itemView.context as Activity
                            if (!activity.isFinishing &&
                                !activity.isDestroyed && imImage.tag == model.packageName
                            ) {
                                // Uses the downloaded cover when one was found, and otherwise the
                                // theme's thumb converted with toThemeUrl.
                                Glide.with(activity)
                                    .load(downloadedCover ?: model.thumb.toThemeUrl())
                                    .thumbnail(
                                        Glide.with(itemView.context)
                                            .asDrawable()
                                            .load(downloadedCover ?: model.thumb.toThemeUrl())
                                            .sizeMultiplier(0.4f)
                                    )
                                    .apply(options)
                                    .loadScaleCropInto(imImage)
                            }
                        }
                    }
                }
            }
        }
    }
}
