/*
 * Defines the Room database holding the theme, wallpaper, icon pack, category, color and tag
 * tables, and hands out one shared instance through a double-checked singleton. bulkInsert writes
 * lists of themes and wallpapers on a background coroutine, one DAO upsert per row.
 * getAllOldThemes and getAllOldWallpapers read enabled rows from a legacy schema through a raw
 * SQLiteDatabase and map them to the Room entities. A caller can therefore read legacy rows with
 * those two methods and hand the lists to bulkInsert.
 */
package com.welrovan.smart.android.beta.dytheme.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.welrovan.smart.android.beta.dytheme.db.dao.DyCategoriesDao
import com.welrovan.smart.android.beta.dytheme.db.dao.DyColorsDao
import com.welrovan.smart.android.beta.dytheme.db.dao.DyIconPacksDao
import com.welrovan.smart.android.beta.dytheme.db.dao.DyTagsDao
import com.welrovan.smart.android.beta.dytheme.db.dao.DyThemesDao
import com.welrovan.smart.android.beta.dytheme.db.dao.DyWallpapersDao
import com.welrovan.smart.android.beta.dytheme.db.entity.DyCategoryEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyColorsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyIconPackEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyTagsEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.beta.dytheme.db.entity.DyWallpaperEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Adding an entity or changing a column means raising version. The builder below adds no
 * migration, so Room throws when it opens a file whose stored version differs.
 */
@Database(
    entities = [DyThemeEntity::class, DyWallpaperEntity::class, DyIconPackEntity::class,
        DyCategoryEntity::class, DyColorsEntity::class, DyTagsEntity::class],
    version = 5, exportSchema = false
)
/**
 * Converters supplies the conversions Room uses for entity field types it cannot store in a column
 * directly.
 */
@TypeConverters(Converters::class)
abstract class DyThemesDatabase : RoomDatabase() {

    /**
     * Room generates the bodies of these DAO accessors.
     */
    abstract fun dyThemesDao(): DyThemesDao

    abstract fun dyColorsDao(): DyColorsDao

    abstract fun dyCategoriesDao(): DyCategoriesDao

    abstract fun dyTagsDao(): DyTagsDao

    abstract fun dyWallpapersDao(): DyWallpapersDao

    abstract fun dyIconPacksDao(): DyIconPacksDao

    companion object {
        private const val LOG_TAG = "DyThemesDatabase"

        private const val DATABASE_NAME = "theme_center.db"

        @Volatile
        private var INSTANCE: DyThemesDatabase? = null

        /**
         * The first check runs without the lock, so later calls are cheap. Only the first caller
         * to reach the lock builds the instance.
         */
        fun getDatabase(context: Context): DyThemesDatabase {
            Log.d(LOG_TAG, "Getting the database instance")
            val tempInstance = INSTANCE
            if (tempInstance != null) {
                return tempInstance
            }
            synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                Log.d(LOG_TAG, "Creating new database instance")
                // The database is built on the application context, so the singleton holds no
                // Activity. With no migration or fallback configured, a version mismatch fails at
                // open.
                val instance = Room.databaseBuilder(
                    context.applicationContext, DyThemesDatabase::class.java,
                    DATABASE_NAME
                ).build()
                INSTANCE = instance
                return instance
            }
        }

        @JvmStatic
        fun bulkInsert(
            context: Context, items: List<DyThemeEntity>,
            wallpapers: List<DyWallpaperEntity>
        ) {
            // The method returns at once and the caller cannot wait for it or see failures.
            // GlobalScope ties the work to no lifecycle, and Dispatchers.IO keeps the disk writes
            // off the calling thread.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val db = getDatabase(context)
                    // An empty list skips fetching the DAO. Rows are written one call at a time
                    // with no enclosing transaction, so a failure midway leaves the earlier rows
                    // stored.
                    if (items.isNotEmpty()) {
                        val dao = db.dyThemesDao()
                        for (theme in items) {
                            Log.d("DBFIle", "Theme inserting=>${theme.id}: ${theme.name}")
                            dao.upsert(theme)
                        }
                    }
                    if (wallpapers.isNotEmpty()) {
                        val dao = db.dyWallpapersDao()
                        for (wall in wallpapers) {
                            Log.d("DBFIle", "Wallpaper inserting=>${wall.id}: ${wall.name}")
                            dao.upsert(wall)
                        }
                    }
                } catch (e: Exception) {
                    // Any exception ends the remaining writes and is only logged. A
                    // CancellationException is an Exception too, so it is caught here as well.
                    Log.e("DBFIle", "Error while migration", e)
                }
            }
        }


        /**
         * Reads status = 1 rows from the legacy dyThemes table through a raw SQLiteDatabase.
         * Fields the old table lacks get empty lists or 0, and rating is fixed at 4.8f.
         */
        @JvmStatic
        fun getAllOldThemes(db: SQLiteDatabase): List<DyThemeEntity> {
            val themes = mutableListOf<DyThemeEntity>()
            var cursor: Cursor? = null
            try {
                // If the dyThemes table is missing, rawQuery throws and the catch returns an empty
                // list.
                cursor = db.rawQuery("SELECT * FROM dyThemes WHERE status= 1", null)

                // moveToFirst returns false when no row matches, so zero rows give an empty list.
                if (cursor.moveToFirst()) {
                    do {
                        // The legacy time column feeds time.
                        val time = cursor.getLong(cursor.getColumnIndexOrThrow("time"))
                        // now is taken per row, so createdAt records when the row was read, not
                        // when it was first made. Rows in one pass can differ by a few
                        // milliseconds.
                        val now = System.currentTimeMillis()
                        // The legacy _id becomes the entity id, so migrated rows keep their old
                        // keys. A missing column makes getColumnIndexOrThrow throw
                        // IllegalArgumentException, which ends the loop.
                        val theme = DyThemeEntity(
                            id = cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                            uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid")),
                            version = cursor.getInt(cursor.getColumnIndexOrThrow("version")),
                            name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
                            packageName = cursor.getString(cursor.getColumnIndexOrThrow("packageName")),
                            creator = cursor.getString(cursor.getColumnIndexOrThrow("creator")),
                            thumbnailPath = cursor.getString(cursor.getColumnIndexOrThrow("thumb")),
                            downloads = cursor.getInt(cursor.getColumnIndexOrThrow("downloads")),
                            views = cursor.getInt(cursor.getColumnIndexOrThrow("views")),
                            likes = cursor.getInt(cursor.getColumnIndexOrThrow("likes")),
                            statusEnabled = 1,
                            tags = emptyList(),
                            categories = emptyList(),
                            icon = cursor.getString(cursor.getColumnIndexOrThrow("icon")),
                            promo = cursor.getString(cursor.getColumnIndexOrThrow("promo")),
                            filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath")),
                            time = time,
                            topItem = cursor.getInt(cursor.getColumnIndexOrThrow("isTop")),
                            rating = 4.8f,
                            createdAt = now
                        )
                        themes.add(theme)
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                // Unreadable legacy data: keep whatever rows were read so far
            } finally {
                // Closing in finally frees the cursor on success and on any exception.
                cursor?.close()
            }
            return themes
        }

        /**
         * Same rules as getAllOldThemes for dyWallpapers. isTop is forced to 0 instead of read.
         */
        @JvmStatic
        fun getAllOldWallpapers(db: SQLiteDatabase): List<DyWallpaperEntity> {
            val wallpapers = mutableListOf<DyWallpaperEntity>()
            var cursor: Cursor? = null
            try {
                // This works the same as the theme query: a missing dyWallpapers table gives an
                // empty list.
                cursor = db.rawQuery("SELECT * FROM dyWallpapers WHERE status= 1", null)

                if (cursor.moveToFirst()) {
                    do {
                        val time = cursor.getLong(cursor.getColumnIndexOrThrow("time"))
                        val now = System.currentTimeMillis()
                        // packageName, icon, promo and rating are not passed, so the
                        // DyWallpaperEntity constructor's defaults fill them.
                        val wallpaper = DyWallpaperEntity(
                            id = cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                            uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid")),
                            version = cursor.getInt(cursor.getColumnIndexOrThrow("version")),
                            name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
                            creator = cursor.getString(cursor.getColumnIndexOrThrow("creator")),
                            thumbnailPath = cursor.getString(cursor.getColumnIndexOrThrow("thumb")),
                            downloads = cursor.getInt(cursor.getColumnIndexOrThrow("downloads")),
                            views = cursor.getInt(cursor.getColumnIndexOrThrow("views")),
                            likes = cursor.getInt(cursor.getColumnIndexOrThrow("likes")),
                            statusEnabled = 1,
                            tags = emptyList(),
                            categories = emptyList(),
                            filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath")),
                            time = time,
                            topItem = 0,
                            createdAt = now
                        )
                        wallpapers.add(wallpaper)
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                // Unreadable legacy data: keep whatever rows were read so far
            } finally {
                // The cursor is closed whether the loop ended normally or by exception.
                cursor?.close()
            }
            // The list may be partial when a later row failed to read.
            return wallpapers
        }
    }
}
