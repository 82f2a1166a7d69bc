/*
 * Provides a base activity that routes its context and resources through
 * LocalizationActivityDelegate and tracks foldable screen posture. The delegate is created lazily
 * on first use, which happens in attachBaseContext, and is then reused by onCreate, onResume and
 * the language setters. readWindowListener feeds fold-feature changes into onUpdateScreenType,
 * which stores the column count and foldable flag in numColumns and isFoldable. Before API 30 it
 * measures window size from the default display instead of window metrics.
 */
package com.akexorcist.localizationactivity.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import com.akexorcist.localizationactivity.core.LocalizationActivityDelegate
import com.akexorcist.localizationactivity.core.OnLocaleChangedListener
import com.welrovan.smart.android.beta.ui.WindowBounds
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Base activity class with localization support.
 */
abstract class LocalizationFragmentActivity : AppCompatActivity(), OnLocaleChangedListener {

    private val localizationDelegate by lazy { LocalizationActivityDelegate(this) }

    /**
     * Gates the use of currentWindowMetrics in getMultiWindowDisplaySize, which is only available
     * from API 30.
     */
    private val ATLEAST_R = SDK_INT >= 30

    /**
     * Stays -1 while no fold feature is reported; together with isFoldable starting at true, the
     * first emission without a fold still differs from the stored state and triggers
     * onUpdateScreenType(-1, false).
     */
    var numColumns = -1
    var isFoldable = true

    open fun skipOrientation(): Boolean {
        return SDK_INT == Build.VERSION_CODES.O
    }

    override fun addMenuProvider(
        provider: MenuProvider,
        owner: LifecycleOwner,
        state: Lifecycle.State
    ) {
        super.addMenuProvider(provider, owner, state)
    }

    private fun isTabletDevice(): Boolean {
        // Parses as (screenLayout and mask) >= LARGE, so only the size bucket is compared and both
        // large and extra-large layouts count as tablets.
        return resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The listener is registered and the delegate's onCreate runs before super.onCreate.
        localizationDelegate.addOnLocaleChangedListener(this)
        localizationDelegate.onCreate()
        super.onCreate(savedInstanceState)

        // FORCE PORTRAIT MODE on phones
        if (savedInstanceState == null && !skipOrientation() ) {
            if (!isTabletDevice()) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    fun updateThemeMode(dark: Boolean) {
        // Below API 29 this call does nothing and the current night mode stays unchanged.
        if (SDK_INT >= Build.VERSION_CODES.Q) {
            AppCompatDelegate.setDefaultNightMode(
                if (dark) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
            )
        }
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
    }

    /**
     * readWindowListener compares against numColumns and isFoldable to decide whether to call this
     * again, so an override that skips super leaves them stale and gets called on every emission.
     */
    protected open fun onUpdateScreenType(column: Int, foldable: Boolean) {
        Log.e("Folding", "Feature is $column foldable:$foldable")
        this.numColumns = column
        this.isFoldable = foldable
    }

    // Observes window layout changes while started and updates the screen type from the fold feature.
    fun readWindowListener() {

        // Each call launches a new collector, so calling this more than once makes every layout
        // change reach onUpdateScreenType from each collector.
        lifecycleScope.launch(Dispatchers.Main) {
            // Collection stops when the activity drops below STARTED and restarts from a fresh
            // windowLayoutInfo flow when it is started again.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                WindowInfoTracker.getOrCreate(this@LocalizationFragmentActivity)
                    .windowLayoutInfo(this@LocalizationFragmentActivity)
                    .collect { newLayoutInfo ->

                        val foldFeature = newLayoutInfo.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()
                        if (foldFeature != null) {
                            val foldState = foldFeature.state
                            val orientation = foldFeature.orientation
                            val occlusionType = foldFeature.occlusionType
                            (Log.e("Folding", "state:$foldState\t orientation:$orientation \tocclusionType:$occlusionType"))
                            // Column count depends on fold state and orientation
                            val columns: Int = if (foldFeature.state == FoldingFeature.State.FLAT) {
                                // FLAT gives 4 for a horizontal fold and 5 for a vertical one; any
                                // other state gives 3 or 6 instead.
                                if (foldFeature.orientation == FoldingFeature.Orientation.HORIZONTAL) {
                                    4
                                } else {
                                    5
                                }
                            } else {
                                if (foldFeature.orientation == FoldingFeature.Orientation.HORIZONTAL) {
                                    3
                                } else {
                                    6
                                }
                            }
                            // Also fires when the column count is unchanged but the previous state
                            // was non-foldable, for example 5 columns stored with isFoldable
                            // false.
                            if (columns != numColumns || ! this@LocalizationFragmentActivity.isFoldable ) {
                                onUpdateScreenType(columns, true)
                            }
                        } else {
                            // Only reports the loss of a fold once; after (-1, false) is stored,
                            // later null emissions change nothing.
                            if (-1 != numColumns || isFoldable) {
                                onUpdateScreenType(-1, false)
                            }
                            (Log.e("Folding", "Feature is null"))
                        }
                    }
            }
        }
    }

    /**
     * Left empty; subclasses can override these hooks, since this activity is registered as the
     * delegate's listener in onCreate.
     */
    override fun onAfterLocaleChanged() {

    }

    override fun onBeforeLocaleChanged() {
    }

    // Table-top posture: half-opened with a horizontal fold.
    fun isTableTopPosture(foldFeature: FoldingFeature?): Boolean {
        // A null feature yields false, because null?.state is never HALF_OPENED and the && stops
        // before orientation is read.
        return foldFeature?.state == FoldingFeature.State.HALF_OPENED && foldFeature.orientation == FoldingFeature.Orientation.HORIZONTAL
    }

    protected fun getMultiWindowDisplaySize(): WindowBounds {
        // Current window size as reported by the window manager.
        return if (ATLEAST_R) {
            WindowBounds.fromWindowMetrics(
                this.windowManager.currentWindowMetrics
            )
        } else {
            // Falls back to the deprecated display size, placed at the origin, with an empty
            // second rectangle.
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            WindowBounds(
                Rect(
                    0,
                    0,
                    size.x,
                    size.y
                ), Rect()
            )
        }
    }

    override fun onResume() {
        super.onResume()
        localizationDelegate.onResume(this)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the incoming context through delegateBaseContext, which subclasses may override to
        // change or skip the delegate's wrapping.
        super.attachBaseContext(delegateBaseContext(newBase))
    }

    open fun delegateBaseContext(context: Context): Context {
        return localizationDelegate.attachBaseContext(context)
    }

    override fun getBaseContext(): Context {
        // Base context, application context and resources all pass through the delegate, so
        // lookups made through them go through its getResources and getApplicationContext
        // handling.
        return localizationDelegate.getApplicationContext(super.getBaseContext())
    }

    override fun getApplicationContext(): Context {
        return localizationDelegate.getApplicationContext(super.getApplicationContext())
    }

    override fun getResources(): Resources {
        return localizationDelegate.getResources(super.getResources())
    }

    fun setLanguage(language: String) {
        // All language setters pass this activity to the delegate; the WithoutNotification
        // variants call the delegate's separate setLanguageWithoutNotification method.
        localizationDelegate.setLanguage(this, language)
    }

    fun setLanguage(language: String, country: String) {
        localizationDelegate.setLanguage(this, language, country)
    }

    fun setLanguage(locale: Locale) {
        localizationDelegate.setLanguage(this, locale)
    }

    fun setLanguageWithoutNotification(language: String) {
        localizationDelegate.setLanguageWithoutNotification(this, language)
    }

    fun setLanguageWithoutNotification(language: String, country: String) {
        localizationDelegate.setLanguageWithoutNotification(this, language, country)
    }

    fun setLanguageWithoutNotification(locale: Locale) {
        localizationDelegate.setLanguageWithoutNotification(this, locale)
    }

    fun getCurrentLanguage(): Locale {
        return localizationDelegate.getLanguage(this)
    }
}

/** The name ApplyThemeActivity uses for LocalizationFragmentActivity. */
abstract class LocalizationActivity : LocalizationFragmentActivity()
