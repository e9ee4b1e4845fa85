package com.dradavio.peer.service

import com.dradavio.peer.manifest.HubResolve
import com.dradavio.peer.ui.TunnelUiState

/**
 * The hub requires a newer client: stay disconnected, report the required
 * version (min_client, or the APK version when min_client is blank) and
 * expose the APK update details.
 */
internal class HubReadyState(private val hub: HubResolve) : (TunnelUiState.State) -> TunnelUiState.State {
    /**
     * The update is offered only when apkUrl is non-blank. needsClientUpdate is set regardless, so
     * a blank URL still blocks starting.
     */
    override fun invoke(s: TunnelUiState.State) = s.copy(
        status = TunnelUiState.Status.Disconnected,
        lastError = "Update required (min ${hub.minClient.ifBlank { hub.apkVersion }})",
        apkUpdateAvailable = hub.apkUrl.isNotBlank(),
        resolverVersion = hub.apkVersion,
        resolveApkUrl = hub.apkUrl,
        resolveApkSha256 = hub.apkSha256,
        resolverChangelog = hub.changelog,
        needsClientUpdate = true,
        apkMinClient = hub.minClient,
    )
}
