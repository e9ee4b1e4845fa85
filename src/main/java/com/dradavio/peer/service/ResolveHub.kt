/*
 * Resolves the hub by passing the service's files directory, two fixed values and the bootstrap
 * setting to ManifestResolver.resolve.
 */
package com.dradavio.peer.service

import com.dradavio.peer.PeerApp
import com.dradavio.peer.manifest.HubResolve
import com.dradavio.peer.manifest.ManifestResolver

suspend fun resolveHub(service: TunnelForegroundService, app: PeerApp): HubResolve {
    return ManifestResolver.resolve(
        service.filesDir,
        245,
        "1.11.35",
        app.settings.bootstrap
    )
}
