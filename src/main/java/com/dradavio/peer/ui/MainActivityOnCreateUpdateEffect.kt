package com.dradavio.peer.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * A forced update with a URL starts by itself once, when nothing runs and nothing was tried
 * (no progress, no error); a retry after that is the user's.
 */
internal class MainActivityOnCreateUpdateEffect(
    private val activity: MainActivity,
    private val tun: State<TunnelUiState.State>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val t = tun.value
        if (t.forceUpdate && t.updateUrl.isNotBlank() && !t.updateBusy &&
            t.updateProgress.isBlank() && t.updateError == null
        ) {
            SoftUpdate(activity.applicationContext).invoke()
        }
    }
}
