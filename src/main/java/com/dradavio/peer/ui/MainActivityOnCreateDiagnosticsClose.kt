package com.dradavio.peer.ui

import androidx.compose.runtime.MutableState
import com.dradavio.peer.PeerApp
import com.dradavio.peer.service.TunnelForegroundService

/** Back from Diagnostics: hides the screen and stops the service's diagnostics loop. */
internal class MainActivityOnCreateDiagnosticsClose(private val show: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        show.value = false
        TunnelForegroundService.setDiagnosticsOpen(PeerApp.instance, false)
    }
}
