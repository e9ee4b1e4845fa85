package com.dradavio.peer.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Nothing to do on a tab change: each tab reads its state when it is composed, and the
 * permissions are read again on every composition of the content.
 */
internal class MainActivityOnCreateTabEffect(
    private val activity: MainActivity,
    private val tab: MutableState<FlowCoinTab>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}
