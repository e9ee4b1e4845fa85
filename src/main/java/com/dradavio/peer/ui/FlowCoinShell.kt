package com.dradavio.peer.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dradavio.peer.R
import com.dradavio.peer.data.AppLocale

/** What opens Diagnostics, handed by the shell to its content (the version line in Settings). */
internal val LocalOpenDiagnostics = compositionLocalOf<() -> Unit> { {} }

/**
 * The signed-in frame: the selected tab's content, a snackbar host, and a bottom bar with the four
 * tabs and the FlowCoin button in the middle (tap: onPankakuSend, long press: onOpenDiagnostics).
 * The Permissions tab carries a badge with alertCount while it is positive.
 */
@OptIn(ExperimentalFoundationApi::class)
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
) {
    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            NavigationBar {
                FlowCoinTab.entries.forEachIndexed { i, t ->
                    if (i == FlowCoinTab.entries.size / 2) {
                        Box(
                            Modifier
                                .weight(1f)
                                .height(64.dp)
                                .align(Alignment.CenterVertically)
                                .combinedClickable(onClick = onPankakuSend, onLongClick = onOpenDiagnostics),
                            contentAlignment = Alignment.Center,
                        ) { pankakuIcon() }
                    }
                    NavigationBarItem(
                        selected = t == tab,
                        onClick = { onSelectTab(t) },
                        icon = { TabIcon(t) },
                        // The badge sits on the label: the bar clears the icon's semantics.
                        label = {
                            if (t == FlowCoinTab.Permissions && alertCount > 0) {
                                BadgedBox(badge = { Badge { Text("$alertCount") } }) { Text(stringResource(tabLabel(t))) }
                            } else {
                                Text(stringResource(tabLabel(t)))
                            }
                        },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            CompositionLocalProvider(LocalOpenDiagnostics provides onOpenDiagnostics) {
                content(tab, onSelectTab)
            }
        }
    }
}

@Composable
private fun TabIcon(t: FlowCoinTab) {
    val icon = when (t) {
        FlowCoinTab.Stats -> Icons.Filled.Home
        FlowCoinTab.Earnings -> Icons.Filled.Star
        FlowCoinTab.Settings -> Icons.Filled.Settings
        FlowCoinTab.Permissions -> Icons.Filled.Lock
    }
    Icon(icon, contentDescription = null)
}

private fun tabLabel(t: FlowCoinTab): Int = when (t) {
    FlowCoinTab.Stats -> R.string.tab_stats
    FlowCoinTab.Earnings -> R.string.earnings_title
    FlowCoinTab.Settings -> R.string.tab_settings
    FlowCoinTab.Permissions -> R.string.perm_screen_title
}

/** One chip per language of AppLocale.OPTIONS; picking another one calls onChange with its tag. */
@Composable
fun LanguagePickerRow(tag: String, onChange: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        AppLocale.OPTIONS.forEach { o ->
            FilterChip(
                selected = o.tag == tag,
                onClick = { if (o.tag != tag) onChange(o.tag) },
                label = { Text(stringResource(o.labelRes)) },
            )
        }
    }
}

/** The words of the sharing banner's button: the system saver is turned off in its settings. */
@Composable
fun sharingButtonLabel(tunnel: TunnelUiState.State) {
    Text(stringResource(if (tunnel.systemPowerSave) R.string.sharing_open_settings else R.string.sharing_turn_on))
}

/** The words of the update banner's button. */
@Composable
fun updateButtonLabel(tunnel: TunnelUiState.State) {
    Text(
        stringResource(
            when {
                tunnel.updateBusy -> R.string.update_busy
                tunnel.updateError != null -> R.string.update_retry
                else -> R.string.update_now
            },
        ),
    )
}
