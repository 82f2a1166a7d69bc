/*
 * Top-level functions that forward each call to the same-named extension function, so callers pass
 * the receiver as an ordinary first argument.
 */
package com.welrovan.smart.android.beta.dytheme.utils

import org.json.JSONObject

// Plain-call forms of extensions in ExtensionsKt.kt, as the api and repository code calls them.
fun convertMillisToISO8601(millis: Long): String = millis.convertMillisToISO8601()

fun parseTimeToMs(time: String): Long = time.parseTimeToMs()

fun toDyTheme(json: JSONObject, synced: Int) = json.toDyTheme(synced)

fun toDyWallpaper(json: JSONObject, synced: Int) = json.toDyWallpaper(synced)
