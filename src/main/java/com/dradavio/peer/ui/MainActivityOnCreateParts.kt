package com.dradavio.peer.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dradavio.peer.data.AppSettings
import com.dradavio.peer.policy.KeepAlivePermissions
import kotlinx.coroutines.CoroutineScope

internal class MainActivityOnCreateDisposeEffect(private val activity: MainActivity) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = scope.onDispose {}
}
internal class MainActivityOnCreateAlert(private val text: String?, private val snackbar: SnackbarHostState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}
internal class MainActivityOnCreateTabEffect(private val activity: MainActivity, private val tab: MutableState<FlowCoinTab>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}
internal class MainActivityOnCreateAuthEffect(private val activity: MainActivity, private val state: State<PeerScreenState>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}
internal class MainActivityOnCreateUpdateEffect(private val activity: MainActivity, private val tun: State<TunnelUiState.State>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {}
}
internal class MainActivityOnCreateDiagnosticsClose(private val show: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { show.value = false }
}
internal class MainActivityOnCreateAction7(private val vm: PeerViewModel) : (String) -> Unit { override fun invoke(v: String) = vm.onEmailChange(v) }
internal class MainActivityOnCreateAction8(private val vm: PeerViewModel) : (String) -> Unit { override fun invoke(v: String) = vm.onPasswordChange(v) }
internal class MainActivityOnCreateAction9(private val vm: PeerViewModel) : (String) -> Unit { override fun invoke(v: String) = vm.onOtpChange(v) }
internal class MainActivityOnCreateAction10(private val activity: MainActivity) : () -> Unit { override fun invoke() {} }
internal class MainActivityOnCreateAction11(private val activity: MainActivity, private val tab: MutableState<FlowCoinTab>) : () -> Unit { override fun invoke() {} }
internal class MainActivityOnCreateAction12(private val activity: MainActivity, private val tab: MutableState<FlowCoinTab>) : () -> Unit { override fun invoke() {} }
internal class MainActivityOnCreateAction13(private val activity: MainActivity) : () -> Unit { override fun invoke() {} }
internal class MainActivityOnCreateAction14(private val activity: MainActivity) : () -> Unit { override fun invoke() {} }
internal class MainActivityOnCreateAction15(private val activity: MainActivity) : (String) -> Unit { override fun invoke(v: String) {} }
internal class MainActivityOnCreateTabSetter(private val tab: MutableState<FlowCoinTab>) : (FlowCoinTab) -> Unit { override fun invoke(t: FlowCoinTab) { tab.value = t } }
internal class MainActivityOnCreate17(
    private val permissionsComplete: Boolean,
    private val tab: MutableState<FlowCoinTab>,
    private val tun: State<TunnelUiState.State>,
    private val activity: MainActivity,
) : () -> Unit { override fun invoke() {} }
internal class MainActivityOnCreate18(
    private val settings: AppSettings,
    private val showDiagnostics: MutableState<Boolean>,
    private val state: State<PeerScreenState>,
    private val tun: State<TunnelUiState.State>,
    private val activity: MainActivity,
) : () -> Unit { override fun invoke() { showDiagnostics.value = true } }
internal class MainActivityOnCreate19(
    private val items: List<KeepAlivePermissions.Item>,
    private val acks: Set<String>,
    private val blocking: List<String>,
    private val activity: MainActivity,
    private val settings: AppSettings,
) : @Composable (FlowCoinTab, (FlowCoinTab) -> Unit) -> Unit {
    @Composable
    override fun invoke(tab: FlowCoinTab, onSelectTab: (FlowCoinTab) -> Unit) {}
}
internal object MainActivityShellIcon : @Composable () -> Unit {
    @Composable
    override fun invoke() {}
}
