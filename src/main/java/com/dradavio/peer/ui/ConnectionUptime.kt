package com.dradavio.peer.ui

object ConnectionUptime {
    fun noteOnline(state: TunnelUiState.State): TunnelUiState.State = TODO()
    fun noteStatusKeepOnline(state: TunnelUiState.State): TunnelUiState.State = TODO()
    fun noteSoftReconnect(state: TunnelUiState.State): TunnelUiState.State = TODO()
    fun noteHardBreak(state: TunnelUiState.State, status: TunnelUiState.Status): TunnelUiState.State = TODO()
    fun format(anchorElapsedMs: Long, nowElapsedMs: Long): String = TODO()
}
