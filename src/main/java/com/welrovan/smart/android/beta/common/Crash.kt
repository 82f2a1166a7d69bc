package com.welrovan.smart.android.beta.common

import android.content.Context
import android.util.Log
import java.util.UUID

// Crash reporting: the install's user id and non-fatal reports (logged).
object Crash {
    @JvmStatic
    fun getUserid(context: Context): String? {
        val prefs = context.getSharedPreferences("crash", Context.MODE_PRIVATE)
        return prefs.getString("userid", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("userid", it).apply()
        }
    }

    @JvmStatic
    fun sendNonFatal(context: Context, message: String, e: Exception) {
        Log.w("Crash", message, e)
    }
}
