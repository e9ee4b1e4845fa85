/*
 * Applies a status report that keeps the tunnel online: ConnectionUptime.noteStatusKeepOnline
 * adjusts the state first, then the report's eligibility, reason and observed IP overwrite those
 * fields.
 */
package com.dradavio.peer.service

import com.dradavio.peer.ui.ConnectionUptime
import com.dradavio.peer.ui.TunnelUiState.State

internal class StatusKeepOnlineUpdate(
    private val eligible: Boolean,
    private val reason: String,
    private val observedIp: String
) : (State) -> State {
    override fun invoke(state: State): State =
        ConnectionUptime.noteStatusKeepOnline(state).copy(
            eligible = eligible,
            reason = reason,
            observedIp = observedIp
        )
}
