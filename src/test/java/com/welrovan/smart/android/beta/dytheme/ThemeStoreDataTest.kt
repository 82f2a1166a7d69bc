/*
 * Robolectric tests that drive the theme store's API singletons, Room database and repositories
 * against the local test server from ServerTestBase. Before each test, freshState resets static
 * fields by reflection, so every test starts with no client, no cached database and the network
 * on. Suspending work goes through await, which runs it on an IO thread while the main looper is
 * idled, so anything the code posts to Dispatchers.Main can finish. Each test then compares what
 * the repositories and DAOs hold with what the server reports, such as its map of users.
 */
package com.welrovan.smart.android.beta.dytheme

import android.app.Application
import android.content.Context
import android.os.Looper
import com.welrovan.smart.android.beta.ServerTestBase
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.api.DyApiService
import com.welrovan.smart.android.beta.dytheme.api.initDy
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.InitResult
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.repository.DyIconPackRepository
import com.welrovan.smart.android.beta.dytheme.repository.DyThemeRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Rules the theme store's data jobs rest on, against the local server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThemeStoreDataTest : ServerTestBase() {
    /**
     * The Robolectric application, used by the API calls, by the shared preferences that uuid()
     * reads and by the network switch.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test. Every name passed to clear must match a declared static field
     * exactly, because getDeclaredField throws NoSuchFieldException for an unknown name and the
     * test then fails.
     */
    @Before
    fun freshState() {
        // The API objects and the database are process singletons: start each test as a new process would.
        clear(ApiService::class.java, "apiService", "database", "initializing", "clientIntTime", "errorOnIntercept", "errorCount")
        // The icon-pack API keeps the same kind of static state, so it is reset as well.
        clear(DyApiService::class.java, "apiService", "database", "initializing", "clientIntTime", "errorOnIntercept")
        // Reset after the API objects, which hold a database field of their own.
        clear(DyThemesDatabase::class.java, "INSTANCE")
        // Network starts on in every test. A test that turns it off is restored here before the
        // next one runs.
        setNetwork(true)
    }

    /**
     * Sets each named static field of owner: primitive booleans become false, longs 0L, ints 0,
     * and every other type null. Passing null as the receiver to field.set works only for static
     * fields.
     */
    private fun clear(owner: Class<*>, vararg names: String) = names.forEach { name ->
        val field = owner.getDeclaredField(name).apply { isAccessible = true }
        // The reset value must fit the primitive type exactly, because setting null into an int or
        // boolean field throws IllegalArgumentException. That is why the value is chosen by type.
        field.set(null, when (field.type) {
            java.lang.Boolean.TYPE -> false
            java.lang.Long.TYPE -> 0L
            java.lang.Integer.TYPE -> 0
            else -> null
        })
    }

    /** Runs the work off the main thread while the main looper (Dispatchers.Main) is served. */
    private fun <T> await(block: suspend () -> T): T {
        // The block runs on an IO thread, which leaves the test thread free to pump the main
        // looper.
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        // Robolectric's main looper does not advance while the test thread waits, so work
        // dispatched to Dispatchers.Main would never run and the job could hang. Idling it every 5
        // ms lets those posts complete.
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The job has already completed, so runBlocking returns at once, and await rethrows any
        // exception the block threw.
        return runBlocking { job.await() }
    }

    /**
     * Reads the stored user id. The empty-string default means a missing key reads as empty.
     */
    private fun uuid() = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).getString("uuid", "")!!

    /**
     * Shortcut to the ServerTestBase helper with this test's context.
     */
    private fun setNetwork(on: Boolean) = setNetwork(context, on)

    @Test
    fun initResultsAndUserCreation() {
        // Network is turned off first, so init has to report the failure without reaching the
        // server.
        setNetwork(false)
        assertEquals(InitResult.FAILED_NO_NETWORK, await { ApiService.init(context) })
        // initDy stops on it and leaves nothing half done.
        await { coroutineScope { initDy(context) } }
        assertFalse(ApiService.isInitialized())
        // The empty uuid shows that no user id was saved during the failed attempt.
        assertEquals("", uuid())
        setNetwork(true)
        // The app start: initDy creates the user, keeps its uuid and builds the client with it.
        ApiService.initDy(context)
        val start = System.currentTimeMillis()
        // Polls every 20 ms for up to 20 seconds, until a uuid is stored, the client exists and
        // the initializing flag is down. On timeout the asserts below fail instead of the test
        // hanging.
        while ((uuid().isEmpty() || !ApiService.isInitialized() || ApiService.initializing) && System.currentTimeMillis() - start < 20_000) Thread.sleep(20)
        val uuid = uuid()
        assertTrue(server.users().containsKey(uuid))
        assertEquals("beta", server.users().getValue(uuid)["app_type"])
        // A later init reuses the stored uuid instead of creating another user.
        val users = server.users().size
        // Only the client is dropped and the stored uuid stays, so init must rebuild the client
        // from the saved id.
        clear(ApiService::class.java, "apiService")
        assertEquals(InitResult.SUCCESS, await { ApiService.init(context) })
        assertEquals(uuid, uuid())
        // The user count is unchanged, which proves that no second registration was sent.
        assertEquals(users, server.users().size)
    }

    @Test
    fun firstLoadPagesToTheEndAndMergesRoom() {
        val repository = DyThemeRepository()
        // First page of the top list, at offset 0. The third value is the success flag, and the
        // middle one is not needed here.
        val (topThemes, _, ok) = await { ApiService.getTopAll(context, 0) }
        assertTrue(ok)
        repository.setTopItems(topThemes)
        var mastersLoaded = false
        // loadMasters reports through a callback. The flag is set inside the awaited block, so it
        // can be read once await returns.
        await { repository.loadMasters(context) { mastersLoaded = it } }
        assertTrue(mastersLoaded)
        val database = ApiService.getDatabase(context)
        // The master load stored exactly three categories with the Theme tag in Room.
        assertEquals(3, await { database.dyCategoriesDao().getCategories(TagType.Theme) }.size)

        var pages = 0
        // The cap of 5 stops the loop if canLoadMoreItem never turns false. The expected count is
        // 2.
        while (repository.canLoadMoreItem() && pages < 5) {
            await { repository.loadItems(context) }
            pages++
        }
        // 6 active themes in pages of 4: two pages, then paging ends and Room's themes join the list.
        assertEquals(2, pages)
        assertEquals(6, await { database.dyThemesDao().getThemes() }.size)
        // The ids are compared as a set, so order and repeats do not matter: ids 1 to 6 must all
        // be present and no others.
        assertEquals((1..6).toSet(), repository.getItems().map { it.id }.toSet())
    }

    @Test
    fun incrementalMasterMergesAndDisablesInactiveItems() {
        val database = ApiService.getDatabase(context)
        // Seeds a stale category 1 and a local theme 7. This gives the sync a row to overwrite and
        // a theme to disable.
        await {
            database.dyCategoriesDao().upsert(DyCategoryEntity(id = 1, name = "Old name", time = 0L, type = TagType.Theme, count = 9))
            database.dyThemesDao().upsert(DyThemeEntity(id = 7, uuid = "u7", name = "Old Paper", packageName = "p7"))
        }
        // Null is the result this test expects from a sync, and it checks for it on both calls.
        assertEquals(null, await { ApiService.loadThemeMaster(context) })
        val categories = await { database.dyCategoriesDao().getCategories(TagType.Theme) }
        // The server's row replaced the stored one of the same id and type, no second row came in.
        assertEquals(3, categories.size)
        assertEquals("Nature", categories.single { it.id == 1 }.name)
        // Theme 7 is inactive on the server: disabled locally, so it leaves the local lists.
        assertFalse(await { database.dyThemesDao().getThemes() }.any { it.id == 7 })
        // A second sync asks only for what changed after the newest stored entry and changes nothing.
        assertEquals(null, await { ApiService.loadThemeMaster(context) })
        // There are still three categories, so the incremental request added no duplicate rows.
        assertEquals(3, await { database.dyCategoriesDao().getCategories(TagType.Theme) }.size)

        // Icon packs: their master's inactive ids are disabled the same way.
        await { database.dyIconPacksDao().insertIconPacks(listOf(DyIconPackRepositoryTestPack.pack(4))) }
        // Pack 4 was seeded just before, so its absence after the icon master sync shows that the
        // inactive id was applied.
        assertEquals(null, await { DyApiService.loadIconPackMaster(context) })
        assertFalse(await { database.dyIconPacksDao().getAllIconPacks() }.any { it.id == 4 })
    }

    @Test
    fun unauthorisedClientIsResetOnceAndRetried() {
        // A working client is built first. Its user is then removed on the server, so the next
        // request is rejected.
        assertEquals(InitResult.SUCCESS, await { ApiService.init(context) })
        val first = uuid()
        server.removeUser(first)
        // Starts as a non-null text, so the null check below passes only if the error callback
        // actually ran with a null message.
        var error: String? = "not called"
        val theme = await { ApiService.loadTheme(context, "2", "", { error = it }) }
        // The 401 made a new user, and the same request went through with it.
        assertEquals("Ocean Night", theme?.name)
        assertEquals(null, error)
        assertNotEquals(first, uuid())
        // The new id is also known to the server.
        assertTrue(server.users().containsKey(uuid()))
        // Without network no request is made and the caller hears why.
        setNetwork(false)
        val messages = mutableListOf<String?>()
        // The callback receives three values, and only the message is collected. Exactly one call
        // is expected.
        await { ApiService.getThemes(context, 1, 0, { _, _, message -> messages += message }) }
        assertEquals(listOf("Themes=> No Internet connection"), messages)
    }

    @Test
    fun failedDownloadEndsAndIconPagesEnd() {
        // The server does not serve this file path, so the download has to fail.
        val theme = DyThemeEntity(id = 99, uuid = "none", name = "Missing", packageName = "com.example.none",
            filePath = "/files/theme/99/none.zip")
        var result: Pair<Boolean, File?>? = null
        // download is not awaited. It reports through its callbacks, and the last one receives
        // whether it finished and the file.
        DyThemeRepository().download(context, theme, true, {}, { done, file -> result = done to file })
        val start = System.currentTimeMillis()
        // Polls for up to 20 seconds while pumping the main looper, in case the completion
        // callback is posted there.
        while (result == null && System.currentTimeMillis() - start < 20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The server has no such file: the caller is told, instead of waiting forever.
        assertEquals(false to null, result)

        val icons = DyIconPackRepository()
        // One load is enough for icon packs: after it, no further page is offered, and the list
        // holds ids 1 to 3.
        await { icons.loadItems(context) }
        assertFalse(icons.canLoadMoreItem())
        assertEquals(setOf(1, 2, 3), icons.getItems().map { it.id }.toSet())
    }
}

/**
 * Builds an icon pack row with only id, uuid and name set. It seeds the pack that the icon master
 * sync is expected to disable.
 */
private object DyIconPackRepositoryTestPack {
    fun pack(id: Int) = com.welrovan.smart.android.beta.dytheme.db.entity.DyIconPackEntity(id = id, uuid = "icon$id", name = "Pack $id")
}
