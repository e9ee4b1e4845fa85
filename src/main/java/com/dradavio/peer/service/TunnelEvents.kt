/*
 * Connects the engine's callbacks to the shared UI state and to the service log.
 */
package com.dradavio.peer.service

import com.dradavio.peer.ui.TunnelUiState
import mobile.TunnelCallback

/** The engine's callbacks, on its own threads: each one applies its State update; log lines go to [log]. */
internal class TunnelEvents(private val log: (String) -> Unit) : TunnelCallback {
    /**
     * Each callback posts a transform; TunnelUiState applies it.
     */
    override fun onOnline(sessionId: String) = TunnelUiState.update(OnlineUpdate(sessionId))

    override fun onStatus(eligible: Boolean, reason: String, observedIp: String) =
        TunnelUiState.update(StatusKeepOnlineUpdate(eligible, reason, observedIp))

    /**
     * A null error means the engine closed without reporting one.
     */
    override fun onClosed(error: String?) = TunnelUiState.update(HardBreakUpdate(error))

    /**
     * The lambda here is the service's synchronized log, which is safe to call from the engine's
     * threads.
     */
    override fun onLog(line: String) = log(line)
}
