/*
 * Keeps two strings in one private preferences file, where they outlast restarts of the process.
 */
package com.dradavio.peer.data

import android.content.Context
import java.util.UUID

/**
 * The session token and this install's device id, in the app's private storage.
 * The token is blank when signed out; the device id is made once per install.
 */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("prpn_secure", Context.MODE_PRIVATE)

    var token: String
        get() = prefs.getString(KEY_TOKEN, "") ?: ""
        set(value) {
            // commit() writes synchronously, so the new token is on disk before the setter
            // returns.
            prefs.edit().putString(KEY_TOKEN, value).commit()
        }

    /**
     * Read once at construction: the first run makes a random UUID and saves it, and later
     * instances read that saved value back.
     */
    val deviceId: String =
        prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).commit() }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_DEVICE_ID = "device_id"
    }
}
