package com.dradavio.peer.service

import com.dradavio.peer.manifest.HubResolve
import com.dradavio.peer.ui.TunnelUiState

/** Hub resolution gave no hub URL: stay disconnected and say why. */
internal class NoHubState(private val hub: HubResolve) : (TunnelUiState.State) -> TunnelUiState.State {
    /**
     * The resolver's own error wins. The fixed text is used only when error is null.
     */
    override fun invoke(s: TunnelUiState.State) = s.copy(
        status = TunnelUiState.Status.Disconnected,
        error = hub.error ?: "No hub URL (manifest/fallback empty)",
    )
}
