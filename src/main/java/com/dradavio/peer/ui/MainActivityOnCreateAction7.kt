package com.dradavio.peer.ui

internal class MainActivityOnCreateAction7(private val vm: PeerViewModel) : (String) -> Unit {
    override fun invoke(v: String) = vm.onEmailChange(v)
}
