/*
 * Moves the tunnel UI state to Disconnected through ConnectionUptime.noteHardBreak, then clears
 * both error and warning on the result.
 */
package com.dradavio.peer.service

import com.dradavio.peer.ui.ConnectionUptime
import com.dradavio.peer.ui.TunnelUiState

internal object ShutdownUpdate : (TunnelUiState.State) -> TunnelUiState.State {
    override fun invoke(state: TunnelUiState.State): TunnelUiState.State =
        ConnectionUptime.noteHardBreak(state, TunnelUiState.Status.Disconnected).copy(
            error = null,
            warning = null,
        )
}
