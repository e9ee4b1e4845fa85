package com.dradavio.peer.ui

import androidx.compose.runtime.State
import com.dradavio.peer.PeerApp
import com.dradavio.peer.data.AppLocale
import com.dradavio.peer.policy.PowerSaveController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * When signed in, the account's language from the cabinet replaces the one the screen shows (the
 * activity is recreated and this runs again), then the power-save policy starts or stops sharing.
 */
internal class MainActivityOnCreateAuthEffect(
    private val activity: MainActivity,
    private val state: State<PeerScreenState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!state.value.hasToken) return
        val token = PeerApp.instance.secureStore.token
        // A failed fetch keeps the current language.
        val remote = withContext(Dispatchers.IO) { runCatching { fetchAccountUiLang(token) }.getOrNull() }
        val shown = AppLocale.normalize(activity.resources.configuration.locales[0].language)
        if (!remote.isNullOrBlank() && AppLocale.normalize(remote) != shown) {
            activity.applyLanguage(remote)
            return
        }
        PowerSaveController.enforce(activity)
    }
}
