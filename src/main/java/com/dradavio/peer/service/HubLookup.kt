package com.dradavio.peer.service

import com.dradavio.peer.PeerApp
import com.dradavio.peer.manifest.HubResolve
import com.dradavio.peer.manifest.ManifestResolver

/**
 * Resolves the hub via [ManifestResolver] from the service's files dir,
 * the client version (code 245, name "1.11.35") and the bootstrap setting.
 */
internal class HubLookup(
    private val service: TunnelForegroundService,
    private val app: PeerApp,
) {
    /**
     * The bootstrap setting is read on each call, so a change takes effect at the next lookup.
     */
    suspend fun resolve(): HubResolve =
        ManifestResolver.resolve(service.filesDir, 245, "1.11.35", app.settings.bootstrap)
}
