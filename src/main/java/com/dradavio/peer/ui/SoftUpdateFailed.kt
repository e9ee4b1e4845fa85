package com.dradavio.peer.ui

/** Failure path: clears the progress message and records the error as the soft-update notice. */
internal class SoftUpdateFailed(private val e: Exception) : (TunnelUiState.State) -> TunnelUiState.State {
    /**
     * updateBusy is left unchanged. A null exception message falls back to "failed".
     */
    override fun invoke(s: TunnelUiState.State): TunnelUiState.State =
        s.copy(
            updateProgress = "",
            updateError = e.message ?: "failed",
        )
}
