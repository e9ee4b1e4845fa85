package com.dradavio.peer.ui

/** Sign in with email and password. */
internal class MainActivityOnCreateAction10(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.vm.login(activity)
}
