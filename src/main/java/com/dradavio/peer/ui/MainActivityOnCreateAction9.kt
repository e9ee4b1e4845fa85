package com.dradavio.peer.ui

internal class MainActivityOnCreateAction9(private val vm: PeerViewModel) : (String) -> Unit {
    override fun invoke(v: String) = vm.onOtpChange(v)
}
