package com.dradavio.peer.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
fun FlowCoinShell(
    tab: FlowCoinTab,
    onSelectTab: (FlowCoinTab) -> Unit,
    alertCount: Int,
    snackbar: SnackbarHostState,
    onPankakuSend: () -> Unit,
    pankakuIcon: @Composable () -> Unit,
    onOpenDiagnostics: () -> Unit,
    content: @Composable (FlowCoinTab, (FlowCoinTab) -> Unit) -> Unit,
) {}

@Composable
fun LanguagePickerRow(tag: String, onChange: (String) -> Unit) {}

@Composable
fun sharingButtonLabel(tunnel: TunnelUiState.State) {}

@Composable
fun updateButtonLabel(tunnel: TunnelUiState.State) {}
