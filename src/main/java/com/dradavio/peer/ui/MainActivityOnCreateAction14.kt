package com.dradavio.peer.ui

/** Resend the code. */
internal class MainActivityOnCreateAction14(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.vm.resendOtp()
}
