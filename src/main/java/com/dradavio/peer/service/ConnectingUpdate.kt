package com.dradavio.peer.service

import com.dradavio.peer.ui.TunnelUiState.State
import com.dradavio.peer.ui.TunnelUiState.Status

/** State update applied when the tunnel pipeline starts connecting. */
internal class ConnectingUpdate(private val deviceId: String) : (State) -> State {
    /**
     * Clears any earlier error so a new connection attempt starts without a stale message.
     */
    override fun invoke(state: State): State = state.copy(
        status = Status.Connecting,
        deviceId = deviceId,
        error = null
    )
}
