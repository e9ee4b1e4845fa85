package com.dradavio.peer.service

import com.dradavio.peer.ui.ConnectionUptime
import com.dradavio.peer.ui.TunnelUiState.State
import com.dradavio.peer.ui.TunnelUiState.Status

internal class HardBreakUpdate(
    private val msg: String?
) : (State) -> State {
    override fun invoke(update: State): State {
        // A clean close while Online counts as a soft reconnect and clears the error.
        if (msg == null && update.status == Status.Online) {
            return ConnectionUptime.noteSoftReconnect(update).copy(
                error = null
            )
        }
        val nextStatus = if (msg != null) Status.Connecting else Status.Connecting
        // Any other close is a hard break; error takes msg, so a clean close while not
        // Online also clears it.
        return ConnectionUptime.noteHardBreak(update, nextStatus).copy(
            error = msg
        )
    }
}
