package com.dradavio.peer.ui

import android.os.SystemClock
import java.util.Locale

/**
 * Uptime bookkeeping for [TunnelUiState.State]: the anchor survives soft reconnects, a hard break
 * resets it, and [STORM_BREAKS] hard breaks within [STORM_WINDOW_MS] mark a reconnect storm.
 */
object ConnectionUptime {
    private const val STORM_BREAKS = 3
    private const val STORM_WINDOW_MS = 120_000L
    private val hardBreaks = ArrayDeque<Long>()

    fun noteOnline(state: TunnelUiState.State): TunnelUiState.State = state.copy(
        status = TunnelUiState.Status.Online,
        uptimeAnchorElapsedMs = state.uptimeAnchorElapsedMs.takeIf { it > 0L } ?: SystemClock.elapsedRealtime(),
        reconnectHint = false,
        uptimeStorm = storming(SystemClock.elapsedRealtime()),
    )

    fun noteStatusKeepOnline(state: TunnelUiState.State): TunnelUiState.State =
        state.copy(status = TunnelUiState.Status.Online)

    fun noteSoftReconnect(state: TunnelUiState.State): TunnelUiState.State = state.copy(reconnectHint = true)

    fun noteHardBreak(state: TunnelUiState.State, status: TunnelUiState.Status): TunnelUiState.State {
        val now = SystemClock.elapsedRealtime()
        synchronized(hardBreaks) { hardBreaks.addLast(now) }
        return state.copy(
            status = status,
            uptimeAnchorElapsedMs = 0L,
            reconnectHint = status == TunnelUiState.Status.Connecting,
            uptimeStorm = storming(now),
        )
    }

    /** "m:ss", or "h:mm:ss" from one hour on; "0:00" without an anchor. Latin digits in every locale. */
    fun format(anchorElapsedMs: Long, nowElapsedMs: Long): String {
        val s = if (anchorElapsedMs <= 0L) 0L else ((nowElapsedMs - anchorElapsedMs) / 1000L).coerceAtLeast(0L)
        return if (s >= 3600L) {
            String.format(Locale.US, "%d:%02d:%02d", s / 3600L, s % 3600L / 60L, s % 60L)
        } else {
            String.format(Locale.US, "%d:%02d", s / 60L, s % 60L)
        }
    }

    private fun storming(now: Long): Boolean = synchronized(hardBreaks) {
        hardBreaks.removeAll { now - it !in 0L..STORM_WINDOW_MS }
        hardBreaks.size >= STORM_BREAKS
    }
}
