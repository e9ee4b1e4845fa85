package com.dradavio.peer.ui

import androidx.compose.runtime.MutableState

internal class MainActivityOnCreateTabSetter(private val tab: MutableState<FlowCoinTab>) : (FlowCoinTab) -> Unit {
    override fun invoke(t: FlowCoinTab) {
        tab.value = t
    }
}
