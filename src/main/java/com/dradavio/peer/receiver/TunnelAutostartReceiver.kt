/*
 * Restarts sharing after boot, after an app update, and on each watchdog alarm, then re-arms the
 * alarm.
 */
package com.dradavio.peer.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dradavio.peer.policy.PowerSaveController
import com.dradavio.peer.service.TunnelAutostart
import com.dradavio.peer.service.TunnelWatchdog

/** Boot, app update and the watchdog alarm: restarts sharing and re-arms the alarm. */
class TunnelAutostartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Other actions are ignored.
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, TunnelWatchdog.ACTION -> {
                // Sharing that should not run is neither started nor rescheduled, so the alarm
                // stops coming until something schedules it again.
                if (!PowerSaveController.shouldShare(context)) return
                TunnelAutostart.tryStart(context)
                TunnelWatchdog.schedule(context)
            }
        }
    }
}
