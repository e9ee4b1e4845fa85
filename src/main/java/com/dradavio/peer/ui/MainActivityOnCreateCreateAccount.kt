package com.dradavio.peer.ui

/** Create an account: the cabinet mails a code and the form moves to the code step. */
internal class MainActivityOnCreateCreateAccount(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.vm.createAccount(activity)
}
