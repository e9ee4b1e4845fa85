package com.dradavio.peer.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Bumps the refresh epoch on every resume while the content is shown, so a permission fixed on a
 * system screen is read again on return.
 */
internal class MainActivityOnCreateDisposeEffect(
    private val activity: MainActivity,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) activity.refreshEpoch++
        }
        activity.lifecycle.addObserver(observer)
        return scope.onDispose { activity.lifecycle.removeObserver(observer) }
    }
}
