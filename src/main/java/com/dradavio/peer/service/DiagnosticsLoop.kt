/*
 * Runs on the service's main-thread scope, started and cancelled by the collectLatest on
 * diagnosticsOpen in onCreate.
 */
package com.dradavio.peer.service

import com.dradavio.peer.diag.NetworkPinger
import com.dradavio.peer.manifest.ManifestResolver
import com.dradavio.peer.policy.PowerSaveController
import com.dradavio.peer.ui.DiagnosticsUiState
import com.dradavio.peer.ui.TunnelUiState
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * While Diagnostics is open, every 2 s: HTTP pings to the hub (over the hub network) and to the
 * server (over the exit network), the engine's snapshot, the networks and the log tail. Applies the
 * policy again when the networks no longer match the resolved paths, and stops when sharing must.
 */
internal suspend fun TunnelForegroundService.runDiagnostics() {
    // Ends only by the return below or when the coroutine is cancelled.
    while (true) {
        val r = resolvedPaths
        val hubHttp = runCatching { "http://" + URI(hubUrl).authority + "/" }.getOrDefault("")
        val b = bridge
        // Pings and the engine's diag() block, so they run on IO; when there are no resolved
        // paths, both pings use the default network.
        val (hubPing, exitPing, go) = withContext(Dispatchers.IO) {
            Triple(NetworkPinger.ping(hubHttp, r?.hub), NetworkPinger.ping(ManifestResolver.server + "/ping", r?.exit), b?.diag())
        }
        val snap = networkPaths?.snapshot()
        // The same choice as NetworkPaths.resolve, on this snapshot.
        val shown = snap?.let { networkPaths?.choose(it, wifiOnlyEffective()) }
        val hubShow = shown?.hubType.orEmpty()
        val exitShow = shown?.exitType.orEmpty()
        DiagnosticsUiState.update(DiagnosticsUpdate(hubPing, exitPing, go, hubShow, exitShow, snap, logTail()))
        TunnelUiState.update(DiagnosticsWifiUpdate(snap, hubShow, exitShow))
        // A loop that sees sharing must stop shuts the service down itself.
        if (!PowerSaveController.shouldShare(this)) {
            shutdownFromDiagnostics()
            return
        }
        // Re-applies only after the tunnel has started and the shown paths differ from the applied
        // ones.
        if (tunnelStarted && (hubShow != r?.hubType || exitShow != r.exitType)) applyPolicyFromDiagnostics()
        delay(2_000L)
    }
}
