package com.dradavio.peer.service

import com.dradavio.peer.ui.TunnelUiState

/** Starting the tunnel threw: stay disconnected and report the failure. */
internal class StartFailedState(private val e: Exception) : (TunnelUiState.State) -> TunnelUiState.State {
    /**
     * An exception without a message falls back to the generic text.
     */
    override fun invoke(s: TunnelUiState.State) = s.copy(
        status = TunnelUiState.Status.Disconnected,
        error = e.message ?: "Start failed",
    )
}
