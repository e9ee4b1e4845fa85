/*
 * Sets the tunnel UI warning to the given message, replacing any earlier warning; nothing else
 * changes.
 */
package com.dradavio.peer.service

import com.dradavio.peer.ui.TunnelUiState

internal class PermissionsNudgeUpdate(
    private val msg: String,
) : (TunnelUiState.State) -> TunnelUiState.State {
    override fun invoke(state: TunnelUiState.State): TunnelUiState.State = state.copy(warning = msg)
}
