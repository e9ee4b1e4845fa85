package com.dradavio.peer.data

import android.content.Context
import android.content.SharedPreferences

/**
 * App-level settings persisted locally in SharedPreferences (`prpn_settings`).
 */
class AppSettings(context: Context) {

    /**
     * AppLocale.read opens this same file name, so renaming it means changing both.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("prpn_settings", Context.MODE_PRIVATE)

    /** User-facing "Wi-Fi only" toggle. */
    var wifiOnly: Boolean
        get() = prefs.getBoolean(KEY_WIFI_ONLY, false)
        set(value) {
            // commit() rather than apply() so the value is written synchronously.
            prefs.edit().putBoolean(KEY_WIFI_ONLY, value).commit()
        }

    /** Whether Wi-Fi-only mode is forced remotely. */
    var wifiOnlyForcedByRemote: Boolean
        get() = prefs.getBoolean(KEY_WIFI_ONLY_FORCED_REMOTE, false)
        set(value) {
            // commit() so the value is written synchronously.
            prefs.edit().putBoolean(KEY_WIFI_ONLY_FORCED_REMOTE, value).commit()
        }

    /** Whether a remote Wi-Fi-only force has been cleared. */
    var wifiOnlyRemoteStickyCleared: Boolean
        get() = prefs.getBoolean(KEY_WIFI_ONLY_STICKY_CLEARED, false)
        set(value) {
            // commit() writes synchronously, like the other two Wi-Fi flags.
            prefs.edit().putBoolean(KEY_WIFI_ONLY_STICKY_CLEARED, value).commit()
        }

    /** Pause flag. Default: false (running). */
    var userPaused: Boolean
        get() = prefs.getBoolean(KEY_USER_PAUSED, false)
        set(value) {
            // apply() writes to disk in the background, but reads on these prefs see the new value
            // at once.
            prefs.edit().putBoolean(KEY_USER_PAUSED, value).apply()
        }

    /** User's sharing preference. Default: true. */
    var sharingEnabled: Boolean
        get() = prefs.getBoolean(KEY_SHARING_ENABLED, true)
        set(value) {
            // Defaults to true, so sharing is on until the user turns it off.
            prefs.edit().putBoolean(KEY_SHARING_ENABLED, value).apply()
        }

    /** Stored bootstrap value, trimmed on write. Empty when unset. */
    var bootstrap: String
        get() = prefs.getString(KEY_BOOTSTRAP, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_BOOTSTRAP, value.trim()).apply()
        }

    /** Set once the battery-optimization prompt has been shown. */
    var batteryOptPrompted: Boolean
        get() = prefs.getBoolean(KEY_BATTERY_OPT_PROMPTED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_BATTERY_OPT_PROMPTED, value).apply()
        }

    /**
     * IDs of per-OEM background-permission groups the user has acknowledged.
     * Stored as a comma-separated set.
     */
    var oemPermissionsAcked: Set<String>
        get() {
            val raw = prefs.getString(KEY_OEM_ACKED, "") ?: ""
            // Blank entries from extra commas are dropped, and duplicates collapse into one.
            return raw.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        }
        set(value) {
            // An id containing a comma would come back as several ids when read.
            prefs.edit().putString(KEY_OEM_ACKED, value.joinToString(",")).apply()
        }

    fun ackOemPermission(id: String) {
        oemPermissionsAcked = oemPermissionsAcked + id
    }

    /** Set once the user has chosen to continue without the requested permissions. */
    var permissionsContinueAnyway: Boolean
        get() = prefs.getBoolean(KEY_PERM_CONTINUE, false)
        set(value) {
            prefs.edit().putBoolean(KEY_PERM_CONTINUE, value).apply()
        }

    /**
     * Stored language code: `en`, `fr`, `pt`, `ar`.
     * Default: `en`.
     */
    var appLanguage: String
        get() = AppLocale.normalize(prefs.getString(KEY_APP_LANGUAGE, AppLocale.EN))
        set(value) {
            // Normalized on write, so any unknown tag is stored as "en".
            prefs.edit().putString(KEY_APP_LANGUAGE, AppLocale.normalize(value)).apply()
        }

    companion object {
        /**
         * Public because AppLocale.read looks up this key directly.
         */
        const val KEY_APP_LANGUAGE = "app_language"
        private const val KEY_WIFI_ONLY = "wifi_only"
        private const val KEY_WIFI_ONLY_FORCED_REMOTE = "wifi_only_forced_remote"
        private const val KEY_WIFI_ONLY_STICKY_CLEARED = "wifi_only_remote_sticky_cleared"
        private const val KEY_BOOTSTRAP = "bootstrap"
        private const val KEY_BATTERY_OPT_PROMPTED = "battery_opt_prompted"
        private const val KEY_OEM_ACKED = "oem_permissions_acked"
        private const val KEY_PERM_CONTINUE = "permissions_continue_anyway"
        private const val KEY_USER_PAUSED = "user_paused"
        private const val KEY_SHARING_ENABLED = "sharing_enabled"
    }
}
