/*
 * Builds the checklist the app shows for staying alive in the background and opens the screen that
 * fixes each item. items reads the live notification and battery state and adds a manual item only
 * for makers listed in OEM_SCREENS. effectiveStatus overlays the user's acknowledgements, and
 * blockingIds reduces the list to the ids still Missing. fix opens the system screen for each
 * kind, falling back to the app's details page when a maker's screen cannot be opened.
 */
package com.dradavio.peer.policy

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dradavio.peer.PeerApp
import com.dradavio.peer.R

/**
 * What keeps sharing alive in the background on this device: notifications, the battery
 * optimisation exemption and, where the maker has one, its own autostart screen.
 */
object KeepAlivePermissions {
    /**
     * Unknown is used for what the system cannot report, meaning the maker's autostart setting.
     */
    enum class Status { Ok, Missing, Unknown }
    enum class Kind { Notifications, BatteryOptimization, OemManual }

    /**
     * stepsRes is an array of written steps and is null for notifications; allowManualAck is true
     * only for the maker item, which the user can mark as done.
     */
    data class Item(
        val id: String,
        val kind: Kind,
        val allowManualAck: Boolean,
        val titleRes: Int,
        val bodyRes: Int,
        val actionRes: Int,
        val stepsRes: Int?,
        val status: Status,
    )

    /**
     * Public ids, so callers can match items and acknowledgements by string.
     */
    const val ID_NOTIFICATIONS = "notifications"
    const val ID_BATTERY = "battery"
    /**
     * Request code passed with the notification permission request, so the result can be
     * recognised when it comes back.
     */
    private const val REQ_NOTIFICATIONS = 7201

    /** Makers with a known autostart / background screen (lower-case Build.MANUFACTURER). */
    private val OEM_SCREENS = mapOf(
        "xiaomi" to ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "huawei" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "oppo" to ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        "vivo" to ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        "samsung" to ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
    )

    /**
     * The order is fixed: notifications, then battery, then the maker item when there is one.
     */
    fun items(ctx: Context): List<Item> {
        // From API 33 notifications are a runtime permission; earlier versions only have the app's
        // notification switch.
        val notificationsOk = if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        }
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // True once the user has exempted this package from battery optimisation.
        val batteryOk = pm.isIgnoringBatteryOptimizations(ctx.packageName)
        val list = mutableListOf(
            Item(
                ID_NOTIFICATIONS, Kind.Notifications, false,
                R.string.perm_notif_title, R.string.perm_notif_body, R.string.perm_notif_action, null,
                if (notificationsOk) Status.Ok else Status.Missing,
            ),
            Item(
                ID_BATTERY, Kind.BatteryOptimization, false,
                R.string.perm_battery_title, R.string.perm_battery_body, R.string.perm_battery_action,
                R.array.perm_battery_steps,
                if (batteryOk) Status.Ok else Status.Missing,
            ),
        )
        // Lower-cased so it matches the map keys, for example "Samsung" becomes "samsung".
        val maker = Build.MANUFACTURER.lowercase()
        if (maker in OEM_SCREENS) {
            // The id is "oem_" plus the maker key, which fix strips again to find the screen; the
            // status always starts as Unknown.
            list += Item(
                "oem_$maker", Kind.OemManual, true,
                R.string.perm_oem_title, R.string.perm_oem_body, R.string.perm_oem_action,
                R.array.perm_oem_steps,
                Status.Unknown,
            )
        }
        return list
    }

    /** An OEM item the user has acknowledged counts as done; the system cannot tell us. */
    fun effectiveStatus(item: Item, acks: Set<String>): Status =
        if (item.kind == Kind.OemManual && item.id in acks) Status.Ok else item.status

    /**
     * The maker item is never Missing, since effectiveStatus returns Ok or Unknown for it, so only
     * notifications and battery can block.
     */
    fun blockingIds(ctx: Context, acks: Set<String>): List<String> =
        items(ctx).filter { effectiveStatus(it, acks) == Status.Missing }.map { it.id }

    /** Opens the system screen that fixes [item], or asks for its runtime permission. */
    fun fix(activity: Activity, item: Item) {
        // A package: URI targets this app on the battery request and details screens.
        val pkgUri = Uri.parse("package:${activity.packageName}")
        when (item.kind) {
            // API 33 and later show the permission dialog; older versions open the app's
            // notification settings instead.
            Kind.Notifications -> if (Build.VERSION.SDK_INT >= 33) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQ_NOTIFICATIONS,
                )
            } else {
                activity.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName),
                )
            }
            Kind.BatteryOptimization -> {
                // Records that the prompt was shown, before leaving for the system screen.
                PeerApp.instance.settings.batteryOptPrompted = true
                activity.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkgUri))
            }
            Kind.OemManual -> {
                // Turns an id such as "oem_vivo" back into the map key "vivo".
                val screen = OEM_SCREENS[item.id.removePrefix("oem_")]
                // The maker may have moved, removed or locked its screen: the app's own details
                // page still has the battery and background switches.
                runCatching { activity.startActivity(Intent().setComponent(screen)) }.onFailure {
                    // Used when starting the maker's screen throws, for example when that activity
                    // is not found.
                    activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri))
                }
            }
        }
    }
}
