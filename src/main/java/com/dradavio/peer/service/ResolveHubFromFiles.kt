/*
 * Resolves the hub with ManifestResolver from filesDir and the app's bootstrap setting.
 */
package com.dradavio.peer.service

import com.dradavio.peer.PeerApp
import com.dradavio.peer.manifest.ManifestResolver

fun TunnelForegroundService.resolveHub() = ManifestResolver.resolve(filesDir, 245, "1.11.35", PeerApp.instance.settings.bootstrap)
