/*
 * Checks that the watchdog alarm and boot completion both start the tunnel service again and
 * schedule the alarm anew, as long as sharing is enabled. The PendingIntent from the first
 * schedule is kept and fired by hand after each cancel, so every alarm seen afterwards must have
 * been set by the receiver's run.
 */
package com.dradavio.peer.receiver

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import com.dradavio.peer.PeerApp
import com.dradavio.peer.service.TunnelForegroundService
import com.dradavio.peer.service.TunnelWatchdog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TunnelAutostartReceiverTest {
    private val app = RuntimeEnvironment.getApplication() as PeerApp
    private val sApp = shadowOf(app)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Broadcasts and pending-intent sends are delivered on the paused main looper, so each send is
     * followed by this before asserting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Job 13: the watchdog alarm and boot reach the receiver, which restarts sharing and re-arms. */
    @Test
    fun watchdogAndBootRestartSharingAndRearm() {
        // A token is stored so the restart has credentials. sharingEnabled keeps its default until
        // the last step.
        app.secureStore.token = "t"
        TunnelWatchdog.schedule(app)
        val alarm = alarms.peekNextScheduledAlarm()!!.operation!!
        // Cancelled, so an alarm found afterwards was set again by the receiver.
        TunnelWatchdog.cancel(app)
        assertNull(alarms.peekNextScheduledAlarm())

        // send() fires the captured intent directly, as AlarmManager would when the alarm is due.
        alarm.send()
        idle()
        assertEquals(TunnelForegroundService::class.java.name, sApp.nextStartedService?.component?.className)
        assertNotNull(alarms.peekNextScheduledAlarm())

        TunnelWatchdog.cancel(app)
        // Boot arrives as a plain broadcast, so the start seen below shows the app's receiver is
        // registered for it.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(TunnelForegroundService::class.java.name, sApp.nextStartedService?.component?.className)
        assertNotNull(alarms.peekNextScheduledAlarm())

        // Sharing turned off: the alarm no longer starts anything nor re-arms itself.
        TunnelWatchdog.cancel(app)
        // Only the setting changes and the token stays, so the missing start and alarm are due to
        // sharing being off.
        app.settings.sharingEnabled = false
        alarm.send()
        idle()
        assertNull(sApp.nextStartedService)
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
