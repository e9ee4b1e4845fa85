package com.dradavio.peer.ui

internal class MainActivityOnCreateEmailChange(private val vm: PeerViewModel) : (String) -> Unit {
    override fun invoke(v: String) = vm.onEmailChange(v)
}
