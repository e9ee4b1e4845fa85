/*
 * Builds the Paused state for when no network is usable, reading the wifiOnly setting each time it
 * is applied.
 */
package com.dradavio.peer.service

import com.dradavio.peer.PeerApp
import com.dradavio.peer.ui.TunnelUiState.State
import com.dradavio.peer.ui.TunnelUiState.Status

internal class PausedUpdate(private val app: PeerApp) : (State) -> State {
    override fun invoke(state: State): State {
        // The warning follows the wifiOnly setting: with it set, the text says it is waiting for
        // Wi‑Fi; otherwise it reports no network.
        val message = if (app.settings.wifiOnly) {
            "Wi\u2011Fi only: waiting for Wi\u2011Fi"
        } else {
            "No network"
        }
        return state.copy(
            status = Status.Paused,
            wifiOnly = app.settings.wifiOnly,
            networkAvailable = false,
            warning = message
        )
    }
}
