package com.dradavio.peer.ui

/**
 * Also clears any earlier notice, so a past failure isn't shown during a new download.
 */
internal object SoftUpdateDownloading : (TunnelUiState.State) -> TunnelUiState.State {
    override fun invoke(s: TunnelUiState.State): TunnelUiState.State =
        s.copy(
            updateBusy = true,
            updateProgress = "Downloading…",
            updateError = null,
        )
}
