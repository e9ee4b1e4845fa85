package com.dradavio.peer.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/** Shows the banner text in the snackbar; null shows nothing. */
internal class MainActivityOnCreateAlert(
    private val text: String?,
    private val snackbar: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (text != null) snackbar.showSnackbar(text)
    }
}
