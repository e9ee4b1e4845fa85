package com.dradavio.peer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dradavio.peer.data.AppSettings
import com.dradavio.peer.service.TunnelForegroundService

/** Long press on FlowCoin (or on the version line): opens Diagnostics and its loop in the service. */
internal class MainActivityOnCreateOpenDiagnostics(
    private val settings: AppSettings,
    private val showDiagnostics: MutableState<Boolean>,
    private val state: State<PeerScreenState>,
    private val tun: State<TunnelUiState.State>,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        showDiagnostics.value = true
        TunnelForegroundService.setDiagnosticsOpen(activity, true)
    }
}
