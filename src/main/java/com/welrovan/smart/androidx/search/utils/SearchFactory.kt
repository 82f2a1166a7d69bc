/*
 * Holds the phone's contact display names as one shared list, which reloadAllContacts refills from
 * the contacts provider sorted by name. getInstance builds the single instance on the application
 * context, so keeping it does not keep an activity alive.
 */
package com.welrovan.smart.androidx.search.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract

/**
 * Data the launcher's search offers besides apps: the phone's contacts, reloaded once the
 * contacts permission is granted.
 */
class SearchFactory private constructor(private val context: Context) {

    var contacts: List<String> = emptyList()
        private set

    fun reloadAllContacts() {
        // Without the permission the list is emptied rather than left holding names from an
        // earlier grant.
        if (context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            contacts = emptyList()
            return
        }
        val names = ArrayList<String>()
        // use closes the cursor; a null cursor leaves the list empty, and rows whose name is null
        // are skipped.
        context.contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts.DISPLAY_NAME), null, null,
            ContactsContract.Contacts.DISPLAY_NAME + " ASC")?.use { c ->
            while (c.moveToNext()) c.getString(0)?.let { names.add(it) }
        }
        contacts = names
    }

    companion object {
        @Volatile
        private var instance: SearchFactory? = null

        fun getInstance(context: Context): SearchFactory =
            instance ?: synchronized(this) {
                // Checked again inside the lock, so two threads that both passed the first check
                // still build only one instance.
                instance ?: SearchFactory(context.applicationContext).also { instance = it }
            }
    }
}
