package com.dradavio.peer.ui

/**
 * Resets only the busy flag. The message and notice are kept.
 */
internal object SoftUpdateCleared : (TunnelUiState.State) -> TunnelUiState.State {
    override fun invoke(s: TunnelUiState.State): TunnelUiState.State =
        s.copy(updateBusy = false)
}
