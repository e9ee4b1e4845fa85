package com.dradavio.peer.ui

internal class MainActivityOnCreatePasswordChange(private val vm: PeerViewModel) : (String) -> Unit {
    override fun invoke(v: String) = vm.onPasswordChange(v)
}
