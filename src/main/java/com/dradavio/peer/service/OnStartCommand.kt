/*
 * Requests or releases the cellular exit per wifiOnly, waits for resolution, then applies policy
 * and refreshes the notification.
 */
package com.dradavio.peer.service

internal suspend fun TunnelForegroundService.runOnStartCommand(wifiOnly: Boolean) {
    if (!wifiOnly) {
        networkPaths?.ensureCellularExit()
    } else {
        networkPaths?.releaseCellularRequest()
    }
    awaitResolvedForStart(wifiOnly)
    applyPolicy(cancelPendingDown = true, whenTunnelDown = true)
    updateNotification()
}
