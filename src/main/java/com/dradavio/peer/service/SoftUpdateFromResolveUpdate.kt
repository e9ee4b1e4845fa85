/*
 * Copies a hub resolution into the tunnel UI state (update details, remote limits, manifest
 * sequence, effective wifiOnly) and chooses the warning.
 */
package com.dradavio.peer.service

import com.dradavio.peer.manifest.HubResolve
import com.dradavio.peer.ui.TunnelUiState

internal class SoftUpdateFromResolveUpdate(
    private val hub: HubResolve,
    private val wifiOnlyEffective: Boolean,
    private val show: Boolean,
) : (TunnelUiState.State) -> TunnelUiState.State {
    override fun invoke(state: TunnelUiState.State): TunnelUiState.State {
        val warning =
            when {
                // A forced update wins; a blank minClient shows apkVersion instead.
                hub.forceUpdate -> "Update required (min ${hub.minClient.ifBlank { hub.apkVersion }})"
                // 1..1 matches exactly one hub: 1 warns, while 0 or 2 fall through.
                hub.fromManifest && hub.hubCount in 1..1 ->
                    "Only ${hub.hubCount} hub in manifest — failover limited"
                // Manifest results with other hub counts keep the existing warning.
                hub.fromManifest -> state.warning
                // Only non-manifest results reach here; an error names the fallback, else the old
                // warning stays.
                hub.error != null -> "Manifest fallback: ${hub.error}"
                else -> state.warning
            }
        return state.copy(
            wifiOnly = wifiOnlyEffective,
            warning = warning,
            updateAvailable = show,
            forceUpdate = hub.forceUpdate,
            minClient = hub.minClient,
            updateVersion = hub.apkVersion,
            updateUrl = hub.apkUrl,
            updateSha256 = hub.apkSha256,
            updateChangelog = hub.changelog,
            updateError = null,
            wifiOnlyRemote = hub.wifiOnlyRemote,
            dailyMbCap = hub.dailyMbCap,
            manifestSeq = hub.seq,
            hubFromManifest = hub.fromManifest,
        )
    }
}
