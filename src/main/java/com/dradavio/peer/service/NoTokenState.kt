package com.dradavio.peer.service

import com.dradavio.peer.ui.TunnelUiState

/** No token: stay disconnected and say so. */
internal object NoTokenState : (TunnelUiState.State) -> TunnelUiState.State {
    /**
     * Any earlier error text is replaced, whatever the previous status was.
     */
    override fun invoke(s: TunnelUiState.State) = s.copy(status = TunnelUiState.Status.Disconnected, error = "No token")
}
