/*
 * Calls applyPolicy with cancelPendingDown and whenTunnelDown both set to true.
 */
package com.dradavio.peer.service

fun TunnelForegroundService.applyPolicyFromDiagnostics() = applyPolicy(cancelPendingDown = true, whenTunnelDown = true)
