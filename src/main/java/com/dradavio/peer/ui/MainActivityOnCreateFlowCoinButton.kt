package com.dradavio.peer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dradavio.peer.policy.PowerSaveController

/**
 * The FlowCoin button: while permissions still block it opens the Permissions tab, else it turns
 * sharing on when it is off and shows Stats.
 */
internal class MainActivityOnCreateFlowCoinButton(
    private val permissionsComplete: Boolean,
    private val tab: MutableState<FlowCoinTab>,
    private val tun: State<TunnelUiState.State>,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (!permissionsComplete) {
            tab.value = FlowCoinTab.Permissions
            return
        }
        if (!tun.value.sharingEnabled) PowerSaveController.setSharingEnabled(activity, true)
        tab.value = FlowCoinTab.Stats
    }
}
