package com.dradavio.peer.ui

/** Sign in with email and password. */
internal class MainActivityOnCreateLogin(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.vm.login(activity)
}
