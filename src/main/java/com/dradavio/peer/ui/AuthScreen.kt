package com.dradavio.peer.ui

import androidx.compose.runtime.Composable

@Composable
fun AuthScreen(
    email: String,
    password: String,
    otpCode: String,
    awaitingOtp: Boolean,
    busy: Boolean,
    error: String?,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onOtpChange: (String) -> Unit,
    onLogin: () -> Unit,
    onVerifyOtp: () -> Unit,
    onBackFromOtp: () -> Unit,
    onApplyInvite: () -> Unit,
    onResetEmail: () -> Unit,
    appLanguage: String,
    onLanguageChange: (String) -> Unit,
) {}
