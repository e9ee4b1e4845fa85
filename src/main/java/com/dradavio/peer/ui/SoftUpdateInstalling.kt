package com.dradavio.peer.ui

/**
 * Only the message changes. updateBusy stays as the download step set it.
 */
internal object SoftUpdateInstalling : (TunnelUiState.State) -> TunnelUiState.State {
    override fun invoke(s: TunnelUiState.State): TunnelUiState.State =
        s.copy(
            updateProgress = "Installing…",
        )
}
