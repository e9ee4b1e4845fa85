package com.dradavio.peer.service

import android.app.Service

import com.dradavio.peer.policy.PowerSaveController

/** Stops the tunnel, then ends the foreground service and removes its notification. */
fun TunnelForegroundService.shutdownFromDiagnostics() {
    // Publishes the power-save UI state while the service is still running.
    PowerSaveController.publishUi(this)
    shutdown()
    stopForeground(Service.STOP_FOREGROUND_REMOVE)
    stopSelf()
}
