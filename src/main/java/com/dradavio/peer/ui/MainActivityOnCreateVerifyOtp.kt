package com.dradavio.peer.ui

import androidx.compose.runtime.MutableState

/** Verify the emailed code; the shell then opens on Stats. */
internal class MainActivityOnCreateVerifyOtp(
    private val activity: MainActivity,
    private val tab: MutableState<FlowCoinTab>,
) : () -> Unit {
    override fun invoke() = activity.vm.verifyOtp(activity) { tab.value = FlowCoinTab.Stats }
}
