package com.dradavio.peer.ui

internal class MainActivityOnCreateAction8(private val vm: PeerViewModel) : (String) -> Unit {
    override fun invoke(v: String) = vm.onPasswordChange(v)
}
