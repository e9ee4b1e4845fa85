/*
 * Builds the Online state: ConnectionUptime.noteOnline adjusts it first, then the given session id
 * is written onto the result.
 */
package com.dradavio.peer.service

import com.dradavio.peer.ui.ConnectionUptime
import com.dradavio.peer.ui.TunnelUiState.State

internal class OnlineUpdate(private val sessionId: String) : (State) -> State {
    override fun invoke(state: State): State =
        ConnectionUptime.noteOnline(state).copy(
            sessionId = sessionId
        )
}
