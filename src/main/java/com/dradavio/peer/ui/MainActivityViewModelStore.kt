package com.dradavio.peer.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Supplies [ComponentActivity]'s `viewModelStore` to the `viewModels()` delegate.
 */
class MainActivityViewModelStore(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    /**
     * Returns whatever store the activity holds at the time of the call.
     */
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
