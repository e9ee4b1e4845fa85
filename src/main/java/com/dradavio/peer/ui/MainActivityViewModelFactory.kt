package com.dradavio.peer.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Supplies [ComponentActivity]'s default `ViewModelProvider.Factory` to the `viewModels()` delegate.
 */
class MainActivityViewModelFactory(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    /**
     * The activity's factory is read on every call rather than captured at construction.
     */
    override fun invoke(): ViewModelProvider.Factory =
        activity.defaultViewModelProviderFactory
}
