/*
 * After waiting delayMs, applies policy with cancelPendingDown and refreshes the notification.
 */
package com.dradavio.peer.service

import kotlinx.coroutines.delay

internal suspend fun TunnelForegroundService.runSchedulePolicyApply(delayMs: Long) {
    delay(delayMs)
    applyPolicy(cancelPendingDown = true)
    updateNotification()
}
