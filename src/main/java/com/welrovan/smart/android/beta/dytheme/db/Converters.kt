/*
 * Room converters that turn list columns into JSON text and back. An empty list is stored as an
 * empty array.
 */
package com.welrovan.smart.android.beta.dytheme.db

import androidx.room.TypeConverter
import org.json.JSONArray

/** List columns are stored as JSON arrays. */
class Converters {
    @TypeConverter
    fun fromIntList(list: List<Int>): String = JSONArray(list).toString()

    /**
     * Text that is not a valid array, or elements that are not numbers, throw JSONException.
     */
    @TypeConverter
    fun toIntList(json: String): List<Int> = JSONArray(json).let { a -> List(a.length()) { a.getInt(it) } }

    @TypeConverter
    fun fromStringList(list: List<String>): String = JSONArray(list).toString()

    @TypeConverter
    fun toStringList(json: String): List<String> = JSONArray(json).let { a -> List(a.length()) { a.getString(it) } }
}
