/*
 * Robolectric tests that walk the theme store through its real screens. Home opens the store, and
 * the store loads top items and pages from the local server. Details, search, download, apply,
 * create, reporting and ad timing are driven by clicks and by intents, which are taken from each
 * shadow activity's queue and started by hand. setUp resets by reflection the static state the
 * store keeps: API clients, the database, the repositories' caches, the icon cache and the
 * night-mode delegates. waitFor moves the main looper's clock in 40 ms steps against real time,
 * because server replies arrive on other threads, and the file-level setNetwork flips the active
 * network between online and offline.
 */
package com.welrovan.smart.android.beta.dytheme

import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.welrovan.smart.android.beta.ApplyThemeActivity
import com.welrovan.smart.android.beta.Launcher
import com.welrovan.smart.android.beta.LauncherApplication
import com.welrovan.smart.android.beta.ServerTestBase
import com.welrovan.smart.android.beta.SharedValues
import com.welrovan.smart.android.beta.dytheme.adapter.DyListAdapter
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.api.DyApiService
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyIconPackRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyLocalPrefRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyThemeRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyWallpaperRepository
import com.welrovan.smart.android.beta.settings.AppSettings
import com.welrovan.smart.android.beta.settings.ui.ThemesActivity
import com.welrovan.smart.android.beta.utils.AppOpenManager
import com.welrovan.smart.android.beta.utils.OnAdDismissListener
import com.welrovan.smart.androidx.themepack.CustomIconUtils
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The theme store's jobs through its screens, from the launcher's themes entry, against the local server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StoreScreensTest : ServerTestBase() {
    /**
     * Each test gets a new application, while the store's static singletons outlive it; setUp
     * resets those singletons.
     */
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Store singletons outlive a test's application: start each test as a fresh process would.
        for ((owner, name) in listOf(ApiService::class.java to "apiService", ApiService::class.java to "database",
                DyApiService::class.java to "apiService", DyApiService::class.java to "database", DyThemesDatabase::class.java to "INSTANCE"))
            // The fields are static, so the receiver is null; clearing them means no client or
            // database made for an earlier application or host carries over.
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        // Reset as a new process would have it, so no start from an earlier test counts as still
        // running.
        ApiService.initializing = false
        // The three repositories are singletons that share the DyRepository base, so one set of
        // fields looked up on the base class serves all three.
        for (repository in listOf(DyThemeRepository.getInstance(), DyWallpaperRepository.getInstance(), DyIconPackRepository.getInstance())) {
            for (name in listOf("database", "localItems", "topItems")) {
                val field = DyRepository::class.java.getDeclaredField(name).apply { isAccessible = true }
                // The lists are emptied in place, not set to null, so the fields still hold lists
                // afterwards.
                if (name == "database") field.set(repository, null) else (field.get(repository) as MutableList<*>).clear()
            }
            repository.dispose()
        }
        CustomIconUtils.onTerminate()
        // The night mode the screens set is process-wide: a new process starts following the system.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        // The delegate list is emptied first because setDefaultNightMode applies to every active
        // delegate, and this keeps it from reaching activities left over from earlier tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // Ads stay off until a test grants consent itself, as the ad tests below do.
        SharedValues.consentGranted = false
        // Online by default; the offline test turns the network off itself.
        setNetwork(true)
        // So home opens as it would on a later launch, not a first one.
        AppSettings.get(app).setAppFirstLaunch(false)
    }

    private fun setNetwork(on: Boolean) = setNetwork(app, on)

    /** Serves the main looper, its clock moving with real time, until done holds. */
    private fun waitFor(seconds: Int = 20, done: () -> Boolean): Boolean {
        // The deadline is in real time, while each round also moves the looper's clock by 40 ms,
        // so delayed posts come due about as fast as real replies arrive.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // idleFor moves the paused clock on and runs everything due by then, including
            // postDelayed work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            if (done()) return true
            // The sleep gives the server and background threads real time to answer and post to
            // the main looper.
            Thread.sleep(10)
        }
        // Returns false on time-out, so callers assert on it; waitFor(n) { false } serves as a
        // plain pause of n seconds.
        return false
    }

    /**
     * setup() runs create, start and resume and makes the screen visible, so its views are laid
     * out on return.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent?): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The next screen started, past the permission requests that home's wizard may make meanwhile. */
    private fun nextOrNull(activity: Activity): Intent? = generateSequence { shadowOf(activity).nextStartedActivity }
        .firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

    /**
     * nextOrNull pops started intents and skips permission requests; generateSequence ends at the
     * first null, so an empty queue gives null and this throws a NullPointerException.
     */
    private fun next(activity: Activity): Intent = nextOrNull(activity)!!

    /** Home's themes entry, then the store with its lists from the server. */
    private fun openStore(): ThemesActivity {
        // Home is built with no intent, as when it is first started.
        val home = open(Launcher::class.java, null)
        // Robolectric does not build the started screen: its intent is taken from home's queue,
        // and the store is built from it by hand.
        home.startThemesActivity("MenuScreen")
        val store = open(ThemesActivity::class.java, next(home))
        // The top themes, then the first page.
        assertTrue(waitFor { (list(store, 0)?.adapter as DyListAdapter<*>?)?.items?.size == 6 })
        // Cleared so later next() calls only see screens the test opens, not anything queued while
        // loading.
        shadowOf(store).clearNextStartedActivities()
        return store
    }

    /** The store's page of the tab (0 themes, 1 wallpapers, 2 downloads), once the pager has made it. */
    private fun page(store: Activity, index: Int): View? {
        val pager = store.findViewById<ViewPager>(R.id.view_pager)
        // Index 2 maps to null: the downloads page has no header title here and is found by its
        // create button instead.
        val title = listOf("Themes", "Wallpapers", null)[index]
        // Only the pages the pager has made so far are its children, so null means that page is
        // not made yet.
        return (0 until pager.childCount).map { pager.getChildAt(it) }.firstOrNull {
            if (title == null) it.findViewById<View>(R.id.btn_create_theme) != null
            else it.findViewById<TextView>(R.id.header_title)?.text == title
        }
    }

    private fun list(store: Activity, index: Int): RecyclerView? = page(store, index)?.findViewById(R.id.recyclerView)

    /**
     * Only the cells laid out now count, not every item the adapter holds.
     */
    private fun names(list: RecyclerView) = (0 until list.childCount).mapNotNull {
        list.getChildAt(it).findViewById<TextView>(R.id.tv_theme_name)?.text?.toString()
    }

    /** The list's cell of the named item, scrolled into view. */
    private fun cell(list: RecyclerView, name: String): View {
        // Items are found by their toString containing name=X, with the comma there so that a name
        // like Ocean would not also match Ocean Night.
        list.scrollToPosition((list.adapter as DyListAdapter<*>).items.indexOfFirst { it.toString().contains("name=$name,") })
        // Two seconds for the scroll to lay the cell out.
        waitFor(2) { false }
        // first() throws if the cell is still not among the children.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_theme_name)?.text == name }
    }

    /**
     * Returns the latest dialog shown by any screen; it stays the latest after it is dismissed,
     * until another one is made.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun message(): String = shadowOf(dialog()).message.toString()

    private fun press(dialog: AlertDialog, which: Int = AlertDialog.BUTTON_POSITIVE) {
        dialog.getButton(which).performClick()
        // The click's handler may post work, so the looper is run before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tapTab(store: Activity, index: Int) {
        val bar = store.findViewById<View>(R.id.bottomBar)
        // The bar's three items are treated as equal thirds, and x is the middle of the one
        // wanted: index 1 on a bar 800 px wide gives 800 × 1.5 / 3 = 400.
        val x = bar.width * (index + 0.5f) / 3
        val time = SystemClock.uptimeMillis()
        // A down and then an up at the same point and time, which the bar takes as a tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, bar.height / 2f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, bar.height / 2f, 0))
        // One second for the pager to switch and make the page.
        waitFor(1) { false }
    }

    /** A details screen opened from a cell of the store (or another list), once its item is shown. */
    private fun <T : Activity> details(from: Activity, cell: View, cls: Class<T>): T {
        cell.performClick()
        // The click only queues the screen's intent; the screen is built from it here.
        val screen = open(cls, next(from))
        // A filled name view means the screen has shown its item.
        assertTrue(waitFor { screen.findViewById<TextView>(R.id.tv_theme_name)?.text?.isNotEmpty() == true })
        return screen
    }

    private fun button(screen: Activity) = screen.findViewById<Button>(R.id.item_btn)

    /** Presses the download button and waits until it offers Apply. */
    private fun download(screen: Activity) {
        button(screen).performClick()
        // The button only shows Apply, enabled, once the download is done, so this waits out the
        // whole download.
        assertTrue(waitFor { button(screen).isEnabled && button(screen).text == "Apply" })
    }

    @Test
    fun storeOpensFromHomeWithItsTabsAndServerItemsAndPages() {
        val store = openStore()
        // Three pages: themes, wallpapers and downloads.
        assertEquals(3, store.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        assertEquals(View.VISIBLE, store.findViewById<View>(R.id.bottomBar).visibility)
        // The spinner going away marks the end of the first load.
        assertTrue(waitFor { store.findViewById<View>(R.id.progress_dy).visibility == View.GONE })
        val themes = list(store, 0)!!
        // Top items first, then the newest page; names, counts and the thumbnails the server serves.
        assertEquals(listOf("Ocean Night", "Forest Calm", "Ruby Lines", "Sunny Fields"), names(themes).take(4))
        val forest = cell(themes, "Forest Calm")
        assertEquals("610 +", forest.findViewById<TextView>(R.id.theme_downloads).text)
        assertTrue(waitFor { forest.findViewById<android.widget.ImageView>(R.id.im_theme_thumb).drawable != null })
        // The request log shows the thumbnail was fetched from the server's files path.
        assertTrue(server.requests().any { it.contains("/files/theme/1/thumb.png") })
        // Scrolling to the end asks for the next page; the last page ends paging, with no item twice.
        themes.scrollBy(0, 5000)
        // canLoadMoreItem turning false is how the repository marks that paging has ended.
        assertTrue(waitFor { !DyThemeRepository.getInstance().canLoadMoreItem() })
        // Page 2 was really asked for, through the themesaftertime query.
        assertTrue(server.requests().any { it.contains("themesaftertime") && it.contains("page=2") })
        assertTrue(waitFor { (themes.adapter as DyListAdapter<*>).items.size == 6 })
        // The bottom bar's second item shows the wallpapers.
        tapTab(store, 1)
        // currentItem 1 shows the tap landed on the middle third of the bar.
        assertEquals(1, store.findViewById<ViewPager>(R.id.view_pager).currentItem)
        assertTrue(waitFor { names(list(store, 1)!!).contains("Deep Blue") })
    }

    @Test
    fun aStoreMadeAgainCallsBackThePagesItShows() {
        // Kept as a controller so recreate() can rebuild the same screen, as a configuration
        // change would.
        val controller = Robolectric.buildActivity(ThemesActivity::class.java, Intent(app, ThemesActivity::class.java)).setup()
        assertTrue(waitFor { (list(controller.get(), 0)?.adapter as DyListAdapter<*>?)?.items?.size == 6 })
        // As after a theme switch: the pager brings back its own pages, and the callbacks reach them.
        val store = controller.recreate().get()
        // The new instance sets its pager adapter again before its pages are checked.
        assertTrue(waitFor { store.findViewById<ViewPager>(R.id.view_pager).adapter != null })
        // fragments is declared on DynamicThemesActivity, a base class of the store, so the field
        // is looked up there and read from the new instance.
        val pages = DynamicThemesActivity::class.java.getDeclaredField("fragments").apply { isAccessible = true }.get(store) as List<*>
        // isAdded on every listed fragment shows the list holds the fragments the pager restored,
        // not new ones that were never attached.
        assertTrue(waitFor(5) { pages.all { (it as androidx.fragment.app.Fragment).isAdded } })
    }

    @Test
    fun offlineFirstStartShowsTheOfflineDialogAndAFailedLoadOffersRetry() {
        // The network goes offline before home opens, so the store's first start sees it.
        setNetwork(false)
        val home = open(Launcher::class.java, null)
        home.startThemesActivity("MenuScreen")
        val offline = open(ThemesActivity::class.java, next(home))
        assertTrue(waitFor { ShadowAlertDialog.getLatestAlertDialog() != null })
        assertEquals("No internet connection", message())
        press(dialog())
        assertTrue(offline.isFinishing)

        // Online, with the server unreachable: the load fails, and Retry loads once it is back.
        setNetwork(true)
        // Online but pointed at an address nothing answers on, so the load itself fails rather
        // than the network check.
        System.setProperty("launcher.server", "http://127.0.0.1:9")
        val store = open(ThemesActivity::class.java, Intent(app, ThemesActivity::class.java))
        // Sixty seconds leaves room for the failed connection attempts before the dialog shows.
        assertTrue(waitFor(60) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        assertEquals("The themes could not be loaded.", message())
        System.setProperty("launcher.server", server.baseUrl())
        ApiService.apiService = null // built on the unreachable address
        // Retry is pressed only after the address is restored and the client dropped, so the new
        // load builds a client on the working server.
        press(dialog())
        assertTrue(waitFor(30) { list(store, 0)?.adapter?.let { it.itemCount > 1 } == true })
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-night")
    fun darkScreensAndTabletColumnsFollowTheScreen() {
        val store = openStore()
        // The night qualifier makes the system dark, and the store follows the system as setUp
        // arranged, so the theme reports dark.
        assertTrue(com.welrovan.smart.android.beta.theme.utils.ThemeUtils.isDark)
        val layout = list(store, 0)!!.layoutManager as androidx.recyclerview.widget.GridLayoutManager
        // The method's qualifiers replace the class's phone ones, so the grid is laid out for a
        // tablet 1280dp wide.
        assertEquals(3, layout.spanCount)
    }

    @Test
    fun themeDetailsDownloadUpdateAndApplyThroughTheApplyScreenToHome() {
        val store = openStore()
        val detail = details(store, cell(list(store, 0)!!, "Ocean Night"), DyThemeDetailActivity::class.java)
        assertEquals("Created by Kenji Mori", detail.findViewById<TextView>(R.id.tv_author).text)
        val tags = detail.findViewById<android.view.ViewGroup>(R.id.flow_tag_layout)
        assertEquals(listOf("#ocean", "#night"), (0 until tags.childCount).map { (tags.getChildAt(it) as TextView).text.toString() })
        val previews = detail.findViewById<android.view.ViewGroup>(R.id.pc_themes_detail).getChildAt(0) as ViewPager
        // The previews pager is the first child of the preview container, with one page per
        // preview.
        assertEquals(2, previews.adapter!!.count)

        download(detail)
        // packFolder finds the pack by type and package name; appfilter.xml there shows the
        // theme's files were written.
        val folder = DyLocalPrefRepository.packFolder(app, "dy_theme", "com.welrovan.theme.ocean_night")
        assertTrue(File(folder, "appfilter.xml").isFile)
        // An older version on the device offers Update, which replaces its files.
        DyLocalPrefRepository.saveThemeVersion(app, "com.welrovan.theme.ocean_night", 1)
        // A file the download does not bring: its removal shows Update replaces the folder rather
        // than adding to it.
        val stale = File(folder, "stale.png").apply { writeText("old") }
        // The screen is opened anew so it reads the lowered version 1 and offers Update.
        val again = details(store, cell(list(store, 0)!!, "Ocean Night"), DyThemeDetailActivity::class.java)
        assertEquals("Update", button(again).text)
        download(again)
        assertFalse(stale.exists())
        // The saved version is now 2, replacing the 1 set above.
        assertEquals(2, DyLocalPrefRepository.loadThemeVersion(app, "com.welrovan.theme.ocean_night", 0))

        // Apply: the apply screen sets the theme's icons and wallpaper, then home shows them.
        val wallpaperId = WallpaperManager.getInstance(app).getWallpaperId(WallpaperManager.FLAG_SYSTEM)
        // With the theme on the device, the button applies it: the details screen closes and
        // queues the apply screen.
        button(again).performClick()
        assertTrue(again.isFinishing)
        val apply = open(ApplyThemeActivity::class.java, next(again))
        // A Settings activity visible to the launcher is added so home lists an app whose icon the
        // pack can replace, which is checked below.
        val settings = ComponentName("com.android.settings", "com.android.settings.Settings")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(app.packageManager).addIntentFilterForActivity(settings,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        var homeIntent: Intent? = null
        // The apply screen only starts home once the icons and wallpaper are set; the intent is
        // kept to build home from.
        assertTrue(waitFor(30) { nextOrNull(apply)?.also { homeIntent = it } != null })
        assertEquals("dy_theme", DyLocalPrefRepository.getIconPackType(app))
        assertEquals("com.welrovan.theme.ocean_night", DyLocalPrefRepository.getIconPack(app))
        assertNotEquals(wallpaperId, WallpaperManager.getInstance(app).getWallpaperId(WallpaperManager.FLAG_SYSTEM))
        val home = open(Launcher::class.java, homeIntent)
        // One pixel of the settings app's icon on home must equal the pack's settings.png, which
        // shows home draws the pack's icon and not the system one.
        val icon = home.appsView.appsStore.apps.first { it.componentName == settings }.icon as BitmapDrawable
        val packIcon = BitmapFactory.decodeFile(File(folder, "icons/settings.png").path)
        assertEquals(packIcon.getPixel(1, 1), icon.bitmap.getPixel(1, 1))
        // Back in the store, the grid marks the applied theme.
        val marked = openStore()
        // im_theme_dl is shown only on the applied theme's cell.
        assertEquals(View.VISIBLE, cell(list(marked, 0)!!, "Ocean Night").findViewById<View>(R.id.im_theme_dl).visibility)
        assertEquals(View.INVISIBLE, cell(list(marked, 0)!!, "Forest Calm").findViewById<View>(R.id.im_theme_dl).visibility)
    }

    @Test
    fun wallpaperDetailsDownloadApplyAndTheGridMarksIt() {
        val store = openStore()
        tapTab(store, 1)
        val walls = list(store, 1)!!
        assertTrue(waitFor { names(walls).contains("Deep Blue") })
        val detail = details(store, cell(walls, "Deep Blue"), DyWallpaperDetailActivity::class.java)
        // Download is offered while the wallpaper is not on the device.
        assertEquals("Download", button(detail).text)
        download(detail)
        // Read after the download, so only applying can change the wallpaper id.
        val before = WallpaperManager.getInstance(app).getWallpaperId(WallpaperManager.FLAG_SYSTEM)
        button(detail).performClick()
        assertTrue(waitFor { WallpaperManager.getInstance(app).getWallpaperId(WallpaperManager.FLAG_SYSTEM) != before })
        // The details screen reports RESULT_OK after applying, and the store acts on that result.
        assertTrue(waitFor { shadowOf(detail).resultCode == Activity.RESULT_OK })
        // Back in the store (request 11), the wallpapers tab marks the applied one.
        shadowOf(store).receiveResult(detail.intent, Activity.RESULT_OK, null)
        // Polled because the list rebinds its cells after the result.
        assertTrue(waitFor { cell(walls, "Deep Blue").findViewById<View>(R.id.im_theme_dl).visibility == View.VISIBLE })
        assertEquals(View.INVISIBLE, cell(walls, "Pine Mist").findViewById<View>(R.id.im_theme_dl).visibility)
    }

    @Test
    fun iconPackReferrerDownloadsThenAppliesKeepingTheWallpaper() {
        val store = openStore()
        // Launched on the main dispatcher, which only runs while waitFor serves the main looper.
        GlobalScope.launch(Dispatchers.Main) { DynamicThemesActivity.handleReferrer(store, "iconpack", "2", "download") }
        // Downloaded icon packs are keyed by a name-based UUID of icon: plus the pack id, here
        // icon:2.
        assertTrue(waitFor { DyLocalPrefRepository.isDownloadedIconPack(app, java.util.UUID.nameUUIDFromBytes("icon:2".toByteArray()).toString()) })
        GlobalScope.launch(Dispatchers.Main) { DynamicThemesActivity.handleReferrer(store, "iconpack", "2", "apply") }
        var applyIntent: Intent? = null
        // The apply request is taken from the store's queue as soon as it appears.
        assertTrue(waitFor { nextOrNull(store)?.also { applyIntent = it } != null })
        // The apply screen learns the pack type from the type extra.
        assertEquals("dy_iconpack", applyIntent!!.getStringExtra("type"))
        // Read before applying, so the check below shows an icon pack keeps the current wallpaper.
        val wallpaperId = WallpaperManager.getInstance(app).getWallpaperId(WallpaperManager.FLAG_SYSTEM)
        val apply = open(ApplyThemeActivity::class.java, applyIntent)
        assertTrue(waitFor(30) { nextOrNull(apply) != null })
        assertEquals("dy_iconpack", DyLocalPrefRepository.getIconPackType(app))
        assertEquals(wallpaperId, WallpaperManager.getInstance(app).getWallpaperId(WallpaperManager.FLAG_SYSTEM))
        // The settings app now gets an icon from the applied pack.
        assertTrue(CustomIconUtils.getIcon(app, ComponentName("com.android.settings", "com.android.settings.Settings")) != null)
    }

    @Test
    fun searchByTextAuthorTagCategoryAndColour() {
        val store = openStore()
        // A query typed right after the store's search screen opens.
        page(store, 0)!!.findViewById<View>(R.id.adapter_search).performClick()
        val bySearch = open(DySearchThemeActivity::class.java, next(store))
        // onEditorAction with the search action takes the same path as the keyboard's search key.
        bySearch.findViewById<EditText>(R.id.tv_search).apply { setText("neon"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        assertTrue(waitFor { names(bySearch.findViewById(R.id.recyclerView)) == listOf("Neon Pulse") })

        val detail = details(store, cell(list(store, 0)!!, "Ocean Night"), DyThemeDetailActivity::class.java)
        // Tapping the author opens a search for that author.
        detail.findViewById<View>(R.id.tv_author).performClick()
        val byAuthor = open(DySearchThemeActivity::class.java, next(detail))
        val results = byAuthor.findViewById<RecyclerView>(R.id.recyclerView)
        // Compared as a set, since the author's results may come back in any order.
        assertTrue(waitFor { names(results).toSet() == setOf("Ocean Night", "Midnight Mono") })
        val search = byAuthor.findViewById<EditText>(R.id.tv_search)
        search.setText("neon")
        // A query typed in an author search replaces the author filter, leaving only the text
        // match.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(waitFor { names(results) == listOf("Neon Pulse") })

        val tags = detail.findViewById<android.view.ViewGroup>(R.id.flow_tag_layout)
        // The first tag, #ocean, opens a search by that tag.
        tags.getChildAt(0).performClick()
        val byTag = open(DySearchThemeActivity::class.java, next(detail))
        assertTrue(waitFor { names(byTag.findViewById(R.id.recyclerView)) == listOf("Ocean Night") })

        val categories = page(store, 0)!!.findViewById<RecyclerView>(R.id.categories)
        // The first category opens a category search; its contents are not fixed here, so any
        // result will do.
        categories.getChildAt(0).performClick()
        val byCategory = open(DySearchThemeActivity::class.java, next(store))
        assertTrue(waitFor { names(byCategory.findViewById(R.id.recyclerView)).isNotEmpty() })

        // Colour search is opened through openSearch, with the colour entity serialized to JSON by
        // Gson.
        DySearchThemeActivity.openSearch(store, TagType.Wallpaper, com.welrovan.smart.android.beta.dytheme.db.QueryType.COLOR,
            com.google.gson.Gson().toJson(com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity(id = 6, name = "Purple", time = 0, type = TagType.Wallpaper, count = 1)))
        val byColour = open(DySearchThemeActivity::class.java, next(store))
        assertTrue(waitFor { names(byColour.findViewById(R.id.recyclerView)) == listOf("Violet Glow") })
    }

    @Test
    fun likeAndReportFromTheDetailsReachTheServer() {
        val store = openStore()
        val detail = details(store, cell(list(store, 0)!!, "Forest Calm"), DyThemeDetailActivity::class.java)
        // The count shows as N +, so the suffix is cut off to read N.
        val likes = detail.findViewById<TextView>(R.id.item_theme_likes).text.toString().removeSuffix(" +").toInt()
        detail.findViewById<View>(R.id.btn_like).performClick()
        // A like adds one to the shown count, so 12 + becomes 13 +.
        assertTrue(waitFor { detail.findViewById<TextView>(R.id.item_theme_likes).text == "${likes + 1} +" })
        // The like is sent as a PATCH to the theme's like path.
        assertTrue(server.requests().any { it.startsWith("PATCH") && it.contains("theme/1/like") })

        detail.findViewById<View>(R.id.btn_report).performClick()
        val form = dialog()
        // The report dialog's custom view holds the fields in order: reason first, notes second.
        val fields = shadowOf(form).view as android.view.ViewGroup
        (fields.getChildAt(1) as EditText).setText("only notes")
        press(form)
        // Counted after the notes-only attempt; three seconds later the count must be unchanged,
        // so nothing was sent.
        val reports = server.reports().size
        waitFor(3) { false }
        assertEquals(reports, server.reports().size)
        detail.findViewById<View>(R.id.btn_report).performClick()
        val second = dialog()
        ((shadowOf(second).view as android.view.ViewGroup).getChildAt(0) as EditText).setText("Copied art")
        press(second)
        // With a reason filled in, exactly one report arrives, carrying that reason.
        assertTrue(waitFor { server.reports().size == reports + 1 })
        assertEquals("Copied art", server.reports().last().reason)
    }

    @Test
    fun createdThemeFromADownloadedThemeAndWallpaperListsUnderDownloads() {
        val store = openStore()
        // Waits for the wallpapers page as well, since an item is picked from its list below.
        assertTrue(waitFor { (list(store, 1)?.adapter as DyListAdapter<*>?)?.items?.size == 6 })
        val theme = (list(store, 0)!!.adapter as DyListAdapter<*>).items.first { it.toString().contains("name=Ruby Lines,") }
        val wall = (list(store, 1)!!.adapter as DyListAdapter<*>).items.first { it.toString().contains("name=Red Waves,") }
        var downloaded = 0
        // Downloaded through the repositories, not the screens; the last lambda counts successes,
        // so 2 means both are in.
        DyThemeRepository.getInstance().download(app, theme as DyThemeEntity, true, {}) { ok, _ -> if (ok) downloaded++ }
        DyWallpaperRepository.getInstance().download(app, wall as DyWallpaperEntity, false, {}) { ok, _ -> if (ok) downloaded++ }
        assertTrue(waitFor { downloaded == 2 })
        tapTab(store, 2)
        val downloads = list(store, 2)!!
        // Compared as a set, since the downloads page may list them in either order.
        assertTrue(waitFor { names(downloads).toSet() == setOf("Ruby Lines", "Red Waves") })

        page(store, 2)!!.findViewById<View>(R.id.btn_create_theme).performClick()
        // Kept so the same intent can be handed back as the result below.
        val request = next(store)
        val create = open(CreateDyThemeActivity::class.java, request)
        val items = create.findViewById<RecyclerView>(R.id.recyclerView)
        // Both downloaded items, a theme and a wallpaper, are listed and the loading spinner is
        // gone.
        assertTrue(waitFor { items.childCount == 2 && create.findViewById<View>(R.id.progressbar).visibility == View.GONE })
        // Picks the second item; wallpaper mode then lists only the one wallpaper, which is picked
        // as well.
        items.getChildAt(1).performClick()
        create.findViewById<View>(R.id.mode_wallpaper).performClick()
        assertTrue(waitFor { items.childCount == 1 })
        items.getChildAt(0).performClick()
        create.findViewById<View>(R.id.btn_save).performClick()
        val save = dialog()
        save.findViewById<EditText>(R.id.editTextFilename).setText("My Ruby")
        press(save)
        // Saved as My Ruby, the new theme's package is the base package plus .custom.my_ruby:
        // lower case, with the space turned into an underscore.
        val folder = File(DyLocalPrefRepository.themeDir(app, "com.welrovan.theme.ruby_lines.custom.my_ruby"), "wallpaper.png")
        assertTrue(waitFor { folder.isFile && create.findViewById<View>(R.id.progressbar).visibility == View.GONE })
        assertTrue(File(folder.parentFile, "appfilter.xml").isFile)
        // The theme's wallpaper is a byte-for-byte copy of the downloaded one.
        assertTrue(DyWallpaperRepository.getInstance().getDownloadFile(app, wall).readBytes().contentEquals(folder.readBytes()))
        // Back in the store (request 11), the downloads tab lists the new theme.
        create.finish()
        // Even RESULT_CANCELED makes the downloads page reload.
        shadowOf(store).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertTrue(waitFor { names(downloads).contains("My Ruby") })
    }

    @Test
    fun proThemeShowsTheWatchButtonAndStaysLockedUnlessTheNoAdsPathGrantsIt() {
        val store = openStore()
        val themes = list(store, 0)!!
        val pro = cell(themes, "Neon Pulse")
        // The pro badge marks the theme as locked.
        assertEquals(View.VISIBLE, pro.findViewById<View>(R.id.im_theme_pro).visibility)
        val entity = (themes.adapter as DyListAdapter<*>).items.first { it.toString().contains("name=Neon Pulse,") } as DyThemeEntity
        // No rewarded ad has loaded, so the code's own gate offers no ad.
        assertFalse(store.shouldShowWatchButton(entity))
        // Ads on (consent, AdMob ready, ten seconds after launch): the rewarded ad never loads, nothing opens.
        SharedValues.consentGranted = true
        SharedValues.adMobLoaded = true
        // appLaunchTime 0 puts the launch long ago, well past the ten-second wait.
        SharedValues::class.java.getDeclaredField("appLaunchTime").apply { isAccessible = true }.setLong(null, 0L)
        pro.performClick()
        // The click asks with a dialog instead of opening the details.
        assertEquals("Watch a short video to unlock this theme.", message())
        press(dialog())
        waitFor(2) { false }
        // Nothing is started: with no ad shown, the details stay shut.
        assertEquals(null, nextOrNull(store))
        assertFalse(DyLocalPrefRepository.isUnlocked(app, TagType.Theme, 3))
        // With AdMob off, ThemesActivity.startWatch grants the reward: the theme unlocks and its details open.
        SharedValues.adMobLoaded = false
        // Same click, same dialog; pressing it now takes the path without ads.
        pro.performClick()
        press(dialog())
        assertEquals(DyThemeDetailActivity::class.java.name, next(store).component!!.className)
        assertTrue(DyLocalPrefRepository.isUnlocked(app, TagType.Theme, 3))
        // Once unlocked, the click goes straight to the details with no dialog.
        pro.performClick()
        assertEquals(DyThemeDetailActivity::class.java.name, next(store).component!!.className)
    }

    @Test
    fun interstitialsFromTheThirdResultApartAndNotRightAfterARewardedAd() {
        val store = openStore()
        SharedValues.consentGranted = true
        var shows = 0
        // An ad object whose show only counts calls; it keeps no callback, so no dismissal ever
        // follows.
        store.mInterstitialAdMob = object : InterstitialAd() {
            override fun getFullScreenContentCallback(): FullScreenContentCallback? = null
            override fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {}
            override fun show(activity: Activity) {
                shows++
            }
        }
        // 0 means no interstitial has been shown yet, so only the count of results decides.
        ThemesActivity.lastInterstitialTime = 0
        // One result: start a screen for request 5, take its intent from the queue and hand
        // RESULT_OK straight back.
        fun result() {
            store.startActivityForResult(Intent(app, DySearchThemeActivity::class.java), 5)
            shadowOf(store).receiveResult(next(store), Activity.RESULT_OK, null)
        }
        result()
        result()
        // Two results are not enough for an ad.
        assertEquals(0, shows)
        result()
        // The third result shows the first ad.
        assertEquals(1, shows)
        // Thirty seconds at least between two.
        result()
        // The fourth result comes right after a show, inside the gap.
        assertEquals(1, shows)
        // Moving the last show 31 s back puts the next result past the gap.
        ThemesActivity.lastInterstitialTime -= 31_000
        result()
        assertEquals(2, shows)
        // None in the two minutes after a rewarded ad.
        ThemesActivity.lastInterstitialTime = 0
        // A rewarded ad just now blocks the interstitial even though none was shown before.
        store.lastRewardedShowTime = System.currentTimeMillis()
        result()
        assertEquals(2, shows)
        // AdMob interstitial loads back off: five minutes after an error, two after a load.
        ThemesActivity.setAdMobInterstitialError()
        assertFalse(ThemesActivity.shouldLoadAdMobInterstitial())
        ThemesActivity.setAdMobInterstitialLoaded()
        assertFalse(ThemesActivity.shouldLoadAdMobInterstitial())
    }

    @Test
    fun appOpenAdOnlyInTheStoreAndItsRequestsTenMinutesApart() {
        // lastRequestTime is a private static, read and set by reflection throughout the test.
        val lastRequest = AppOpenManager::class.java.getDeclaredField("lastRequestTime").apply { isAccessible = true }
        lastRequest.setLong(null, 0L)
        val manager = AppOpenManager(app as LauncherApplication)
        val answers = mutableListOf<Boolean>()
        // A listener that names the screen the ad would cover and records each adShowed answer.
        fun from(activity: Activity) = object : OnAdDismissListener {
            override fun onAdDismissed() {}
            override fun adShowed(succ: Boolean) {
                answers += succ
            }
            override fun getActivity() = activity
        }
        // Built but not set up: home only has to exist as the screen.
        manager.showOpenAd(from(Robolectric.buildActivity(Launcher::class.java).get()))
        assertTrue(answers.isEmpty())
        assertEquals(0L, lastRequest.getLong(null))
        // In the store, with none ready, the store goes on at once and an ad is requested.
        val store = Robolectric.buildActivity(ThemesActivity::class.java).get()
        manager.showOpenAd(from(store))
        // false: no ad was ready, so none showed and the store was told to go on.
        assertEquals(listOf(false), answers)
        assertNotEquals(0L, lastRequest.getLong(null))
        shadowOf(Looper.getMainLooper()).idle()
        // The next request waits ten minutes from the last.
        val nineMinutesAgo = System.currentTimeMillis() - 9 * 60_000
        lastRequest.setLong(null, nineMinutesAgo)
        manager.showOpenAd(from(store))
        // Nine minutes is too soon: the time is unchanged, so no request went out.
        assertEquals(nineMinutesAgo, lastRequest.getLong(null))
        // Eleven minutes back is past ten, so the next call requests again and moves the time.
        lastRequest.setLong(null, nineMinutesAgo - 2 * 60_000)
        manager.showOpenAd(from(store))
        assertTrue(lastRequest.getLong(null) > nineMinutesAgo)
        // The three store calls each answered false, with no ad ready for any of them.
        assertEquals(listOf(false, false, false), answers)
    }
}

/** Robolectric reports no network by default: gives the active network internet over wifi, or takes it away. */
internal fun setNetwork(context: Context, on: Boolean) {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No capabilities for offline; internet over wifi for online.
    val capabilities = if (!on) null else ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    }
    // Set on the network that is active now, the one whose capabilities the app checks.
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}
