package com.dradavio.peer.ui

/** Sign-in form state. */
data class PeerScreenState(
    val tokenInput: String = "",
    val hasToken: Boolean = false,
    val email: String = "",
    val password: String = "",
    val otpCode: String = "",
    val awaitingOtp: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
)
