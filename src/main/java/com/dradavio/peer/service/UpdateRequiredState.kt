package com.dradavio.peer.service

import com.dradavio.peer.manifest.HubResolve
import com.dradavio.peer.ui.TunnelUiState

/**
 * The hub requires a newer client: stay disconnected, report the required
 * version (min_client, or the APK version when min_client is blank) and
 * expose the APK update details.
 */
internal class UpdateRequiredState(private val hub: HubResolve) : (TunnelUiState.State) -> TunnelUiState.State {
    /**
     * The update is offered only when apkUrl is non-blank. forceUpdate is set regardless, so
     * a blank URL still blocks starting.
     */
    override fun invoke(s: TunnelUiState.State) = s.copy(
        status = TunnelUiState.Status.Disconnected,
        error = "Update required (min ${hub.minClient.ifBlank { hub.apkVersion }})",
        updateAvailable = hub.apkUrl.isNotBlank(),
        updateVersion = hub.apkVersion,
        updateUrl = hub.apkUrl,
        updateSha256 = hub.apkSha256,
        updateChangelog = hub.changelog,
        forceUpdate = true,
        minClient = hub.minClient,
    )
}
