package com.dradavio.peer.service

import com.dradavio.peer.policy.NetworkPaths
import com.dradavio.peer.ui.TunnelUiState

/**
 * Runs after a policy is resolved. It stores the hub and exit paths and clears the pause and the
 * warning.
 */
internal class ApplyPolicyUpdate(
    private val resolved: NetworkPaths.Resolved,
    private val service: TunnelForegroundService,
    private val wifiOnly: Boolean,
    private val onWifi: Boolean,
) : (TunnelUiState.State) -> TunnelUiState.State {
    override fun invoke(state: TunnelUiState.State): TunnelUiState.State =
        state.copy(
            // A running tunnel that was paused goes back to connecting; other states are kept.
            // If the tunnel was never started, the status is kept, so Paused stays Paused.
            status =
                if (service.tunnelStarted && state.status == TunnelUiState.Status.Paused) {
                    TunnelUiState.Status.Connecting
                } else {
                    state.status
                },
            hubType = resolved.hubType,
            exitType = resolved.exitType,
            wifiOnly = wifiOnly,
            policyPaused = false,
            onWifi = onWifi,
            warning = null,
        )
}
