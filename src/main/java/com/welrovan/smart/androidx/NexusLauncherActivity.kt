/*
 * Extends the base launcher with settings-driven gestures, an optional left content page, search
 * and option-menu states, a transition-effect picker, booster results and theme-driven restarts.
 * When onCreate sends the user to the splash screen it sets isSkip, and most lifecycle and input
 * overrides then return early or defer to the base class. Once the base class has built its views,
 * setupViews wires the search and option-menu handlers, bindScreens adds the left page, and
 * onLoadCompleted runs the post-load tasks. The static wallpaperLoadingPending flag and
 * SharedValues.mShouldRestart carry deferred work from broadcasts and wallpaper callbacks into
 * onResume, which performs it.
 */
package com.welrovan.smart.androidx

import android.Manifest
import android.app.Activity
import android.app.WallpaperColors
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.graphics.Color
import android.os.Process
import android.os.UserHandle
import android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS
import android.provider.Settings.ACTION_SETTINGS
import android.service.notification.NotificationListenerService
import android.view.View
import android.view.ViewStub

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.launcher3.AbstractFloatingView
import com.android.launcher3.DropTarget
import com.android.launcher3.Launcher
import com.android.launcher3.LauncherState
import com.android.launcher3.R
import com.android.launcher3.Workspace
import com.android.launcher3.allapps.LauncherAllAppsContainerView
import com.android.launcher3.anim.AnimatorListeners
import com.android.launcher3.config.FeatureFlags
import com.android.launcher3.folder.Folder
import com.android.launcher3.model.ModelDelegate
import com.android.launcher3.model.data.AppInfo
import com.android.launcher3.model.data.ItemInfo
import com.android.launcher3.util.IntArray
import com.android.launcher3.util.PackageUserKey
import com.android.launcher3.util.TouchController
import com.android.launcher3.views.OptionsPopupView
import com.android.launcher3.widget.picker.WidgetsFullSheet
import com.welrovan.smart.android.beta.SharedValues
import com.welrovan.smart.android.beta.common.Crash
import com.welrovan.smart.android.beta.config.HomeUtils
import com.welrovan.smart.android.beta.screenlock.ScreenRecieverService
import com.welrovan.smart.android.beta.settings.AppSettings
import com.welrovan.smart.android.beta.settings.LauncherAction
import com.welrovan.smart.android.beta.settings.LockSetting
import com.welrovan.smart.android.beta.settings.ThemeSettings
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import com.welrovan.smart.android.beta.theme.blur.BlurImageTask
import com.welrovan.smart.android.beta.theme.blur.ImageUtils
import com.welrovan.smart.android.beta.utils.ConsentHelper
import com.welrovan.smart.android.beta.utils.PermissionUtils
import com.welrovan.smart.android.beta.utils.Tool
import com.welrovan.smart.android.beta.weather.WeatherActivity
import com.welrovan.smart.android.beta.widget.ContentLeftPage
import com.welrovan.smart.android.beta.widget.IContentLeftPage
import com.welrovan.smart.android.beta.wizard.CleanWizard
import com.welrovan.smart.android.beta.wizard.CustomToast
import com.welrovan.smart.android.beta.wizard.DialogUtils
import com.welrovan.smart.android.beta.wizard.WelcomeWizard
import com.welrovan.smart.androidx.apps.AppsPagedView
import com.welrovan.smart.androidx.callbacks.CustomContentCallbacks
import com.welrovan.smart.androidx.qsb.AllAppsFakeQsbLayout
import com.welrovan.smart.androidx.search.ActivitySearchContainerView
import com.welrovan.smart.androidx.search.LauncherSearchContainerView
import com.welrovan.smart.androidx.state.OptionStateHandler
import com.welrovan.smart.androidx.state.SearchTransitionController
import com.welrovan.smart.androidx.themepack.CustomIconUtils
import com.welrovan.smart.androidx.themepack.ThemeFactory
import com.welrovan.smart.androidx.touch.GestureSwipeController
import com.welrovan.smart.androidx.utils.AddFolderItemsTask
import com.welrovan.smart.androidx.view.BackgroundView
import com.welrovan.smart.androidx.view.MenuOverviewLayout
import com.welrovan.smart.androidx.view.ScrimView
import com.welrovan.smart.androidx.widget.BoosterView

import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Subclasses must supply the splash and notification classes, the hidden-apps screen and the
 * drawer settings screen; everything else is shared here.
 */
abstract class NexusLauncherActivity : Launcher(), LauncherAction.LauncherGestureCallback {
    /**
     * Set only in onCreate when the splash screen takes over; shouldSkip, onResume, onNewIntent
     * and handleBackPressed read it to do nothing further.
     */
    private var isSkip = false
    /**
     * Stays null until setAllAppsButton is called, and getStartViewForAllAppsRevealAnimation
     * dereferences it with !! when the no-all-apps-icon flag is off.
     */
    private var mAllAppsButton: View? = null
    /**
     * Inflated from its ViewStub on first use by getBoosterContainer and reused after that.
     */
    private var boosterContainer: View? = null
    /**
     * Stays null unless the left page setting is on when screens are bound, so every use goes
     * through a safe call.
     */
    private var leftPage: IContentLeftPage? = null
    var searchView: ActivitySearchContainerView<Launcher>? = null
        protected set
    /**
     * Holds the activity only weakly, so a pending broadcast does not keep a destroyed launcher
     * alive; registered in onCreate and unregistered in onDestroy.
     */
    private val themeRestart by lazy { ThemeRestartReceiver(WeakReference(this)) }
    private val mEffectAdapter by lazy { EffectAdapter(this) }
    private val appPredictor by lazy { AppPredictor(this) }
    /**
     * Counts boost completions between boost result screens. Starting at 2 means the first
     * completion raises it to 3, which is above 1, so the result screen can show right away.
     */
    private var boostAd: Int = 2

    override fun shouldSkip(): Boolean {
        return isSkip
    }

    /**
     * A configured action of 0 means none, so taps on the home screen then do nothing here.
     */
    override fun handleHomeTap() {
        if (AppSettings.get().getGestureHomeAction() != 0) {
            LauncherAction.onAction(AppSettings.get().getGestureHomeAction(), this)
        }
    }

    /**
     * The swipe gesture controller comes first in the array, ahead of every controller the base
     * launcher provides.
     */
    override fun createTouchControllers(): Array<TouchController> {
        return arrayOf<TouchController>(GestureSwipeController(this)) + super.createTouchControllers()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // First launch or missing storage access: hand over to the splash screen
        if (AppSettings.get(applicationContext).isAppFirstLaunch || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // isSkip is set before super.onCreate, so base callbacks that call shouldSkip during
            // creation already see it.
            isSkip = true
            Intent(this, getSplashActivity()).apply {
                flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                startActivity(this)
            }
            // Closes this task as well, so the splash activity is the only screen left.
            finishAffinity()
        }

        // Theme settings are filled in before super.onCreate so they exist before the base
        // launcher's own setup runs.
        if (ThemeSettings.get() == null) {
            ThemeSettings.init(applicationContext, ThemeFactory.get(applicationContext).theme)
        }

        super.onCreate(savedInstanceState)

        // When the splash screen has taken over, no lock service, receiver or effect list is set
        // up.
        if (isSkip) {
            return
        }

        if (LockSetting.get().isLockScreenEnable) {
            ScreenRecieverService.startService(applicationContext)
        }
        // One action for each branch in ThemeRestartReceiver.onReceive: wallpaper change, launcher
        // reset and web view reset.
        val filter = IntentFilter().apply {
            addAction("com.welrovan.smart.android.beta.action.ACTION_THEME_WALLPAPER_CHANGED")
            addAction("com.dy.theme.action.ACTION_RESET_LAUNCHER")
            addAction(ACTION_RESET_WEBVIEW)
        }
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(themeRestart, filter)
        // Looks up views by id, so it has to run after super.onCreate.
        initEffectLayout()
    }

    override fun onWallpaperColorsChanged(colors: WallpaperColors?) {
        // While the blur task is still producing the wallpaper, the refresh is deferred. onResume
        // picks up the flag and redraws both bitmaps.
        if (ImageUtils.isWallpaperBlurInProgress) {
            wallpaperLoadingPending = true
        } else {
            // WallpaperColors exists only from API 27, so the views are told about the change only
            // there.
            if (Build.VERSION.SDK_INT >= 27) {
                background?.onWallpaperColorsChanged(colors)
                scrimView?.onWallpaperColorsChanged(colors)
            }
        }
    }

    /**
     * Called from the base launcher's setup. Both the search transition controller and the
     * option-state handler are created here, so they must not be used before it runs.
     */
    override fun setupViews() {
        super.setupViews()
        mSearchTransitionController = SearchTransitionController(this)
        searchView = findViewById(R.id.search_view)
        mSearchTransitionController.setupViews(searchView)

        mOptionStateHandler = OptionStateHandler(this)
        val optionsView = findViewById<MenuOverviewLayout>(R.id.option_view)
        mOptionStateHandler.setupView(optionsView)
        optionsView.visibility = View.VISIBLE

        val themeButton = findViewById<View>(R.id.search_theme)
        themeButton?.setOnClickListener { startThemesActivity("AppDrawer") }
    }

    /**
     * The package names are ignored. The suggestions update at once, and the search UI is rebuilt
     * 800 ms later.
     */
    override fun updateSearchQuery(vararg packages: String) {
        getAppsView().updateSuggestions()
        searchView?.postDelayed({ searchView?.resetBuildUI() }, 800)
    }

    /**
     * Maps the predictor's recent ids to AppInfo objects from the apps store, in predictor order.
     * Ids with no app are skipped and repeats are dropped, so ids [a, b, a] with b unknown give
     * [a]. The list is empty while the apps view or its store is null.
     */
    val recentAppsList: List<AppInfo>
        get() {
            val recentApps = ArrayList<AppInfo>()
            if (appsView != null && appsView.appsStore != null) {
                val appMap = appsView.appsStore
                for (id in appPredictor.recentApps) {
                    val info = appMap.getApp(id)
                    if (info != null && !recentApps.contains(info)) {
                        recentApps.add(info)
                    }
                }
            }

            return recentApps
        }

    /** The theme's navigation bar colour, given back when the drawer closes: read before the bar is first changed. */
    private val navigationBarColor by lazy { window.navigationBarColor }

    /**
     * Any progress above 0 makes the navigation bar transparent, and only a progress of exactly 0
     * gives back the saved colour. The lazy colour is read here, on the first transition, before
     * the bar is first changed.
     */
    override fun onAllAppsTransition(progress: Float) {
        scrimView.setProgress(progress)
        if (AppSettings.get().isTransparentNavigationOnAddDrawer) {
            val themeColor = navigationBarColor
            window.navigationBarColor = if (progress > 0f) Color.TRANSPARENT else themeColor
        }
    }

    /**
     * May return null if the layout has no blur background view, which is why callers use safe
     * calls.
     */
    override fun getBackground(): BackgroundView? {
        return findViewById(R.id.background_blur_view)
    }

    /**
     * setDrawerMode returns the list position of the current drawer effect, and the picker scrolls
     * to it before the drawer enters overview mode.
     */
    fun openDrawerEffect() {
        Crash.logScreenView(Crash.Screens.AppDrawerEffect, "AppDrawerMenu", AppsPagedView::class.java)
        val position = mEffectAdapter.setDrawerMode(true)
        val effectView = findViewById<RecyclerView>(R.id.recycler_view_effects)
        effectView.smoothScrollToPosition(position)
        appsView.enterOverviewMode()
    }

    fun exitEffect() {
        mEffectAdapter.removeAnimate()
    }

    /**
     * Works only on the plain home screen: not mid-transition and not on or moving to the left
     * page. Otherwise the call is silently ignored.
     */
    private fun openDesktopEffect() {
        if (isInState(LauncherState.NORMAL) && !workspace.isSwitchingState && !workspace.isOnOrMovingToCustomContent) {
            val position = mEffectAdapter.setDrawerMode(false)
            val effectView = findViewById<RecyclerView>(R.id.recycler_view_effects)
            effectView.smoothScrollToPosition(position)
            stateManager?.goToState(LauncherState.EDIT_MODE)
            Crash.logScreenView(Crash.Screens.DesktopEffect, "MenuScreen", Workspace::class.java)
        }
    }

    private fun hasCustomContentToLeft(): Boolean {
        return AppSettings.get().isShowLeftPage
    }

    /**
     * The left page container is created after the base launcher binds its screens, and only when
     * the left page setting is on at bind time.
     */
    override fun bindScreens(orderedScreenIds: IntArray) {
        super.bindScreens(orderedScreenIds)
        if (hasCustomContentToLeft()) {
            populateCustomContentContainer()
        }
    }

    /**
     * The callbacks tie the background blur to the left page: fully on when shown, off when
     * hidden, and following scroll progress only in NORMAL state. Scrolling away is blocked while
     * the page reports a game in progress.
     */
    private fun populateCustomContentContainer() {
        workspace.createCustomContentContainer()
        addToCustomContentPage(object : CustomContentCallbacks {
            override fun onShow(fromResume: Boolean) {
                Crash.logScreenView(Crash.Screens.LeftPage, "Desktop", ContentLeftPage::class.java)
                leftPage?.onShow()
                background?.setProgress(1f)
            }

            override fun onHide() {
                leftPage?.resetScroll()
                leftPage?.onHide()
                background?.setProgress(0f)
            }

            override fun onScrollProgressChanged(progress: Float) {
                if (isInState(LauncherState.NORMAL)) {
                    background?.setProgress(progress)
                }
            }

            override fun isScrollingAllowed(): Boolean {
                return leftPage == null || !leftPage!!.isGamePlaying
            }
        }, "custom")
    }

    private fun addToCustomContentPage(
        callbacks: CustomContentCallbacks,
        description: String
    ) {
        // Keeps the page that the workspace returns, then hands it the activity so it can
        // initialise itself.
        leftPage = workspace.addToCustomContentPage(callbacks, description)
        leftPage?.onCreate(this)
    }

    /**
     * Every logged item launch goes to the predictor, which is the source of recentAppsList. The
     * view is not used.
     */
    override fun addToLog(v: View, info: ItemInfo) {
        appPredictor.addToRecent(info)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: kotlin.IntArray
    ) {
        // The base class and PermissionUtils see every result first; the branches below then add
        // launcher-specific handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        // Request code 988 goes to the search view, and request code 985 acts only if fine
        // location has been granted.
        if (requestCode == 988) {
            searchView?.onRequestPermissionsResultHandle()
        } else if (requestCode == 985 && PermissionUtils.hasPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            // Marks the weather as stale, sends an update broadcast limited to this package, then
            // opens the weather screen.
            WeatherActivity.isWeatherChanged = true
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(
                Intent("com.welrovan.smart.android.beta.action.UPDATE_WEATHER").setPackage(packageName)
            )
            startSafeActivity(Intent(this, WeatherActivity::class.java))
        }
    }

    abstract fun getNotificationClass(): Class<out NotificationListenerService>

    /**
     * Order matters: restart checks come first, so a process about to be killed does no other
     * resume work.
     */
    override fun onResume() {
        super.onResume()
        if (isSkip) {
            return
        }
        // If a restart is pending, the process is killed here and nothing below runs.
        if (shouldRestart()) {
            return
        }
        // Performs the wallpaper refresh deferred by onWallpaperColorsChanged or by the receiver,
        // then clears the flag so it runs once.
        if (wallpaperLoadingPending) {
            wallpaperLoadingPending = false
            background?.updateBitmap()
            scrimView?.updateBitmap()
        }
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent("com.welrovan.smart.android.beta.action.ON_RESUME"))
        // A version the server has not taken yet is sent again.
        CMMAppFilter.invalidateAppVersion(applicationContext)
        // Only the dot state for this launcher's own package is refreshed.
        workspace?.updateNotificationDots { pn: PackageUserKey ->
            pn.mPackageName == packageName
        }

        // A theme package waiting for a rating gets the rate dialog; null means none is pending.
        val themePackage = DialogUtils.getRateThemePackage(this)
        if (themePackage != null) {
            DialogUtils.showThemeRateDialog(this, themePackage)
            Crash.logScreenView(Crash.Screens.ThemeRateDialog, "AppDrawerMenu", Launcher::class.java)
        }
        AllAppsFakeQsbLayout.dismissOptions()
        // Shown on each resume; whether anything appears is up to WelcomeWizard.
        WelcomeWizard.showNotification(this, getActivityClass())
    }

    /**
     * Handles a home intent in priority order: the setDefault extra opens the home chooser, edit
     * mode returns to normal, and the left page returns to the default screen. Each of these stops
     * there without calling super. Drawer overview mode is only left, and handling then continues.
     */
    override fun onNewIntent(intent: Intent) {
        if (shouldSkip()) {
            super.onNewIntent(intent)
            return
        }
        if (shouldRestart()) return
        if (intent.hasExtra("setDefault")) {
            showHomeChooser()
            return
        }
        if (isInState(LauncherState.EDIT_MODE)) {
            stateManager?.goToState(LauncherState.NORMAL)
            return
        }
        if (appsView != null && appsView.isInOverviewMode) {
            appsView.exitOverviewMode(false)
        }
        if (isInState(LauncherState.NORMAL) && workspace != null && workspace.isOnOrMovingToCustomContent) {
            workspace?.moveToDefaultScreen()
            return
        }
        AllAppsFakeQsbLayout.dismissOptions()
        super.onNewIntent(intent)
    }

    private fun showHomeChooser() {
        // The chooser is shown only if this launcher is not already the default home.
        if (!HomeUtils.isDefaultSet(this)) {
            HomeUtils.selectHome(this, activityClass, ComponentName(this, activityClass))
        }
    }

    /**
     * Reads a process-wide flag set by ThemeRestartReceiver and its icon pack callback; a true
     * result means restart has been started and the caller must stop.
     */
    private fun shouldRestart(): Boolean {
        if (SharedValues.mShouldRestart) {
            restart()
            return true
        }
        return false
    }

    private fun restart() {
        try {
            // The flag is cleared before the process is killed, and touch state is reset first.
            SharedValues.mShouldRestart = false
            workspace?.resetTouchState()
            Process.killProcess(Process.myPid())
            finish()
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun activity(): Activity {
        return this
    }

    /**
     * If the settings screen cannot be started, the failure is swallowed and nothing is shown.
     */
    override fun onNotificationAccess(requestCode: Int) {
        try {
            val intent = PermissionUtils.getIntentForNotificationAccess(this)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
        }
    }

    /**
     * True whenever the launcher is not on the plain, settled home screen. That includes any
     * non-normal state, drawer overview, the left page and a state switch in progress.
     */
    override fun isInOverviewMode(): Boolean {
        return !isInState(LauncherState.NORMAL) || (appsView != null && appsView.isInOverviewMode
                || workspace?.isOnOrMovingToCustomContent == true || workspace?.isSwitchingState == true)
    }

    override fun boost(source: String?) {
        // A null source is logged as "unknown". The boost itself is done by whatever receives
        // ACTION_BOOST.
        Crash.logScreenView(Crash.Screens.Boost, source ?: "unknown", Launcher::class.java)
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(BoosterView.ACTION_BOOST))
    }

    override fun startSettings() {
        Crash.logScreenView(Crash.Screens.SystemSettings, "MenuScreen", Launcher::class.java)
        startSafeActivity(Intent(ACTION_SETTINGS))
    }

    /**
     * Back is ignored while skipping or before a state manager exists. Otherwise it leaves drawer
     * overview, edit mode or the left page, in that order, before the base handling.
     */
    override fun handleBackPressed() {
        if (!shouldSkip()) {
            if (stateManager != null) {
                if (isInState(LauncherState.ALL_APPS) && appsView != null && appsView.isInOverviewMode) {
                    appsView?.exitOverviewMode(true)
                    return
                }

                if (isInState(LauncherState.EDIT_MODE)) {
                    stateManager?.goToState(LauncherState.NORMAL)
                    return
                }

                if (isInState(LauncherState.NORMAL) && workspace != null && workspace.isOnOrMovingToCustomContent) {
                    workspace?.moveToDefaultScreen()
                    return
                }

                super.handleBackPressed()
            }
        }
    }

    override fun onClickAllAppsButton(view: View) {
        // Opening the drawer needs a loaded model, a finished workspace load, the NORMAL state and
        // touchable icons. Any open floating views are closed first.
        if (isInState(LauncherState.NORMAL) && ModelDelegate.modelLoaded && !isWorkspaceLoading) {
            if (workspace != null && workspace.canTouchIcons()) {
                AbstractFloatingView.closeAllOpenViews(this)
                Crash.logScreenView(Crash.Screens.AllAppsButton, "AllApps", Launcher::class.java)
                stateManager?.goToState(LauncherState.ALL_APPS, true)
            }
        }
    }

    /**
     * Search opens from here only when the drawer is the current state.
     */
    override fun openSearchFromDrawer(view: View) {
        if (isInState(LauncherState.ALL_APPS)) {
            stateManager?.goToState(LauncherState.SEARCH)
            Crash.logScreenView(Crash.Screens.Search, "AppDrawerMenu", LauncherSearchContainerView::class.java)
        }
    }

    /**
     * Like the handlers below, when the option menu is showing this first animates back to NORMAL
     * and runs the action only if that animation succeeds. Otherwise the action runs straight
     * away.
     */
    override fun onClickWidgetButton(view: View?) {
        if (isInState(LauncherState.OPTION_MENU)) {
            stateManager?.goToState(
                LauncherState.NORMAL, true,
                AnimatorListeners.forSuccessCallback {
                    Crash.logScreenView(Crash.Screens.Widgets, "MenuScreen", WidgetsFullSheet::class.java)
                    OptionsPopupView.openWidgets(this)
                })
        } else {
            OptionsPopupView.openWidgets(this)
            Crash.logScreenView(Crash.Screens.Widgets, "MenuScreen", WidgetsFullSheet::class.java)
        }
    }

    /**
     * Same menu-first pattern, opening the wallpaper screen once the menu is closed.
     */
    override fun onClickWallpaper(view: View?) {
        if (isInState(LauncherState.OPTION_MENU)) {
            stateManager?.goToState(
                LauncherState.NORMAL, true,
                AnimatorListeners.forSuccessCallback { startWallpaper("MenuScreen") })
        } else {
            startWallpaper("MenuScreen")
        }
    }

    /**
     * Same menu-first pattern for the hidden apps screen supplied by the subclass.
     */
    override fun onClickHiddenApps(view: View?) {
        if (isInState(LauncherState.OPTION_MENU)) {
            stateManager?.goToState(
                LauncherState.NORMAL, true,
                AnimatorListeners.forSuccessCallback { openHiddenApps("MenuScreen") })
        } else {
            openHiddenApps("MenuScreen")
        }
    }

    /**
     * The menu must close first, because openDesktopEffect acts only in the NORMAL state.
     */
    override fun onClickDesktopEffect(view: View?) {
        if (isInState(LauncherState.OPTION_MENU)) {
            stateManager?.goToState(
                LauncherState.NORMAL, true,
                AnimatorListeners.forSuccessCallback { openDesktopEffect() })
        } else {
            openDesktopEffect()
        }
    }

    override fun onClickThemeButton(view: View?) {
        if (isInState(LauncherState.OPTION_MENU)) {
            stateManager?.goToState(
                LauncherState.NORMAL, true,
                AnimatorListeners.forSuccessCallback { startThemesActivity("MenuScreen") })
        } else {
            startThemesActivity("MenuScreen")
        }
    }

    override fun onClickSettingButton(view: View?) {
        if (isInState(LauncherState.OPTION_MENU)) {
            stateManager?.goToState(
                LauncherState.NORMAL, true,
                AnimatorListeners.forSuccessCallback { startLauncherSettings("MenuScreen") })
        } else {
            startLauncherSettings("MenuScreen")
        }
    }

    /**
     * Same menu-first pattern; startSettings logs the screen and opens system settings.
     */
    override fun onClickSystemSettings(view: View?) {
        if (isInState(LauncherState.OPTION_MENU)) {
            stateManager?.goToState(
                LauncherState.NORMAL, true,
                AnimatorListeners.forSuccessCallback { startSettings() })
        } else {
            startSettings()
        }
    }

    override fun onClickManageAppsButton(view: View?) {
        if (isInState(LauncherState.OPTION_MENU)) {
            stateManager?.goToState(
                LauncherState.NORMAL, true,
                AnimatorListeners.forSuccessCallback { openManageApps() })
        } else {
            openManageApps()
        }
    }

    abstract fun openHiddenApps(source: String)
    /**
     * Opens the system app list, and silently does nothing if no activity handles the intent.
     */
    private fun openManageApps() {
        Crash.logScreenView(Crash.Screens.ManageApps, "MenuScreen", Launcher::class.java)
        startSafeActivity(Intent(ACTION_MANAGE_APPLICATIONS_SETTINGS))
    }

    abstract fun openDrawerSettings()
    /**
     * true stores the Pager type and false stores Drawer; the setting is saved first and then
     * applied to the apps view.
     */
    fun changeDrawerStyle(style: Boolean) {
        AppSettings.get().setDrawerStyle(if (style) AppSettings.DrawerType.Pager else AppSettings.DrawerType.Drawer)
        appsView?.setDrawerMode(style)
    }

    /**
     * Each app is dropped onto the open folder's icon as if dragged from the apps view. Nothing
     * happens if no folder is open or it has no info.
     */
    fun addItemsToFolder(hidden: List<AppInfo?>) {
        val folder = AbstractFloatingView.getOpenView<Folder>(this, AbstractFloatingView.TYPE_FOLDER)
        if (folder?.mInfo != null) {
            val icon = folder.folderIcon
            for (info in hidden) {
                val drag = DropTarget.DragObject(applicationContext)
                drag.dragInfo = info
                drag.dragSource = appsView
                icon.onDrop(drag, false)
            }
        }
    }

    /** A removed app leaves the hidden and search sets; a removed icon pack gives way to the app's own. */
    override fun onPackageRemoved(packageName: String, user: UserHandle) {
        CMMAppFilter.onPackageRemoved(this, packageName, user)
        // Sends the same reset action that ThemeRestartReceiver handles, which puts back the
        // default icon pack and flags a restart.
        if (packageName == AppSettings.get().iconPack) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.dy.theme.action.ACTION_RESET_LAUNCHER"))
        }
    }

    override fun onScreenOnChange(isOn: Boolean) {
        super.onScreenOnChange(isOn)
        // When the screen turns off, the search, the search-bar options and drawer overview are
        // all reset, without animation.
        if (!isOn) {
            searchView?.reset()
            AllAppsFakeQsbLayout.dismissOptions()
            if (appsView != null && appsView.isInOverviewMode) {
                appsView.exitOverviewMode(false)
            }
        }
    }

    public override fun onDestroy() {
        // The receiver is unregistered before the base class tears the activity down.
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(themeRestart)
        searchView?.destroy()
        super.onDestroy()
    }

    /**
     * After the model loads, the launcher moves to the default screen, loads smart folders,
     * refreshes the blurred wallpaper and starts the consent form. The consent result is ignored.
     * The app lock dialog is shown on the main thread only if the welcome wizard did not take over
     * and the app was just updated or a lock prompt is due. Clearing isAppJustUpdated keeps it
     * from showing again for the same update.
     */
    override fun onLoadCompleted() {
        moveToDefault()
        AddFolderItemsTask.loadSmartFoldersIfNotLoaded(this, model)
        BlurImageTask.fetchAndUpdateWallpaper(this)
        ConsentHelper.initConsentForm(this) { _: Boolean? ->
            AppExecutors.executeOnMainThread {
                if (!WelcomeWizard.onLoadComplete(this) && (isAppJustUpdated || CMMAppFilter.hasToShowLockNewUpdate(this))) {
                    isAppJustUpdated = false
                    DialogUtils.showAppLockDialog(this) { openAppLockSetting() }
                }
            }
        }
    }

    private fun moveToDefault() {
        // runOnUiThread runs this at once when already on the UI thread, and otherwise posts it
        // there.
        runOnUiThread { workspace.moveToDefaultScreenNoAmin() }
    }

    /**
     * Any failure to start the activity, such as no matching handler, is swallowed.
     */
    protected fun startSafeActivity(intent: Intent) {
        try {
            startActivity(intent)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Request code 222 makes onActivityResult return the launcher to NORMAL without animation; a
     * null intent is ignored.
     */
    protected fun startSafeActivityForResult(intent: Intent?) {
        if (intent != null)
            try {
                startActivityForResult(intent, 222)
            } catch (ignored: Exception) {
            }
    }


    override fun showAppDrawer() {
        if (!isInState(LauncherState.ALL_APPS)) {
            Crash.logScreenView(Crash.Screens.AllApps, "Gesture", LauncherAllAppsContainerView::class.java)
            stateManager?.goToState(LauncherState.ALL_APPS)
        }
    }

    override fun openSearch(source: String?) {
        if (!isInState(LauncherState.SEARCH)) {
            // The source picks which screen event is logged, and a null source is logged as
            // "unknown". Nothing happens when search is already open.
            if (source == "Gesture") {
                Crash.logScreenView(Crash.Screens.SearchByGesture, source, LauncherSearchContainerView::class.java)
            } else if (source == "LeftPage") {
                Crash.logScreenView(Crash.Screens.SearchByLeftPage, source, LauncherSearchContainerView::class.java)
            } else {
                Crash.logScreenView(Crash.Screens.Search, source ?: "unknown", LauncherSearchContainerView::class.java)
            }
            stateManager?.goToState(LauncherState.SEARCH)
        }
    }

    override fun showMenu(source: String?) {
        // The menu opens only from a settled home screen that has touchable icons and is not on
        // the left page.
        if (isInState(LauncherState.NORMAL) && workspace != null && workspace.canTouchIcons()
            && !workspace.isOnOrMovingToCustomContent
        ) {
            Crash.logScreenView(Crash.Screens.MenuScreen, source ?: "unknown", MenuOverviewLayout::class.java)
            stateManager?.goToState(LauncherState.OPTION_MENU)
        }
    }

    /**
     * The touch position is not used; a long press always opens the same menu.
     */
    override fun showDefaultOptions(x: Float, y: Float) {
        showMenu("Long Press")
    }

    private fun initEffectLayout() {
        val effectView = findViewById<RecyclerView>(R.id.recycler_view_effects)
        // The effect list runs vertically when the device profile uses a vertical bar layout, and
        // horizontally otherwise.
        val layoutManager = LinearLayoutManager(
            this,
            if (mDeviceProfile.isVerticalBarLayout) LinearLayoutManager.VERTICAL else LinearLayoutManager.HORIZONTAL,
            false
        )
        findViewById<View>(R.id.tv_ef_back).setOnClickListener { onBackPressed() }
        effectView.layoutManager = layoutManager

        effectView.adapter = mEffectAdapter
        // Draws the scrim and background bitmaps once the effect list is wired.
        scrimView?.updateBitmap()
        background?.updateBitmap()
    }

    /**
     * A ViewStub leaves the hierarchy once inflated, so the inflated view is cached and returned
     * on later calls. It starts hidden.
     */
    private fun getBoosterContainer(): View? {
        if (boosterContainer == null) {
            val stub = findViewById<ViewStub>(R.id.booster_container)
            boosterContainer = stub?.inflate()
            boosterContainer?.visibility = View.GONE
        }
        return boosterContainer
    }

    fun onBoostCompleted(message: String, isCompleted: Boolean) {
        // The counter goes up on every completion. The result screen shows only in NORMAL with a
        // network and a count above 1, and showing it resets the count to 0. From 0 the next
        // completion gives 1, so a toast is shown, and the one after gives 2, so the result screen
        // shows again. Outside NORMAL the count still rises, and only a toast is shown.
        boostAd++
        if (isInState(LauncherState.NORMAL)) {
            if (Tool.isNetworkAvailable(
                    applicationContext
                )
                && boostAd > 1
            ) {
                CleanWizard.showBoostResult(
                    this,
                    getBoosterContainer(),
                    message, isCompleted
                )
                boostAd = 0
            } else {
                CustomToast.Builder(this)
                    .setMessage(message)
                    .setIcon(com.welrovan.smart.android.beta.widget.R.drawable.ic_cleaner_done)
                    .setTop()
                    .show()
            }
        } else {
            CustomToast.Builder(this)
                .setMessage(message)
                .setIcon(com.welrovan.smart.android.beta.widget.R.drawable.ic_cleaner_done)
                .setTop()
                .show()
        }
    }

    fun setAllAppsButton(allAppsButton: View?) {
        mAllAppsButton = allAppsButton
    }

    fun showWorkspace(animated: Boolean) {
        if (!isInState(LauncherState.NORMAL)) {
            stateManager?.goToState(LauncherState.NORMAL, animated)
        }
    }

    /**
     * With the no-all-apps-icon flag on, the animation starts from the page indicator; otherwise
     * setAllAppsButton must have supplied a button.
     */
    fun getStartViewForAllAppsRevealAnimation(): View {
        return if (FeatureFlags.NO_ALL_APPS_ICON.get()) {
            workspace.getPageIndicator()
        } else mAllAppsButton!!
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The notification access and 990 results turn their feature on only if
        // PermissionUtils.canDrawLock passes, and both return without calling super. Request code
        // 222 returns to NORMAL and then falls through to the base handling.
        if (requestCode == PermissionUtils.REQUEST_NOTIFICATION_ACCESS) {
            if (PermissionUtils.canDrawLock(this)) {
                LockSetting.get().isNotificationEnabled = true
            }
            return
        } else if (requestCode == 990) {
            if (PermissionUtils.canDrawLock(this)) {
                LockSetting.get().isLockScreenEnable = true
                ScreenRecieverService.startService(applicationContext)
            }
            return
        } else if (requestCode == 222) {
            stateManager?.goToState(LauncherState.NORMAL, false)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Reacts to web view updates, launcher theme resets and theme wallpaper changes
    private class ThemeRestartReceiver(var launcherRef: WeakReference<NexusLauncherActivity?>) :
        BroadcastReceiver() {
        /**
         * Handles three actions. A web view reset goes to the left page, and any error there is
         * ignored. A launcher reset puts back the default icon pack and flags a restart. A
         * wallpaper change redraws the bitmaps, or defers that when the launcher is gone.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTION_RESET_WEBVIEW) {
                try {
                    launcherRef.get()?.leftPage?.resetWebView()
                } catch (ignored: Exception) {
                }
                return
            }

            if (intent.action == "com.dy.theme.action.ACTION_RESET_LAUNCHER") {
                // Goes back to the app's own icon pack and flags a restart, which the next
                // onResume or onNewIntent carries out.
                AppSettings.get(context).setIconPack("com.welrovan.smart.android.beta")
                SharedValues.mShouldRestart = true

                try {
                    val launcher = launcherRef.get()
                    if (launcher != null) {
                        // The app list and header are rebuilt on the main thread, while the icon
                        // pack is applied asynchronously and flags the restart again once done.
                        AppExecutors.executeOnMainThread {
                            launcher.appsView?.pagedView?.resetAppList(true)
                            launcher.appsView?.updateHeader()
                        }
                    }
                    CustomIconUtils.applyIconPackAsync(context) {
                        SharedValues.mShouldRestart = true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return
            }
            if (intent.action != null && intent.action == "com.welrovan.smart.android.beta.action.ACTION_THEME_WALLPAPER_CHANGED") {
                // The flag is set first and cleared only when the launcher is still alive. With
                // the launcher gone it stays true, and the next onResume redraws both bitmaps.
                wallpaperLoadingPending = true
                val launcher = launcherRef.get()
                if (launcher != null) {
                    wallpaperLoadingPending = false
                    launcher.background?.updateBitmap()
                    launcher.scrimView?.updateBitmap()
                }
            }
        }
    }

    companion object {
        const val ACTION_RESET_WEBVIEW = "com.welrovan.smart.android.ACTION_WEBVIEW_UPDATED"
        /**
         * Static, so it is shared by onWallpaperColorsChanged, the receiver and onResume, across
         * all instances in the process.
         */
        var wallpaperLoadingPending = false
    }
}
