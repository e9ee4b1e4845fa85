/*
 * Runs the account flows for a sign-in screen and keeps that screen's state in one StateFlow.
 * Input handlers edit that state. createAccount, verifyOtp, resendOtp and login run cabinet calls
 * in viewModelScope, setting busy while each runs and copying failures into error. Registration
 * takes two steps: createAccount moves the screen to the OTP step, and verifyOtp then gets a
 * token. Both verifyOtp and login finish in applyTokenAndStart, which registers and stores the
 * token, turns sharing on and mirrors this into the shared TunnelUiState, and logout undoes this.
 */
package com.dradavio.peer.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dradavio.peer.PeerApp
import com.dradavio.peer.api.ApiClient
import com.dradavio.peer.api.CabinetAuthClient
import com.dradavio.peer.data.AppLocale
import com.dradavio.peer.policy.PowerSaveController
import com.dradavio.peer.service.TunnelForegroundService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PeerViewModel : ViewModel() {

    private val api = ApiClient()
    private val cabinet = CabinetAuthClient()
    /**
     * Both are getters, so each use reads PeerApp.instance again instead of keeping a reference.
     */
    private val store get() = PeerApp.instance.secureStore
    private val settings get() = PeerApp.instance.settings

    /**
     * The screen starts from the stored token, and hasToken is true only when that token is not
     * blank.
     */
    private val _ui = MutableStateFlow(
        PeerScreenState(tokenInput = store.token, hasToken = store.token.isNotBlank()),
    )
    val ui: StateFlow<PeerScreenState> = _ui.asStateFlow()

    /**
     * Creating the view model always clears the paused flag and copies the persisted settings into
     * the shared tunnel state.
     */
    init {
        settings.userPaused = false
        TunnelUiState.update {
            it.copy(
                deviceId = store.deviceId,
                wifiOnly = settings.wifiOnly,
                userPaused = false,
                sharingEnabled = settings.sharingEnabled,
            )
        }
    }

    fun onEmailChange(value: String) {
        _ui.update { it.copy(email = value, error = null) }
    }

    fun onPasswordChange(value: String) {
        _ui.update { it.copy(password = value, error = null) }
    }

    fun onOtpChange(value: String) {
        // Keeps only digits, at most 8, so "12a3-456789" becomes "12345678".
        _ui.update { it.copy(otpCode = value.filter { ch -> ch.isDigit() }.take(8), error = null) }
    }

    fun backFromOtp() {
        _ui.update { it.copy(awaitingOtp = false, otpCode = "", error = null) }
    }

    fun createAccount(context: Context, onSuccess: (() -> Unit)? = null) {
        val email = _ui.value.email.trim()
        val password = _ui.value.password
        // The email is checked after trimming, and the password must be at least 8 characters
        // long.
        if (email.isBlank() || password.length < 8) {
            _ui.update { it.copy(error = "Email and password (min 8) required") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(busy = true, error = null) }
            try {
                cabinet.registerStart(email, password)
                // Success only opens the OTP step; no token exists yet.
                _ui.update { it.copy(busy = false, awaitingOtp = true, otpCode = "") }
            } catch (e: Exception) {
                _ui.update {
                    it.copy(busy = false, error = e.message ?: "Register failed")
                }
            }
        }
    }

    fun verifyOtp(context: Context, onSuccess: (() -> Unit)? = null) {
        val email = _ui.value.email.trim()
        val code = _ui.value.otpCode.trim()
        // Since onOtpChange keeps only digits, codes of 4 to 8 digits get past this check.
        if (code.length < 4) {
            _ui.update { it.copy(error = "Enter the code from email") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(busy = true, error = null) }
            try {
                val res = cabinet.registerVerify(email, code, store.deviceId)
                applyTokenAndStart(context, res.token, language = res.lang, onSuccess = onSuccess)
            } catch (e: Exception) {
                _ui.update { it.copy(busy = false, error = e.message ?: "Verify failed") }
            }
        }
    }

    fun resendOtp() {
        val email = _ui.value.email.trim()
        // A blank email returns without setting an error.
        if (email.isBlank()) return
        viewModelScope.launch {
            _ui.update { it.copy(busy = true, error = null) }
            try {
                cabinet.resendOtp(email)
                _ui.update { it.copy(busy = false, error = null) }
            } catch (e: Exception) {
                _ui.update { it.copy(busy = false, error = e.message ?: "Resend failed") }
            }
        }
    }

    fun login(context: Context, onSuccess: (() -> Unit)? = null) {
        val email = _ui.value.email.trim()
        val password = _ui.value.password
        if (email.isBlank() || password.isBlank()) {
            _ui.update { it.copy(error = "Email and password required") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(busy = true, error = null) }
            try {
                val res = cabinet.login(email, password, store.deviceId)
                applyTokenAndStart(context, res.token, language = res.lang, onSuccess = onSuccess)
            } catch (e: Exception) {
                _ui.update { it.copy(busy = false, error = e.message ?: "Login failed") }
            }
        }
    }

    /**
     * The service is stopped before the token is cleared.
     */
    fun logout(context: Context) {
        TunnelForegroundService.stop(context)
        store.token = ""
        settings.sharingEnabled = false
        TunnelUiState.update {
            it.copy(
                status = TunnelUiState.Status.Disconnected,
                sharingEnabled = false,
                error = null,
                warning = null,
            )
        }
        // A fresh state keeps only the email, so password, OTP, busy and awaitingOtp go back to
        // their defaults.
        _ui.update { PeerScreenState(hasToken = false, email = it.email) }
    }

    private suspend fun applyTokenAndStart(
        context: Context,
        token: String,
        language: String,
        onSuccess: (() -> Unit)?,
    ) {
        // Registration with the API comes first: if it throws, the token is not stored and the
        // caller's catch resets busy and shows the message.
        api.register(token, store.deviceId)
        store.token = token
        // The server's language is applied only when normalize gives a non-blank value; otherwise
        // the current setting stays.
        AppLocale.normalize(language).takeIf { it.isNotBlank() }?.let {
            settings.appLanguage = it
        }
        settings.userPaused = false
        settings.sharingEnabled = true
        TunnelUiState.update {
            it.copy(
                userPaused = false,
                sharingEnabled = true,
                error = null,
                warning = null,
            )
        }
        _ui.update {
            it.copy(
                tokenInput = token,
                busy = false,
                hasToken = true,
                error = null,
                password = "",
                otpCode = "",
                awaitingOtp = false,
            )
        }
        // PowerSaveController.enforce and then onSuccess run only after the screen state already
        // shows hasToken.
        PowerSaveController.enforce(context)
        onSuccess?.invoke()
    }

    fun setWifiOnly(context: Context, wifiOnly: Boolean) {
        // A remote policy that requires Wi-Fi only cannot be turned off locally.
        if (TunnelUiState.snapshot().wifiOnlyRemote && !wifiOnly) {
            // When refused, the UI is forced back to true, and the stored setting and the service
            // are left unchanged.
            TunnelUiState.update { it.copy(wifiOnly = true) }
            return
        }
        settings.wifiOnly = wifiOnly
        TunnelUiState.update { it.copy(wifiOnly = wifiOnly) }
        TunnelForegroundService.setWifiOnly(context, wifiOnly)
    }

    fun setSharingEnabled(context: Context, enabled: Boolean) {
        // Hands off entirely to PowerSaveController and does not touch the screen state here.
        PowerSaveController.setSharingEnabled(context, enabled)
    }
}
