package com.dradavio.peer.ui

import androidx.compose.runtime.MutableState

/** Back from the code step to the email and password form. */
internal class MainActivityOnCreateBackFromOtp(
    private val activity: MainActivity,
    private val tab: MutableState<FlowCoinTab>,
) : () -> Unit {
    override fun invoke() {
        activity.vm.backFromOtp()
        tab.value = FlowCoinTab.Stats
    }
}
