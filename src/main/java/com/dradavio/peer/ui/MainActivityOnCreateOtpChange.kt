package com.dradavio.peer.ui

internal class MainActivityOnCreateOtpChange(private val vm: PeerViewModel) : (String) -> Unit {
    override fun invoke(v: String) = vm.onOtpChange(v)
}
