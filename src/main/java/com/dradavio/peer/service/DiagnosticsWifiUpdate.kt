/*
 * Returns the tunnel UI state with new hub and exit labels and the Wi-Fi flag, other fields
 * unchanged.
 */
package com.dradavio.peer.service

import com.dradavio.peer.policy.NetworkPaths
import com.dradavio.peer.ui.TunnelUiState

internal class DiagnosticsWifiUpdate(
    private val snap: NetworkPaths.Snapshot?,
    private val hubShow: String,
    private val exitShow: String,
) : (TunnelUiState.State) -> TunnelUiState.State {
    /**
     * A null snapshot counts as not on Wi-Fi.
     */
    override fun invoke(state: TunnelUiState.State): TunnelUiState.State =
        state.copy(
            hubType = hubShow,
            exitType = exitShow,
            onWifi = snap?.onWifi == true,
        )
}
