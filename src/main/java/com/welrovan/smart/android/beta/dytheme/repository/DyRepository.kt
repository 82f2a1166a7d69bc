/*
 * Provides a shared base for repositories that page items of type T from a remote API, fall back
 * to items stored on the device, and download or unpack an item's file. loadMasters first compares
 * the newest local tag, color and category times in the database with server times kept in shared
 * preferences, and refreshes master data when any local time is older. loadItems then drives
 * paging through loadRemote, or reads stored items when offline. The fields loading, page and
 * canLoadMore and the item lists are shared across these calls, and each load ends by notifying
 * the registered observers through prepareLoading or sendToUI. Subclasses supply the API calls,
 * URLs, storage locations and list merging through the abstract members.
 */
package com.welrovan.smart.android.beta.dytheme.repository

import android.content.Context
import android.os.Build
import android.util.Log
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.dytheme.api.ApiService
import com.welrovan.smart.android.beta.dytheme.api.RxUpdateObserver
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase
import com.welrovan.smart.android.beta.dytheme.db.TagType
import com.welrovan.smart.android.beta.dytheme.utils.convertMillisToISO8601
import com.welrovan.smart.android.beta.dytheme.utils.parseTimeToMs
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class DyRepository<T : Any> : IDyRepository<T> {

    companion object {
        const val THEME_PATH = "theme"
        const val ICON_PATH = "iconPack"
        const val WALLPAPER_PATH = "wallpaper"
        private const val LOG_TAG = "DyRepository"

        /**
         * Returns the gaps in the ordered numbers, counted from min,
         * as single values ("n") or ranges ("from-to").
         */
        @JvmStatic
        protected fun getMissingIndex(numbers: List<Int>, min: Int = 1): List<String> {
            val missingList = mutableListOf<String>()
            val missingItems = mutableListOf<Int>()
            // previous starts one below min, so min itself is reported missing unless it is
            // listed. The loop expects ascending input, and equal neighbours add nothing because
            // their gap is zero.
            var previous = min - 1

            for (number in numbers) {
                // Example with [1, 2, 5, 7] and min 1: the gap from 2 to 5 is 3, which gives
                // "3-4"; the gap from 5 to 7 is 2, which gives "6"; the result is ["3-4", "6"].
                if (number - previous > 2) {
                    previous++
                    val rangeEnd = number - 1
                    logMessage("{$previous,${rangeEnd}},")
                    // until excludes number, so previous 3 and number 5 record the items 3 and 4.
                    missingItems.addAll((previous until number).toList())
                    missingList.add("$previous-$rangeEnd")
                } else if (number - previous > 1) {
                    previous++
                    logMessage("{$previous},")
                    missingList.add("$previous")
                    missingItems.add(previous)
                }
                previous = number
            }

            // missingItems is only logged; the caller receives the strings in missingList.
            logMessage(missingItems.toString())
            return missingList.toList()
        }

        /**
         * Writes every message in this class at debug level under the one shared tag.
         */
        fun logMessage(message: String) {
            Log.d(LOG_TAG, message)
        }
    }

    @get:JvmName("database")
    protected lateinit var database: DyThemesDatabase
    /**
     * True while a load runs. loadItems returns early while it is set, and sendToUI and the end of
     * loadMasters clear it.
     */
    internal var loading = false
    /**
     * Last remote page requested. loadRemote increments it before the request, so the first
     * request after construction or dispose asks for page 1.
     */
    protected var page = 0
    private var topItemsLoaded = false

    protected val remoteItems = mutableListOf<T>()
    protected val localItems = mutableListOf<T>()
    protected val topItems = mutableListOf<T>()
    private var baseStorageUrl = ""
    /**
     * Cleared by an empty page, by reaching the page limit, by an error with no items, or by going
     * offline; here only dispose sets it back to true.
     */
    protected var canLoadMore = true
    /**
     * Keyed by a caller-chosen string so each caller can replace or remove its own observer; each
     * observer receives onUpdate with the loading flag.
     */
    internal val observers = mutableMapOf<String, RxUpdateObserver>()

    override fun canLoadMoreItem(): Boolean {
        return canLoadMore
    }

    override fun isLoading(): Boolean {
        return loading
    }

    override fun getStorageUrl(): String {
        // An empty value, which is also what loadMasters stores when preferences hold no URL,
        // falls back to ApiService.BASE_FILE_URL.
        return if (baseStorageUrl.isEmpty()) {
            ApiService.BASE_FILE_URL
        } else {
            baseStorageUrl
        }
    }

    /**
     * A new key is added. An existing key is replaced only on API 24 and above, where Map.replace
     * is available; on older versions the first observer under that key stays.
     */
    override fun attachObserver(key: String, obs: RxUpdateObserver) {
        if (!observers.containsKey(key)) {
            observers[key] = obs
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            observers.replace(key, obs)
        }
    }

    /**
     * Replaces the whole list rather than appending; loadMasters notifies observers early when
     * this list is not empty.
     */
    override fun setTopItems(topItems: List<T>) {
        this.topItems.clear()
        this.topItems.addAll(topItems)
        topItemsLoaded = true
    }

    /**
     * load local and remote masters from different sources
     * @param context
     * @return void
     */
    protected suspend fun loadMasters(
        context: Context,
        type: TagType,
        callback: suspend (Boolean) -> Unit
    ) {
        // Must run before the DAOs below are used, because database is lateinit and reading it
        // uninitialised throws.
        checkInitDb(context)

        withContext(Dispatchers.IO) {
            loading = true
            var masterLoaded = false
            val pref = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE)
            // Server times default to 0 when never stored, and local DAO results default to 0L
            // when null. A fresh install with no server times therefore skips the master refresh.
            val lastServerTagUpdate = pref.getLong("lastTagUpdate_${type.name}", 0)
            val lastServerColorUpdate = pref.getLong("lastColorUpdate_${type.name}", 0)
            val lastServerCategoryUpdate = pref.getLong("lastCategoryUpdate_${type.name}", 0)
            val latestLocalColor = database.dyColorsDao().getLatestTimeColors(type) ?: 0L
            val latestLocalCategory = database.dyCategoriesDao().getLatestTimeCategory(type) ?: 0L
            val latestLocalTag = database.dyTagsDao().getLatestTimeTags(type) ?: 0L

            logMessage("${type.name} TAG=> LOCAL $latestLocalTag= ${convertMillisToISO8601(latestLocalTag)} , SERVER $lastServerTagUpdate= ${convertMillisToISO8601(lastServerTagUpdate)}  DIFF=>${lastServerTagUpdate - latestLocalTag}")
            logMessage("${type.name} CAT=> LOCAL $latestLocalCategory= ${convertMillisToISO8601(latestLocalCategory)} , SERVER $lastServerCategoryUpdate= ${convertMillisToISO8601(lastServerCategoryUpdate)} DIFF=>${lastServerCategoryUpdate - latestLocalCategory}")
            logMessage("${type.name} COLOR=> LOCAL $latestLocalColor= ${convertMillisToISO8601(latestLocalColor)} , SERVER $lastServerColorUpdate= ${convertMillisToISO8601(lastServerColorUpdate)} DIFF=>${lastServerColorUpdate - latestLocalColor}")

            // Any one local time older than its server time triggers a single refresh of all
            // master data. For example, a local tag time of 1000 against a server time of 2000
            // refreshes even if colors and categories are current.
            if (latestLocalTag < lastServerTagUpdate ||
                latestLocalColor < lastServerColorUpdate ||
                latestLocalCategory < lastServerCategoryUpdate
            ) {
                val masterError = loadRemoteMaster(context)
                // loadRemoteMaster signals success by returning null; any non-null string counts
                // as an error message.
                masterLoaded = masterError == null
                logMessage(
                    "Loaded Local :Success:${masterError == null}  ${type.name} " +
                            "=> Testing=> ${
                                convertMillisToISO8601(
                                    lastServerTagUpdate
                                )
                            }  again => ${
                                convertMillisToISO8601(
                                    parseTimeToMs(
                                        convertMillisToISO8601(
                                            lastServerTagUpdate
                                        )
                                    )
                                )
                            }"
                )
            }

            baseStorageUrl = pref.getString("storage_url_${type.name}", "") ?: ""
            // Both lists are emptied before initLatestTime, so the item state is rebuilt on each
            // master load.
            remoteItems.clear()
            localItems.clear()
            val prefUpdatedTime = pref.getLong("lastUpdate_${type.name}", 0)
            initLatestTime(context, prefUpdatedTime)

            // When paging has already finished, stored items are read now, and finding any counts
            // as loaded master data.
            if (!canLoadMore) {
                val storedItems = getLocalItems(context)
                if (storedItems.isNotEmpty()) {
                    localItems.addAll(storedItems)
                    masterLoaded = true
                }
            }

            if (topItems.isNotEmpty()) {
                sendToUI()
            }

            if (!masterLoaded) {
                // Falls back to true when at least one server master time is above 0, even if no
                // refresh ran in this call.
                masterLoaded = !(lastServerTagUpdate <= 0 && lastServerColorUpdate <= 0 && lastServerCategoryUpdate <= 0)
            }

            loading = false
            // The callback runs inside the IO context, not on the main thread.
            callback(masterLoaded)
        }
    }

    /**
     * load items from remote when network is available,
     * otherwise from local storage
     * @param context
     */
    override suspend fun loadItems(
        context: Context,
    ) {
        // A second call during a running load is dropped, not queued.
        if (loading)
            return
        // Once paging has ended nothing is fetched; observers are only told that loading finished.
        if (!canLoadMore) {
            sendToUI()
            return
        }
        loading = true
        withContext(Dispatchers.Main) {
            // prepareLoading runs after loading is set, so observers receive true here.
            prepareLoading()
        }

        if (isNetworkAvailable(context)) {
            withContext(Dispatchers.IO) {
                loadRemote(context)
            }
        } else {
            // Stored items are read only once; later offline calls reuse localItems.
            if (localItems.isEmpty()) {
                val storedItems = getLocalItems(context)
                if (storedItems.isNotEmpty()) {
                    localItems.addAll(storedItems)
                }
            }

            // Going offline ends paging, so later loadItems calls only notify until dispose.
            canLoadMore = false
            sendToUI()
        }
    }

    internal suspend fun loadRemote(context: Context) {
        // Incremented before the request, so a failed request still advances page.
        page++
        loading = true
        // The callback receives the page's items, a total used as the page limit, and an optional
        // error message.
        loadRemoteItems(context, page) { items, totalCount, message ->
            message?.let {
                logMessage("error-> $it")
                // An error stops paging, but if items still arrived, canLoadMore is recomputed
                // below from page and totalCount.
                canLoadMore = false
            }
            if (items.isEmpty()) {
                canLoadMore = false
            } else {
                remoteItems.addAll(items)

                appendItems()
                // Example: page 2 with totalCount 3 leaves paging open, while page 3 closes it.
                canLoadMore = page < totalCount
                logMessage("loadRemote: Loaded ${items.size} page:$page  loaded ${remoteItems.size} of $totalCount ,canLoadMore=>$canLoadMore")
            }
            if (canLoadMore.not()) {
                // When paging ends, stored items are loaded into localItems, at most once.
                loadLocalThemes(context)
            }
            sendToUI()
        }
    }

    private suspend fun loadLocalThemes(context: Context) {
        // Does nothing while more pages remain or when localItems is already filled.
        if (canLoadMore)
            return
        if (localItems.isNotEmpty())
            return

        val storedItems = getLocalItems(context)
        if (storedItems.isNotEmpty()) {
            localItems.addAll(storedItems)
        }
    }

    // Tells the observers that a load has started.
    protected open fun prepareLoading() {
        // Sends the current loading value, not a fixed true; loadItems calls this after setting
        // loading.
        for (obs in observers) {
            obs.value.onUpdate(loading)
        }
    }

    private suspend fun sendToUI() {
        withContext(Dispatchers.Main) {
            // loading is cleared on the main thread before the observers are notified, so each
            // observer sees false and loadItems can start again.
            loading = false
            for (obs in observers) {
                obs.value.onUpdate(loading)
            }
        }
    }

    /**
     * Downloads the select item and notify in main thread with status.
     * @param context
     * @param item Theme or Icon pack item
     * @param extractFile in case of zip file should be unzipped
     * @param onProgress download progress
     * @param onDone status of process
     */
    override fun download(
        context: Context,
        item: T,
        extractFile: Boolean,
        onProgress: (Int) -> Unit,
        onDone: (Boolean, File?) -> Unit
    ) {
        // Without a network, onDone is called at once on the calling thread and nothing is
        // launched.
        if (!isNetworkAvailable(context)) {
            onDone(false, null)
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            val defaultFile = getDownloadFile(context, item)
            // When extracting, the archive is downloaded to the external cache as <name>.zip and
            // unpacked into defaultFile later; otherwise the file is written to defaultFile
            // directly.
            var downloadIn = if (extractFile) File(
                context.externalCacheDir, "${defaultFile.name}.zip"
            ) else defaultFile

            try {
                // Any earlier file at the download path is removed first, so the new download does
                // not meet an old copy.
                if (downloadIn.exists() && downloadIn.isFile) {
                    downloadIn.delete()
                }
            } catch (e: Exception) {
            }

            val downloadUrl = getDownloadUrl(context, item)
            // ApiService.downloadFile calls this with md5Match; false reports failure on the main
            // thread.
            fun downloadCompleted(md5Match: Boolean) {
                if (md5Match) {
                    if (extractFile) {
                        launch(Dispatchers.IO) {
                            // An existing unpacked directory is removed so that files from an
                            // earlier unpack do not stay beside the new ones.
                            if (defaultFile.exists() && defaultFile.isDirectory) {
                                defaultFile.deleteRecursively()
                            }
                            val extractedFile: File? =
                                extractZipFile(downloadIn, defaultFile, false)
                            extractedFile?.let {
                                logMessage("File extracted at ${extractedFile.absolutePath}")
                                if (downloadIn.exists() && downloadIn.isFile) {
                                    downloadIn.delete()
                                }
                                // In this branch onDownloaded runs on the IO dispatcher, while the
                                // plain-file branch calls it on the main thread.
                                onDownloaded(context, item)
                                launch(Dispatchers.Main) {
                                    onDone(true, defaultFile)
                                }
                            } ?: launch(Dispatchers.Main) {
                                onDone(false, null)
                            }
                        }
                        // Returns from downloadCompleted only; the extraction coroutine keeps
                        // running and reports through onDone itself.
                        return
                    } else {
                        logMessage("File downloaded at ${downloadIn.absolutePath}")
                        launch(Dispatchers.Main) {
                            onDownloaded(context, item)
                            onDone(true, defaultFile)
                        }
                    }
                } else launch(Dispatchers.Main) { onDone(false, null) }

            }

            ApiService.downloadFile(downloadUrl, downloadIn, { current, complete ->
                try {
                    // Example: 512 of 2048 bytes gives 25. Each progress callback posts its value
                    // to the main thread.
                    val percentage = ((current * 100) / complete).toInt()
                    logMessage("File downloaded=> $percentage" + " %")
                    launch(Dispatchers.Main) {
                        onProgress(percentage)
                    }
                } catch (e: Exception) {
                    // An exception while computing or posting progress is reported as a failure
                    // through onDone.
                    e.printStackTrace()
                    logMessage("File downloading error=> ${e.message}")
                    launch(Dispatchers.Main) {
                        onDone(false, null)
                    }
                }
            }, ::downloadCompleted)
        }
    }

    private fun extractZipFile(
        zipFile: File,
        expectedFile: File,
        hasFolder: Boolean = true
    ): File? {
        // Returns expectedFile, not the subfolder actually written to, on success, and null on any
        // exception. Entries written before a failure remain on disk.
        return try {
            val expectedDirectory = if (hasFolder) expectedFile else File(
                expectedFile,
                zipFile.nameWithoutExtension
            )
            ZipFile(zipFile).use { zip ->
                zip.entries().asSequence().forEach { entry ->
                    // Reject entries that would be written outside the target directory
                    val rootPath = expectedDirectory.canonicalPath
                    val entryPath = File(expectedDirectory, entry.name).canonicalPath
                    // Comparing against rootPath plus a separator stops a sibling such as /x/abc2
                    // from passing as inside /x/abc; an entry that resolves to the root itself is
                    // allowed.
                    if (entryPath != rootPath && !entryPath.startsWith(rootPath + File.separator)) {
                        throw IOException("Invalid zip entry: ${entry.name}")
                    }
                    zip.getInputStream(entry).use { input ->
                        if (entry.isDirectory) {
                            val dir = File(expectedDirectory, entry.name)
                            if (!dir.exists())
                                dir.mkdirs()
                        } else {
                            val outputFile = File(expectedDirectory, entry.name)
                            // Parents are created for each file because an archive may list files
                            // without separate directory entries.
                            if (outputFile.parentFile?.exists() == false) {
                                outputFile.parentFile?.mkdirs()
                            }

                            // If it's a file, extract it
                            outputFile.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
                }
            }
            expectedFile
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun extractZip(
        zipFile: File,
        expectedFile: File,
        hasFolder: Boolean = true
    ): File? {
        val expectedDirectory =
            if (hasFolder) expectedFile else File(expectedFile, zipFile.nameWithoutExtension)
        try {
            val array = ByteArray(8096)
            val zipInputStream = ZipInputStream(FileInputStream(zipFile))
            var zipEntry = zipInputStream.nextEntry
            while (zipEntry != null) {
                val name = zipEntry.name
                val newFile: File = File(expectedDirectory, name)
                newFile.parentFile?.mkdirs()
                if (zipEntry.isDirectory) {
                    newFile.mkdirs()
                } else {
                    val fileOutputStream = FileOutputStream(newFile)
                    while (true) {
                        val n = zipInputStream.read(array)
                        if (n <= 0) {
                            break
                        }
                        fileOutputStream.write(array, 0, n)
                    }
                    fileOutputStream.close()
                }
                zipInputStream.closeEntry()
                zipEntry = zipInputStream.nextEntry
            }
            zipInputStream.close()
            return expectedDirectory
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override suspend fun getDownloadSize(
        context: Context,
        item: T?
    ): String {
        // Returns an empty string when offline, and also below when the reported size is not
        // positive.
        if (!isNetworkAvailable(context)) {
            return ""
        }
        val downloadUrl = getDownloadUrlOnly(item)
        val bytes = ApiService.findFileSize(downloadUrl)
        return if (bytes <= 0) ""
        else {
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            // digitGroups is the power of 1024 below the size. For 1536 bytes,
            // log10(1536)/log10(1024) is about 1.06, which truncates to 1 and gives the text 1.50
            // KB.
            val digitGroups = (log10(bytes.toDouble()) / log10(1024.0)).toInt()
            // Locale.US keeps a dot as the decimal separator whatever the device language.
            java.lang.String.format(
                Locale.US, "%.2f %s",
                bytes / 1024.0.pow(digitGroups.toDouble()),
                units[digitGroups]
            )
        }
    }

    abstract suspend fun getDownloadUrl(
        context: Context,
        item: T
    ): String

    /**
     * getDownloadSize uses this variant, which accepts a null item; download uses getDownloadUrl.
     */
    abstract suspend fun getDownloadUrlOnly(item: T?): String

    /**
     * Returns null on success and an error message otherwise, as loadMasters reads it.
     */
    protected abstract suspend fun loadRemoteMaster(context: Context): String?

    protected abstract suspend fun loadRemoteItems(
        context: Context,
        page: Int,
        onDone: suspend (List<T>, Int, String?) -> Unit
    )

    protected abstract suspend fun getTopItems(context: Context): List<T>

    protected abstract suspend fun checkShouldLoadMore(
        items: List<T>
    )

    /**
     * Called after each non-empty page has been added to remoteItems.
     */
    protected abstract suspend fun appendItems()

    /**
     * Receives the lastUpdate_ time from preferences, or 0 when none is stored, after both item
     * lists have been cleared.
     */
    protected abstract suspend fun initLatestTime(context: Context, prefUpdatedTime: Long)

    /**
     * Called after a successful download, and after unpacking when the file was a zip.
     */
    protected abstract fun onDownloaded(context: Context, item: T)

    protected abstract fun updateItem(item: T)

    protected abstract fun updateDownloaded(item: T)

    protected fun getDatabase(): DyThemesDatabase = database

    /**
     * Gets the database once per instance; later calls keep the first one.
     */
    protected fun checkInitDb(context: Context) {
        if (!this::database.isInitialized) {
            database = ApiService.getDatabase(context)
        }
    }

    override fun detachObserver(key: String) {
        if (observers.containsKey(key)) {
            observers.remove(key)
        }
    }

    /**
     * Resets paging so that the next loadItems starts again from page 1; localItems, topItems and
     * baseStorageUrl are kept.
     */
    override fun dispose() {
        page = 0
        observers.clear()
        remoteItems.clear()
        loading = false
        canLoadMore = true
    }
}
