/*
 * Draws the two-step sign-in form; it holds no state of its own, takes every value as a parameter
 * and reports every edit and tap through the callbacks. awaitingOtp picks which fields and buttons
 * appear, and busy disables all inputs and shows a spinner. The caller owns the flow: it decides
 * when to set awaitingOtp after onCreateAccount, and clears it on onBackFromOtp.
 */
package com.dradavio.peer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dradavio.peer.R

/**
 * Sign-in screen: email and password with "Sign in" and "Create account", then the code step
 * (code, "Verify", "Resend code", "Back") after a registration started. Buttons are off while
 * busy; the error is shown under the fields.
 */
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
    onCreateAccount: () -> Unit,
    onResendOtp: () -> Unit,
    appLanguage: String,
    onLanguageChange: (String) -> Unit,
) {
    // The column scrolls, so the buttons stay reachable on small screens or when the keyboard is
    // open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        // The language picker is shown in both steps.
        LanguagePickerRow(appLanguage, onLanguageChange)
        // The email and password fields show only before the code step; the code step keeps their
        // values but hides them.
        if (!awaitingOtp) {
            Text(
                stringResource(R.string.auth_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Every input takes enabled = !busy, so no edit can change the values while a request
            // is running.
            OutlinedTextField(
                value = email,
                onValueChange = onEmailChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
                label = { Text(stringResource(R.string.auth_email)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            // The password is masked on screen only; the value passed up is the plain text.
            OutlinedTextField(
                value = password,
                onValueChange = onPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
                label = { Text(stringResource(R.string.auth_password)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
        } else {
            // The hint includes the email the code was sent to, taken from the same email
            // parameter.
            Text(
                stringResource(R.string.auth_code_sent, email),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // NumberPassword asks for a numeric keypad; the code is not checked here.
            OutlinedTextField(
                value = otpCode,
                onValueChange = onOtpChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
                label = { Text(stringResource(R.string.auth_code)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
        }
        // A null error shows nothing, and the same error slot is used in both steps.
        if (error != null) {
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        // The spinner is added to the column, so the buttons move down while it shows.
        if (busy) CircularProgressIndicator()
        // The buttons follow the same step split as the fields above.
        if (!awaitingOtp) {
            Button(onClick = onLogin, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                Text(stringResource(R.string.auth_sign_in))
            }
            OutlinedButton(onClick = onCreateAccount, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                Text(stringResource(R.string.auth_create_account))
            }
        } else {
            Button(onClick = onVerifyOtp, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                Text(stringResource(R.string.auth_verify))
            }
            // Resend and Back are also disabled while busy, so they cannot overlap a verify
            // request.
            TextButton(onClick = onResendOtp, enabled = !busy) { Text(stringResource(R.string.auth_resend)) }
            TextButton(onClick = onBackFromOtp, enabled = !busy) { Text(stringResource(R.string.auth_back)) }
        }
    }
}
