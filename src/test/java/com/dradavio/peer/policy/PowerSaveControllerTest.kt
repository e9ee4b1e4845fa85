/*
 * Tests how battery saver and the sharing toggle start and stop the tunnel service, arm the
 * watchdog alarm, and publish the flags shown in the UI state. nextStartedService and
 * nextStoppedService each consume one recorded request, so every assertion sees only what happened
 * since the previous read. peekNextScheduledAlarm leaves the alarm in place.
 */
package com.dradavio.peer.policy

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import com.dradavio.peer.PeerApp
import com.dradavio.peer.receiver.TunnelAutostartReceiver
import com.dradavio.peer.service.TunnelForegroundService
import com.dradavio.peer.ui.TunnelUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PowerSaveControllerTest {
    private val app = RuntimeEnvironment.getApplication() as PeerApp
    private val sApp = shadowOf(app)
    private val power = shadowOf(app.getSystemService(PowerManager::class.java))
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Passes only if the oldest unread start request names the tunnel service.
     */
    private fun assertStarted() =
        assertEquals(TunnelForegroundService::class.java.name, sApp.nextStartedService?.component?.className)

    /**
     * The shadow's mode is set before the broadcast so whatever handles it reads the new value.
     * Idling lets that receiver run before the caller asserts.
     */
    private fun saver(on: Boolean) {
        power.setIsPowerSaveMode(on)
        app.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Job 1: PeerApp.onCreate shares with a token, else only publishes the banner state. */
    @Test
    fun startSharesWithTokenElsePublishesState() {
        // Robolectric's own start had no token.
        assertNull(sApp.nextStartedService)
        assertNull(alarms.peekNextScheduledAlarm())

        // With saver on and no token, onCreate is run again by hand: nothing starts and no alarm
        // is set, yet both power-save flags are published.
        power.setIsPowerSaveMode(true)
        app.onCreate()
        assertNull(sApp.nextStartedService)
        assertNull(alarms.peekNextScheduledAlarm())
        assertTrue(TunnelUiState.snapshot().systemPowerSave)
        assertTrue(TunnelUiState.snapshot().powerSaveActive)

        power.setIsPowerSaveMode(false)
        // With saver off and a token, the same call must start the service and arm an alarm.
        app.secureStore.token = "t"
        app.onCreate()
        assertStarted()
        val alarm = alarms.peekNextScheduledAlarm()
        assertNotNull(alarm)
        // operation is the alarm's PendingIntent; its shadow keeps the wrapped intent, whose
        // component must be the autostart receiver.
        assertEquals(TunnelAutostartReceiver::class.java.name, shadowOf(alarm!!.operation).savedIntent.component?.className)
    }

    /** Job 12: battery saver pauses sharing and shows its banner; the sharing toggle does the same. */
    @Test
    fun powerSaveAndSharingTogglePauseAndResume() {
        // A token is stored so that turning saver off can resume sharing.
        app.secureStore.token = "t"

        saver(true)
        assertNotNull(sApp.nextStoppedService)
        assertNull(sApp.nextStartedService)
        TunnelUiState.snapshot().let {
            assertTrue(it.systemPowerSave)
            assertTrue(it.powerSaveActive)
        }

        saver(false)
        assertStarted()
        assertFalse(TunnelUiState.snapshot().powerSaveActive)

        // Turning sharing off stops the service and stores the setting. It also marks power save
        // active while the system saver is off, so one paused state covers both causes.
        PowerSaveController.setSharingEnabled(app, false)
        assertNotNull(sApp.nextStoppedService)
        assertFalse(app.settings.sharingEnabled)
        TunnelUiState.snapshot().let {
            assertFalse(it.systemPowerSave)
            assertTrue(it.powerSaveActive)
            assertFalse(it.sharingEnabled)
        }

        PowerSaveController.setSharingEnabled(app, true)
        assertStarted()
        TunnelUiState.snapshot().let {
            assertFalse(it.powerSaveActive)
            assertTrue(it.sharingEnabled)
        }
    }
}
