/*
 * Hosts a three-page pager of theme, wallpaper and download fragments linked to a bottom bar,
 * shown only after the view model's init succeeds. onCreate restores the dark-mode preference,
 * applies the matching style and covers the screen with a progress view. onUpdateScreenType fixes
 * the orientation and calls load, which either builds the pager adapter or shows an error dialog.
 * A later onLoaded call plays a circular reveal once, then contentLoaded hides the progress view
 * and fires the subclass hook. Two atomic flags and a static hasInitializedBefore keep these steps
 * from repeating, and the companion's handleReferrer routes a campaign and term pair to apply,
 * download or detail actions.
 */
package com.welrovan.smart.android.beta.dytheme

import android.animation.Animator
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.welrovan.smart.android.beta.common.Crash
import com.welrovan.smart.android.beta.common.dip2px
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.common.isTablet
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.fragment.DyThemeFragment
import com.welrovan.smart.android.beta.dytheme.fragment.DyWallpaperFragment
import com.welrovan.smart.android.beta.dytheme.fragment.IFragmentCallback
import com.welrovan.smart.android.beta.dytheme.fragmentx.DyDownloadFragment
import com.welrovan.smart.android.beta.dytheme.repository.DyIconPackRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.beta.dytheme.utils.ApplyWallpaper
import com.welrovan.smart.android.beta.dytheme.vm.DynamicVM
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils
import com.welrovan.smart.androidx.themepack.CustomIconUtils
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.launch
import me.ibrahimsn.lib.OnItemSelectedListener
import me.ibrahimsn.lib.SmoothBottomBar

@Suppress("ConvertToStringTemplate")
open class DynamicThemesActivity : LocalizationFragmentActivity() {

    /**
     * These lazy view lookups resolve on first access, so nothing may touch them before
     * setContentView in onCreate.
     */
    private val mViewPager by lazy { findViewById<ViewPager>(R.id.view_pager) }
    private val smoothBottomBar by lazy { findViewById<SmoothBottomBar>(R.id.bottomBar) }
    private val progressBar by lazy { findViewById<View>(R.id.progress_dy) }

    /**
     * ViewModelProvider(this) scopes the view model to this activity, so it outlives the
     * recreate() triggered by switchTheme or a configuration change.
     */
    private val viewModel: DynamicVM by lazy { ViewModelProvider(this).get(DynamicVM::class.java) }

    /**
     * Becomes true when onLoaded passes its guard and drops back to false whenever the progress
     * view is shown again, so the next onLoaded plays the reveal anew; reload reads it to choose
     * between refreshing the current page and a full load.
     */
    private val isViewVisible = AtomicBoolean(false)
    /**
     * Set by the first setupAdapter and never cleared here, so repeated successful loads do not
     * attach a second adapter or duplicate the pager and bar listeners.
     */
    private val isAdapterSet = AtomicBoolean(false)

    /**
     * False only when the intent has both extras and a data URI; a null intent, missing extras or
     * missing data all give true.
     */
    protected fun canLoadOpenAd(): Boolean {
        return intent?.extras == null || intent.data == null
    }

    /**
     * Foldables and tablets may rotate freely, while other devices are locked to portrait. Each
     * screen-type update then calls load, and the isAdapterSet guard keeps repeated successes from
     * rebuilding the pager.
     */
    override fun onUpdateScreenType(column: Int, foldable: Boolean) {
        super.onUpdateScreenType(column, foldable)
        requestedOrientation =
            if (foldable || isTablet(this)) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        load()
    }

    /**
     * All three conditions must hold: network available, isPro equal to 1 and a loaded reward
     * video. The base isRewardVideoLoaded returns false, so this stays false unless a subclass
     * overrides it.
     */
    fun shouldShowWatchButton(theme: DyThemeEntity): Boolean {
        if (isNetworkAvailable(applicationContext))
            if (theme.isPro == 1) {
                if (isRewardVideoLoaded()) {
                    return true
                }
            }
        return false
    }

    /**
     * Resolves the attribute against the current theme and falls back to 0, a fully transparent
     * color, when the theme does not define it. The TypedArray is recycled before returning.
     */
    open fun getAttrColor(attr: Int): Int {
        val array = obtainStyledAttributes(intArrayOf(attr))
        val color = array.getColor(0, 0)
        array.recycle()
        return color
    }

    /**
     * Runs only on API 23 and later, where SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists. In light mode
     * the flag is ORed in so status icons draw dark on the primary color; in dark mode the method
     * returns before touching the flags.
     */
    protected open fun updateStatusColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val colorPrimary = getAttrColor(com.welrovan.smart.android.beta.theme.R.attr.app_colorPrimary)
            window.statusBarColor = colorPrimary
            if (ThemeUtils.isDark) return
            val flags = window.decorView.systemUiVisibility
            window.decorView.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * Used only as the default when no "dark" value has been stored yet.
     */
    private fun isSystemDark(): Boolean {
        return CustomIconUtils.isDarkTheme(this)
    }

    /**
     * Does nothing when the mode is unchanged. commit() writes synchronously, so the value is
     * stored before recreate() runs onCreate, which reads the same key. For example, with isDark
     * false, switchTheme(true) stores true and recreates, and onCreate then picks
     * ThemeCenter_DarkMain.
     */
    fun switchTheme(dark: Boolean) {
        if (ThemeUtils.isDark != dark) {
            ThemeUtils.isDark = dark
            applicationContext.getSharedPreferences("UserConfig", 0)
                .edit().putBoolean("dark", ThemeUtils.isDark).commit()
            recreate()
        }
    }

    /**
     * The style must be set before super.onCreate and setContentView so that inflated views
     * resolve the right theme attributes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeUtils.isDark = applicationContext.getSharedPreferences("UserConfig", 0)
            .getBoolean("dark", isSystemDark())
        updateThemeMode(ThemeUtils.isDark)
        setTheme(
            when {
                ThemeUtils.isDark -> com.welrovan.smart.android.beta.theme.R.style.ThemeCenter_DarkMain
                else -> com.welrovan.smart.android.beta.theme.R.style.ThemeCenter_LightMain
            }
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dy_themes)

        // A fresh launch clears the static flag so the reveal plays. A recreated activity keeps
        // its value, and when that value is true the progress view and bar keep their layout
        // defaults and animate skips straight to contentLoaded.
        if (savedInstanceState == null) hasInitializedBefore = false

        if (!hasInitializedBefore) {
            progressBar.visibility = View.VISIBLE
            smoothBottomBar.visibility = View.INVISIBLE
        }
        // Baseline for the elapsed times logged by onLoaded and contentLoaded.
        startTime = SystemClock.elapsedRealtime()
        Log.e("AA", ":onCreate: " + SystemClock.elapsedRealtime())
        readWindowListener()
        // Only a true loading state has an effect: the progress view covers the pages again and
        // isViewVisible is cleared, so the following onLoaded re-runs the reveal.
        viewModel.loadingState.observe(this) {
            if (it) {
                progressBar.visibility = View.VISIBLE
                isViewVisible.set(false)
            }
        }

        // dip2px converts dp to pixels, giving the bar 3dp of elevation plus 6dp of translationZ
        // above the pager.
        ViewCompat.setElevation(smoothBottomBar, dip2px(applicationContext, 3f).toFloat());
        ViewCompat.setTranslationZ(smoothBottomBar, dip2px(applicationContext, 6f).toFloat());
    }

    /**
     * The init callback receives a success flag. On failure the progress view stays up; online,
     * the dialog offers retry, which relaunches load, or later, which finishes. Offline, a
     * non-cancelable dialog can only finish the activity.
     */
    internal fun load() {
        viewModel.init(this) {
            if (it) {
                setupAdapter()
            } else {
                progressBar.visibility = View.VISIBLE
                isViewVisible.set(false)
                if (isNetworkAvailable(this)) {
                    AlertDialog.Builder(this)
                        .setMessage(com.welrovan.smart.android.beta.snakegame.R.string.msg_theme_load_error)
                        .setPositiveButton(
                            com.welrovan.smart.android.beta.snakegame.R.string.btn_retry
                        ) { _, _ ->
                            lifecycleScope.launch { load() }
                        }.setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_later) { _, _ -> finish() }
                        .create().show()
                } else {
                    AlertDialog.Builder(this).setMessage(com.welrovan.smart.android.beta.snakegame.R.string.no_internet)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok) { _, _ -> finish() }.create().show()
                }
            }
        }
    }

    /**
     * getAndSet makes this one-shot: a second call returns early until loadingState or a failed
     * load clears isViewVisible.
     */
    fun onLoaded() {
        if (isViewVisible.getAndSet(true)) return
        animate()
        Log.e("AA", ":Loaded : " + (SystemClock.elapsedRealtime() - startTime) + "ms")
    }

    /**
     * The adapter is built at most once per activity instance, however often load succeeds.
     */
    private fun setupAdapter() {

        if (isAdapterSet.getAndSet(true)) {
            return
        }
        val vpAdapter = ViewPagerAdapter(supportFragmentManager)
        try {
            mViewPager.adapter = vpAdapter
            // With the limit equal to the page count, all three fragments stay alive while the
            // user switches tabs.
            mViewPager.offscreenPageLimit = fragments.size

            smoothBottomBar.visibility = View.VISIBLE
            mViewPager.addOnPageChangeListener(object :
                        ViewPager.SimpleOnPageChangeListener() {
                        // Keeps the bar's highlight in step with swipes and lets the newly
                        // selected fragment refresh and log a screen view; an
                        // IllegalStateException here is ignored.
                        override fun onPageSelected(position: Int) {
                            super.onPageSelected(position)
                            smoothBottomBar.setItemActiveIndex(position)
                            try {
                                val fragment = fragments[position]
                                if (fragment is IFragmentCallback)  {
                                    fragment.onVisible()
                                    Crash.logScreenView(
                                        fragment.screenName,
                                        "ThemesTabChange", fragment.javaClass
                                    )
                                }
                            } catch (e: IllegalStateException) {

                            }

                        }
                    })
            // Tapping a bar item moves the pager, which then fires onPageSelected and sets the
            // same index back on the bar.
            smoothBottomBar.setOnItemSelectedListener(object : OnItemSelectedListener {
                override fun onItemSelect(pos: Int): Boolean {
                    mViewPager.currentItem = pos
                    return true
                }
            })
            mViewPager.currentItem = 0

        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

    }

    /**
     * The first page's screen view is logged only on a fresh start; a restored activity skips it.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (savedInstanceState != null) {
            return
        }
        try {
            val fragment = fragments[0]
            if (fragment is IFragmentCallback) Crash.logScreenView(
                fragment.screenName,
                "ThemesTabChange", fragment.javaClass
            )
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

    }

    override fun skipOrientation(): Boolean {
        return true
    }

    /**
     * These are built with the activity and returned by getItem; a pager restored with the activity
     * hands back its own instances, which take their places, so the pager and the callbacks index
     * into the same three instances.
     */
    private val fragments: MutableList<Fragment> = mutableListOf(
        DyThemeFragment.newInstance(),
        DyWallpaperFragment.newInstance(),
        DyDownloadFragment.newInstance()
    )

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches RESUMED, while
     * offscreen pages stay at STARTED.
     */
    private inner class ViewPagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        // The cast means every page object the base class returns must be a Fragment.
        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            super.instantiateItem(container, position).also { fragments[position] = it as Fragment }

        override fun getCount(): Int {
            return fragments.size
        }

    }


    /**
     * For request code 11, the current page's fragment refreshes and contentLoaded runs again,
     * hiding the progress view, reapplying the status color and firing onLoadCompleted.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 11) {
            val pos = mViewPager.currentItem
            if (pos >= 0) {
                val fragment = fragments[pos]
                if (fragment is IFragmentCallback) fragment.onVisible()
            }
            contentLoaded()
        }
    }

    /**
     * Back always finishes the activity directly, whichever page is showing.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Set in onCreate and read only for the elapsed-time log lines.
     */
    private var startTime = 0L

    /**
     * The reveal shrinks a circle over the progress view from its centre. For example, a 400x600
     * view starts at (200,300) with radius 600 and closes to 0 in 400 ms. If creating or starting
     * it throws, such as on a detached view, contentLoaded runs immediately instead.
     */
    fun animate() {
        if (hasInitializedBefore) {
            contentLoaded()
            return
        }
        try {
            val circularReveal = ViewAnimationUtils.createCircularReveal(
                progressBar,
                progressBar.width / 2,
                progressBar.height / 2,
                max(progressBar.width, progressBar.height).toFloat(),
                0f
            )
            circularReveal.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // The activity may have been destroyed during the 400 ms animation, so
                    // contentLoaded runs only while it is still alive.
                    if (!isDestroyed && !isFinishing)
                        contentLoaded()
                }

                override fun onAnimationCancel(animation: Animator) {
                    if (!isDestroyed && !isFinishing)
                        contentLoaded()
                }

                override fun onAnimationStart(animation: Animator) {}

            })
            circularReveal.duration = 400
            circularReveal.start()
        } catch (e: Exception) {
            e.printStackTrace()
            contentLoaded()
        }

    }

    /**
     * Hides the progress view and passes hasInitializedBefore so the subclass can tell a repeat
     * initialization from the first one.
     */
    protected open fun contentLoaded() {
        progressBar.visibility = View.GONE
        updateStatusColor()
        Log.e("AA", ":contentLoaded : " + (SystemClock.elapsedRealtime() - startTime) + "ms")
        onLoadCompleted(hasInitializedBefore)
    }

    /**
     * The theme and wallpaper repository singletons are disposed along with the activity.
     */
    override fun onDestroy() {
        DyThemeRepository.getInstance().dispose()
        DyWallpaperRepository.getInstance().dispose()
        super.onDestroy()
    }

    /**
     * Subclass hooks with empty or false defaults; this class calls only isRewardVideoLoaded and
     * onLoadCompleted.
     */
    open fun startWatch(callback: (Boolean) -> Unit) {}

    protected open fun cancelRewardCallback() {}

    protected open fun isRewardVideoLoaded(): Boolean = false

    protected open fun onLoadCompleted(reInit: Boolean) {}

    /**
     * While content is visible, only the current page's fragment refreshes; otherwise, or if the
     * pager reports a negative position, a full load runs. Exceptions during the refresh are
     * ignored.
     */
    fun reload() {
        if (isViewVisible.get()){
            try {
                val pos = mViewPager.currentItem
                if (pos >= 0) {
                    val fragment = fragments[pos]
                    if (fragment is IFragmentCallback) fragment.onVisible()
                }else{
                    load()
                }
            } catch (e: Exception) {

            }
        }else{
            load()
        }
    }

    companion object {

        /**
         * Static, so the flag is shared by every instance in the process and survives activity
         * recreation.
         */
        var hasInitializedBefore = false

        /**
         * An uninitialized ApiService is initialized first and the call repeated once on success;
         * either way the current call returns. The campaign is compared case-sensitively, the term
         * in lowercase.
         */
        suspend fun handleReferrer(
            activity: FragmentActivity,
            term: String,
            content: String,
            campaign: String,
            source: String = ""
        ) {
            if (!ApiService.isInitialized()) {
                if (ApiService.initAct(activity)) {
                    handleReferrer(activity, term, content, campaign, source)
                }
                return
            }

            when (campaign) {
                "apply", "download" -> when (term.lowercase()) {
                    "theme" -> {
                        // A null lookup result for the content value makes this branch do nothing.
                        DyThemeRepository.getInstance()
                            .getItem(activity.applicationContext, content, "")?.let { theme ->
                                if (theme.isDownloaded && campaign == "apply") {
                                    ThemeUtils.applyDIYTheme(activity, theme.packageName)
                                } else {
                                    DyThemeRepository.getInstance().download(
                                        activity.applicationContext,
                                        theme,
                                        true,
                                        { percent: Int ->
                                            Log.e("TAG", "Downloading percent -> $percent %")
                                        }) { done: Boolean, _: File? ->
                                        if (!activity.isDestroyed && !activity.isFinishing) {
                                            activity.lifecycleScope.launch {
                                                downloadThemeReferrer(
                                                    done,
                                                    campaign,
                                                    activity,
                                                    theme,
                                                    content,
                                                    source
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                    }

                    "iconpack", "icon" -> {
                        // Same pattern as themes, but the download receives the activity itself
                        // rather than the application context.
                        DyIconPackRepository.getInstance()
                            .getItem(activity.applicationContext, content, "")?.let { iconPack ->
                                if (iconPack.isDownloaded && campaign == "apply") {
                                    ThemeUtils.applyDIYIconPack(activity, iconPack.uuid)
                                } else {
                                    DyIconPackRepository.getInstance().download(
                                        activity,
                                        iconPack,
                                        true,
                                        { percent: Int ->
                                            Log.d("TAG", "Downloading percent -> $percent %")
                                        }) { done: Boolean, _: File? ->

                                        if (!activity.isDestroyed && !activity.isFinishing) {
                                            activity.lifecycleScope.launch {
                                                if (done) {
                                                    // nothing further is done once the icon pack is downloaded
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                    }

                    "wallpaper" -> {
                        // Wallpapers pass false as the third download argument where themes and
                        // icon packs pass true, and a failed download does nothing further.
                        DyWallpaperRepository.getInstance()
                            .getItem(activity.applicationContext, content, "")?.let { wallpaper ->
                                if (wallpaper.isDownloaded && campaign == "apply") {
                                    // A downloaded wallpaper with campaign "apply" is set at once
                                    // and the result callback is ignored.
                                    ApplyWallpaper.setWallpaper(activity, wallpaper) { _: Boolean ->

                                    }
                                } else {
                                    DyWallpaperRepository.getInstance().download(
                                        activity.applicationContext,
                                        wallpaper,
                                        false,
                                        { percent: Int ->
                                            Log.d(
                                                "TAG",
                                                "Downloading percent -> $percent %"
                                            )
                                        }) { done: Boolean, _: File? ->
                                        if (done) {
                                            if (!activity.isDestroyed && !activity.isFinishing) {
                                                activity.lifecycleScope.launch {

                                                    downloadWallpaperReferrer(
                                                        campaign,
                                                        activity,
                                                        wallpaper,
                                                        content,
                                                        source
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                    }
                }

                else -> when (term.lowercase()) {
                    "theme" -> {
                        // Any campaign other than apply or download opens a detail screen. Only
                        // "theme" and "wallpaper" are handled, and the theme case logs an event
                        // first.
                        Crash.logEventTheme(
                            "NotificationThemeOpen",
                            "DyThemeDetailActivity",
                            content
                        )
                        DyThemeDetailActivity.start(
                            activity,
                            content,
                            source
                        )
                    }

                    "wallpaper" -> {
                        DyWallpaperDetailActivity.start(
                            activity,
                            content,
                            source
                        )
                    }
                }
            }
        }
    }
}
