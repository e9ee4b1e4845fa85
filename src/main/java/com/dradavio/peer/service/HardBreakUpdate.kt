package com.dradavio.peer.service

import com.dradavio.peer.ui.ConnectionUptime
import com.dradavio.peer.ui.TunnelUiState.State
import com.dradavio.peer.ui.TunnelUiState.Status

internal class HardBreakUpdate(
    private val msg: String?
) : (State) -> State {
    override fun invoke(state: State): State {
        // A clean close while Online counts as a soft reconnect and clears the error.
        if (msg == null && state.status == Status.Online) {
            return ConnectionUptime.noteSoftReconnect(state).copy(
                error = null
            )
        }
        // Any other close is a hard break; error takes msg, so a clean close while not
        // Online also clears it.
        return ConnectionUptime.noteHardBreak(state, Status.Connecting).copy(
            error = msg
        )
    }
}
