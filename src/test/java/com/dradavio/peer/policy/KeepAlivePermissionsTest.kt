/*
 * Drives KeepAlivePermissions through Robolectric's shadows of permission state, the power manager
 * and the build's manufacturer. It checks the item list, how user acknowledgements affect
 * blocking, and which screen fix() opens for each item. In both makers tried, the list leads with
 * notifications and battery, and a third maker-specific item appears only for the maker set in
 * ShadowBuild.
 */
package com.dradavio.peer.policy

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.dradavio.peer.PeerApp
import com.dradavio.peer.policy.KeepAlivePermissions.Status
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Job 9 (rules): what the Permissions tab, the shell badge and the Stats banner are built from. */
@RunWith(RobolectricTestRunner::class)
class KeepAlivePermissionsTest {
    /**
     * The PeerApp Robolectric created for this test. Permission and power state are changed only
     * through its shadows.
     */
    private val app = RuntimeEnvironment.getApplication() as PeerApp
    private val power = shadowOf(app.getSystemService(PowerManager::class.java))

    @Test
    fun itemsFollowTheSystemAndOemAcks() {
        // The manufacturer is set before items() is called, so the maker item is included.
        ShadowBuild.setManufacturer("Xiaomi")
        // Notification permission denied and battery optimization still applied, so both system
        // items start as Missing.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        val items = KeepAlivePermissions.items(app)
        assertEquals(
            listOf("notifications" to Status.Missing, "battery" to Status.Missing, "oem_xiaomi" to Status.Unknown),
            items.map { it.id to it.status },
        )
        // The maker item cannot be read from the system, hence Unknown, and it is the one item the
        // user may mark as done by hand.
        val oem = items[2]
        assertTrue(oem.allowManualAck)
        // Only Missing items block, and an ack counts for the OEM item alone.
        assertEquals(listOf("notifications", "battery"), KeepAlivePermissions.blockingIds(app, setOf("battery", oem.id)))
        assertEquals(Status.Missing, KeepAlivePermissions.effectiveStatus(items[1], setOf("battery")))
        // Worked pair: the same maker item is Unknown with no acks and Ok once its id is in the
        // set.
        assertEquals(Status.Unknown, KeepAlivePermissions.effectiveStatus(oem, emptySet()))
        assertEquals(Status.Ok, KeepAlivePermissions.effectiveStatus(oem, setOf(oem.id)))

        // Granting both turns the system items Ok. With no acks, nothing then blocks even though
        // the maker item is still Unknown.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(listOf(Status.Ok, Status.Ok), KeepAlivePermissions.items(app).take(2).map { it.status })
        assertEquals(emptyList<String>(), KeepAlivePermissions.blockingIds(app, emptySet()))

        // With a different maker the list shrinks to the two system items.
        ShadowBuild.setManufacturer("Google")
        assertEquals(listOf("notifications", "battery"), KeepAlivePermissions.items(app).map { it.id })
    }

    @Test
    fun fixOpensTheMatchingScreen() {
        // This maker is set again so that destructuring into three items below works; a two-item
        // list would make component3 throw.
        ShadowBuild.setManufacturer("Xiaomi")
        // A real activity is needed because fix() requests permissions and starts screens from it,
        // and its shadow records both.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val shadow = shadowOf(activity)
        val (notif, battery, oem) = KeepAlivePermissions.items(app)

        KeepAlivePermissions.fix(activity, notif)
        // Notifications are fixed by a runtime permission request, not by a settings screen.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadow.lastRequestedPermission.requestedPermissions)

        // Battery opens the system's exemption request for this package and records in settings
        // that the prompt was shown.
        KeepAlivePermissions.fix(activity, battery)
        shadow.nextStartedActivity.let {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
            assertEquals("package:${app.packageName}", it.dataString)
        }
        assertTrue(app.settings.batteryOptPrompted)

        // By default the shadow lets any intent start, so the maker's own package is launched.
        KeepAlivePermissions.fix(activity, oem)
        assertEquals("com.miui.securitycenter", shadow.nextStartedActivity.component?.packageName)

        // The maker's screen is missing on this phone: the app's details page opens instead.
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Details" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(details, info)
        // With checkActivities on, starting an intent that no activity resolves throws. Only the
        // details intent registered above can start, and fix() is expected to fall back to it.
        shadowOf(app).checkActivities(true)
        KeepAlivePermissions.fix(activity, oem)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.nextStartedActivity.action)
    }
}
