package com.dradavio.peer.service

import com.dradavio.peer.PeerApp
import com.dradavio.peer.ui.TunnelUiState

/** No usable network (or Wi-Fi only without Wi-Fi): pause and say why. */
internal class WifiWaitState(private val app: PeerApp) : (TunnelUiState.State) -> TunnelUiState.State {
    /**
     * The warning and wifiOnly both read the current setting. networkAvailable is always false
     * here.
     */
    override fun invoke(s: TunnelUiState.State) = s.copy(
        status = TunnelUiState.Status.Paused,
        warning = if (app.settings.wifiOnly) "Wi‑Fi only: waiting for Wi‑Fi" else "No network",
        wifiOnly = app.settings.wifiOnly,
        networkAvailable = false,
    )
}
