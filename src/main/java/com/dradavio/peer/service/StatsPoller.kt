package com.dradavio.peer.service

import android.util.Log

import com.dradavio.peer.api.ApiClient
import com.dradavio.peer.ui.TunnelUiState

import java.time.LocalDate
import java.time.ZoneOffset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Polls today's (UTC) device and user stats every 30s and folds them into
 *  the UI state. If a daily cap is set and reached, pause the bridge.
 *  Failed polls are ignored. Runs while the scope is active.
 */
internal class StatsPoller(private val api: ApiClient, private val token: String, private val deviceId: String, private val service: TunnelForegroundService) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            runCatching {
                val today = LocalDate.now(ZoneOffset.UTC).toString()
                val s = api.todayStats(token, deviceId, today)
                val userDown = api.todayUserDown(token, today)
                // A cap of zero or less means no cap.
                val cap = TunnelUiState.snapshot().dailyMbCap
                // Cap is in MB, so 500 becomes 524,288,000 bytes. Below the cap the existing
                // warning is kept.
                TunnelUiState.update { it.copy(todayDown = s.bytesDown, todayUserDown = userDown, warning = if (cap > 0L && s.bytesDown >= cap * 1024L * 1024L) "Daily cap reached (${cap} MB UTC)" else it.warning) }
                if (cap > 0L && s.bytesDown >= cap * 1024L * 1024L) {
                    Log.i("FlowCoinTunnel", "daily_mb_cap reached cap=$cap down=${s.bytesDown}")
                    // Pausing and setting Paused run on the main thread. With a null bridge, only
                    // the state changes.
                    withContext(Dispatchers.Main.immediate) {
                        service.bridge?.pause(true)
                        TunnelUiState.update { it.copy(status = TunnelUiState.Status.Paused, warning = "Daily cap reached (${cap} MB UTC)") }
                    }
                }
            }
            // This sits outside runCatching, so a failed poll still waits 30s before retrying.
            delay(30_000L)
        }
    }
}
