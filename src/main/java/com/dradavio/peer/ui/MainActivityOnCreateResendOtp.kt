package com.dradavio.peer.ui

/** Resend the code. */
internal class MainActivityOnCreateResendOtp(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.vm.resendOtp()
}
