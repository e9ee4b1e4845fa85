package com.dradavio.peer.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable

import com.dradavio.peer.PeerApp
import com.dradavio.peer.R
import com.dradavio.peer.policy.KeepAlivePermissions

/**
 * Root Compose content for MainActivity, built as a function object that keeps a reference to the
 * activity.
 */
internal class MainActivityOnCreateContent(
    private val activity: MainActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Saved state, so the selected tab and the diagnostics flag survive recreation of the
        // activity.
        val tab = rememberSaveable { mutableStateOf(FlowCoinTab.Stats) }
        val showDiagnostics = rememberSaveable { mutableStateOf(false) }
        // Used below as a key, so a change to refreshEpoch restarts the auth effect even when
        // hasToken stays the same.
        val epochKey = activity.refreshEpoch
        val snackbar = remember { SnackbarHostState() }
        // Keyed on Unit, so it is set up once while this content is in composition and disposed
        // when it leaves.
        DisposableEffect(Unit, MainActivityOnCreateDisposeEffect(activity))
        val settings = PeerApp.instance.settings
        val permissionAcks = settings.oemPermissionsAcked
        val permissionItems = KeepAlivePermissions.items(activity)
        val permissionBlocking = KeepAlivePermissions.blockingIds(activity, permissionAcks)
        // Setup counts as complete only when no permission remains blocking after acknowledgements
        // are applied.
        val permissionsComplete = permissionBlocking.isEmpty()

        // The effects and slots below read these holders lazily, so the State objects are passed on.
        val stateHolder = activity.vm.ui.collectAsState()
        val tunHolder = TunnelUiState.state.collectAsState()
        val state by stateHolder
        val tun by tunHolder
        val diag by DiagnosticsUiState.state.collectAsState()

        // Priority runs from view-model error to tunnel error, then warning, then reconnect hint.
        // Null means no banner.
        val bannerText = when {
            state.error != null -> humanizeError(state.error!!)
            tun.error != null -> humanizeError(tun.error!!)
            tun.warning != null -> tun.warning
            tun.reconnectHint -> activity.getString(R.string.note_reconnecting)
            else -> null
        }
        // A new alert object is created per distinct banner text.
        val showBanner = remember(bannerText) { MainActivityOnCreateAlert(bannerText, snackbar) }
        // showBanner is the effect body, so each change of text cancels the snackbar in progress
        // and starts a new one.
        LaunchedEffect(bannerText, showBanner)

        LaunchedEffect(tab.value, MainActivityOnCreateTabEffect(activity, tab))

        // Runs again when sign-in state flips or the refresh epoch changes.
        LaunchedEffect(state.hasToken, epochKey, MainActivityOnCreateAuthEffect(activity, stateHolder))

        // Any change to the force flag, the URL or the busy state restarts the update check.
        LaunchedEffect(
            tun.forceUpdate,
            tun.updateUrl,
            tun.updateBusy,
            MainActivityOnCreateUpdateEffect(activity, tunHolder),
        )

        // Diagnostics takes precedence over both the auth screen and the shell, including when
        // signed out.
        when {
            showDiagnostics.value -> {
                val onCloseDiagnostics = remember(showDiagnostics) { MainActivityOnCreateDiagnosticsClose(showDiagnostics) }
                // The system Back closes Diagnostics as its arrow does.
                BackHandler(onBack = onCloseDiagnostics)
                DiagnosticsScreen(diag, onCloseDiagnostics)
            }
            !state.hasToken -> AuthScreen(
                email = state.email,
                password = state.password,
                otpCode = state.otpCode,
                awaitingOtp = state.awaitingOtp,
                busy = state.busy,
                error = state.error,
                onEmailChange = MainActivityOnCreateEmailChange(activity.vm),
                onPasswordChange = MainActivityOnCreatePasswordChange(activity.vm),
                onOtpChange = MainActivityOnCreateOtpChange(activity.vm),
                onLogin = MainActivityOnCreateLogin(activity),
                onVerifyOtp = MainActivityOnCreateVerifyOtp(activity, tab),
                onBackFromOtp = MainActivityOnCreateBackFromOtp(activity, tab),
                onCreateAccount = MainActivityOnCreateCreateAccount(activity),
                onResendOtp = MainActivityOnCreateResendOtp(activity),
                appLanguage = settings.appLanguage,
                onLanguageChange = MainActivityOnCreateLanguageChange(activity),
            )
            else -> {
                // Keyed on the holder, so the callback stays the same object across
                // recompositions.
                val onSelectTab = remember(tab) { MainActivityOnCreateTabSetter(tab) }
                FlowCoinShell(
                    tab = tab.value,
                    onSelectTab = onSelectTab,
                    alertCount = permissionBlocking.size,
                    snackbar = snackbar,
                    onPankakuSend = MainActivityOnCreateFlowCoinButton(permissionsComplete, tab, tunHolder, activity),
                    pankakuIcon = { MainActivityShellIcon() },
                    onOpenDiagnostics = MainActivityOnCreateOpenDiagnostics(settings, showDiagnostics, stateHolder, tunHolder, activity),
                    content = { t, s -> MainActivityOnCreateTabContent(permissionItems, permissionAcks, permissionBlocking, activity, settings)(t, s) },
                )
            }
        }
    }
}
