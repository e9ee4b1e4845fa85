/*
 * Folds one diagnostics round into the diagnostics UI state: hub and exit ping results, an
 * optional DiagSnapshot, display labels, a network snapshot and a log tail. A null snapshot yields
 * zero, empty or false fields instead of nulls, except wssPingMs, which stays null.
 */
package com.dradavio.peer.service

import com.dradavio.peer.diag.NetworkPinger
import com.dradavio.peer.policy.NetworkPaths
import com.dradavio.peer.ui.DiagnosticsUiState

import mobile.DiagSnapshot

internal class DiagnosticsUpdate(
    private val hubPing: NetworkPinger.Result,
    private val exitPing: NetworkPinger.Result,
    private val go: DiagSnapshot?,
    private val hubShow: String,
    private val exitShow: String,
    private val snap: NetworkPaths.Snapshot?,
    private val tail: String,
) : (DiagnosticsUiState.State) -> DiagnosticsUiState.State {
    override fun invoke(state: DiagnosticsUiState.State): DiagnosticsUiState.State {
        // Failed pings still add a sample; a negative time becomes 0 and ok records the failure.
        val sample = DiagnosticsUiState.PingSample(hubPing.ms.coerceAtLeast(0L), hubPing.ok)
        // Keeps the newest 30 samples, so a 31st sample drops the oldest.
        val nextHistory = (state.hubPingHistory + sample).takeLast(30)
        // Fail streak resets on success, else grows by one: fail, fail, ok gives 1, 2, 0.
        return state.copy(
            hubHttpPingMs = if (hubPing.ok) hubPing.ms else null,
            exitHttpPingMs = if (exitPing.ok) exitPing.ms else null,
            hubPingHistory = nextHistory,
            hubPingFailStreak = if (hubPing.ok) 0 else state.hubPingFailStreak + 1,
            wssPingMs = go?.wssPingMs,
            wssConnected = go?.wssConnected == true,
            sessionId = go?.sessionID ?: "",
            sessionUptimeMs = go?.sessionUptimeMs ?: 0L,
            activeStreams = (go?.activeStreams ?: 0L).toInt(),
            reconnectCount = go?.reconnectCount ?: 0L,
            lastDisconnect = go?.lastDisconnect ?: "",
            hubType = hubShow,
            exitType = exitShow,
            onWifi = snap?.onWifi == true,
            onCellular = snap?.onCellular == true,
            logTail = tail,
        )
    }
}
