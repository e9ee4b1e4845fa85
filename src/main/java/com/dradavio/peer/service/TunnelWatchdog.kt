/*
 * Schedules a one-shot wakeup alarm that broadcasts ACTION to TunnelAutostartReceiver, and can
 * cancel it. scheduleSoon and cancel both get their PendingIntent from pending(), using the same
 * request code and action. This lets cancel match the alarm that scheduleSoon set, and each new
 * schedule replaces the one still pending.
 */
package com.dradavio.peer.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import com.dradavio.peer.receiver.TunnelAutostartReceiver

object TunnelWatchdog {
    private const val REQ = 7101
    private const val TAG = "FlowCoinWatchdog"
    const val ACTION = "com.dradavio.peer.action.WATCHDOG"
    private const val INTERVAL_MS = 60_000L

    fun schedule(context: Context) {
        scheduleSoon(context, firstDelayMs = INTERVAL_MS)
    }

    /** Schedules the watchdog alarm; the delay is at least 5 seconds. */
    fun scheduleSoon(context: Context, firstDelayMs: Long = INTERVAL_MS) {
        val appCtx = context.applicationContext
        val alarm = appCtx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pending(appCtx)
        // Short delays are raised to the minimum: scheduleSoon(ctx, 1000) fires about 5000 ms from
        // now.
        val delay = firstDelayMs.coerceAtLeast(5_000L)
        // Elapsed realtime keeps counting during sleep and ignores wall-clock changes, which
        // matches the ELAPSED_REALTIME_WAKEUP alarm type.
        val trigger = SystemClock.elapsedRealtime() + delay
        try {
            alarm.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                trigger,
                pi
            )
            Log.i(TAG, "scheduled in ${delay}ms")
        } catch (e: Exception) {
            Log.w(TAG, "exact alarm failed, fallback inexact: ${e.message}")
            alarm.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                trigger,
                pi
            )
        }
    }

    fun cancel(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pending(context.applicationContext))
    }

    private fun pending(context: Context): PendingIntent {
        val i = Intent(context, TunnelAutostartReceiver::class.java).setAction(ACTION)
        // FLAG_IMMUTABLE stops the Intent from being changed once AlarmManager holds it.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, REQ, i, flags)
    }
}
