/*
 * Renders a scrollable diagnostics screen from one DiagnosticsUiState.State snapshot. It shows
 * three ping cards, a bar chart of recent hub ping samples, label/value rows for tunnel and
 * network state, and a monospace log tail. DiagnosticsScreen is the public entry point; it reads
 * the state's fields and passes them down to the private PingCard, PingSparkline and DiagRow
 * composables, which keep no state of their own. Uptime text comes from formatDuration, blank
 * values show a dash, and back navigation is left to the onBack callback.
 */
package com.dradavio.peer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradavio.peer.R
import java.util.Locale
import java.util.concurrent.TimeUnit

@Composable
fun DiagnosticsScreen(
    diag: DiagnosticsUiState.State,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            Text(stringResource(R.string.diag_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        }
        PingCard(
            title = stringResource(R.string.diag_hub_http_ping),
            subtitle = stringResource(R.string.diag_hub_http_hint),
            ms = diag.hubHttpPingMs,
            failStreak = diag.hubPingFailStreak,
        )
        // A non-positive WSS ping counts as no reading. The fail streak is set to 1 only while
        // connected without a positive ping, so the card shows the timeout text instead of the
        // ellipsis. For example, wssConnected true and wssPingMs 0 give ms null and failStreak 1,
        // which shows the timeout text; when disconnected, the same ping shows the ellipsis.
        PingCard(
            title = stringResource(R.string.diag_wss_ping),
            subtitle = stringResource(R.string.diag_wss_hint),
            ms = diag.wssPingMs?.takeIf { it > 0 },
            failStreak = if (diag.wssConnected && (diag.wssPingMs == null || diag.wssPingMs <= 0)) 1 else 0,
        )
        // With failStreak fixed at 0, this card never shows the timeout text. A null or negative
        // reading shows the ellipsis.
        PingCard(
            title = stringResource(R.string.diag_exit_http_ping),
            subtitle = stringResource(R.string.diag_exit_http_hint),
            ms = diag.exitHttpPingMs,
            failStreak = 0,
        )
        Text(stringResource(R.string.diag_ping_history), style = MaterialTheme.typography.titleSmall)
        PingSparkline(history = diag.hubPingHistory)
        Spacer(Modifier.height(4.dp))
        Text(stringResource(R.string.diag_tunnel), style = MaterialTheme.typography.titleMedium)
        DiagRow(stringResource(R.string.diag_wss), if (diag.wssConnected) "up" else "down")
        DiagRow(stringResource(R.string.diag_session_uptime), formatDuration(diag.sessionUptimeMs))
        DiagRow(stringResource(R.string.diag_active_streams), diag.activeStreams.toString())
        DiagRow(stringResource(R.string.diag_reconnects), diag.reconnectCount.toString())
        DiagRow(stringResource(R.string.diag_hub_path), diag.hubType.ifBlank { "—" })
        DiagRow(stringResource(R.string.diag_exit_path), diag.exitType.ifBlank { "—" })
        // Joins the active transports: both give "Wi‑Fi + LTE", and neither gives an empty string,
        // which shows a dash.
        DiagRow(
            stringResource(R.string.diag_networks),
            listOfNotNull(
                if (diag.onWifi) "Wi‑Fi" else null,
                if (diag.onCellular) "LTE" else null,
            ).joinToString(" + ").ifBlank { "—" },
        )
        // The session id and last error rows are left out entirely when blank, rather than shown
        // with a dash.
        if (diag.sessionId.isNotBlank()) {
            DiagRow(stringResource(R.string.diag_session_id), diag.sessionId)
        }
        if (diag.lastDisconnect.isNotBlank()) {
            DiagRow(stringResource(R.string.diag_last_error), diag.lastDisconnect)
        }
        Spacer(Modifier.height(4.dp))
        Text(stringResource(R.string.diag_log_tail), style = MaterialTheme.typography.titleMedium)
        Text(
            diag.logTail.ifBlank { "—" },
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
                .padding(10.dp),
        )
    }
}

@Composable
private fun PingCard(
    title: String,
    subtitle: String,
    ms: Long?,
    failStreak: Int,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f))
            .padding(14.dp),
    ) {
        Text(title, fontWeight = FontWeight.Medium)
        Text(
            subtitle,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
        )
        Spacer(Modifier.height(6.dp))
        // A non-negative reading always wins. A null or negative reading shows the timeout text
        // only when failStreak is positive, and otherwise shows the ellipsis.
        val display = when {
            ms != null && ms >= 0 -> "$ms ms"
            failStreak > 0 -> stringResource(R.string.diag_ping_timeout)
            else -> "…"
        }
        Text(
            display,
            style = MaterialTheme.typography.headlineMedium,
            color = when {
                // The color bands are: null is dimmed, negative is error, 251 and above is error,
                // 121 to 250 is secondary, and 0 to 120 is primary. For example, 300 gives error,
                // 200 gives secondary and exactly 120 gives primary.
                ms == null -> MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f)
                ms < 0 -> MaterialTheme.colorScheme.error
                ms > 250 -> MaterialTheme.colorScheme.error
                ms > 120 -> MaterialTheme.colorScheme.secondary
                else -> MaterialTheme.colorScheme.primary
            },
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun PingSparkline(history: List<DiagnosticsUiState.PingSample>) {
    // An empty history shows a dimmed dash instead of an empty chart.
    if (history.isEmpty()) {
        Text("—", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f))
        return
    }
    // Each sample is clamped to at least 1 and the largest is floored at 80, so low pings do not
    // fill the full bar height. For example, samples of 20 and 40 give maxMs 80, and the 40 ms bar
    // is 40/80*40 = 20dp. The maximum is taken over the whole history, not just the 30 bars drawn.
    val maxMs = history.maxOf { it.ms.coerceAtLeast(1) }.coerceAtLeast(80)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f))
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Only the last 30 samples are drawn, each with equal weight, so they share the width and
        // sit on the bottom edge. Bar heights stay within 4 to 40dp, inside the 48dp row minus its
        // 8dp vertical padding.
        history.takeLast(30).forEach { sample ->
            val h = if (!sample.ok) 4f
            else (sample.ms.toFloat() / maxMs * 40f).coerceIn(4f, 40f)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(h.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        if (sample.ok) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.error.copy(alpha = 0.7f),
                    ),
            )
        }
    }
}

@Composable
private fun DiagRow(label: String, value: String) {
    // SpaceBetween pushes the value to the right edge. Top alignment keeps the label level with
    // the first line if the value wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f))
        Text(value, fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 12.dp))
    }
}

/**
 * Milliseconds are cut down to whole seconds and split into minutes and seconds, with no hours.
 * For example, 125,999 ms gives "2m 05s", 45,000 ms gives "45s", 500 ms gives "0s", and 3,700,000
 * ms gives "61m 40s". Zero or a negative value shows a dash.
 */
private fun formatDuration(ms: Long): String {
    if (ms <= 0) return "—"
    val s = ms / 1000
    val m = TimeUnit.SECONDS.toMinutes(s)
    val sec = s - TimeUnit.MINUTES.toSeconds(m)
    // Locale.US fixes the digit characters whatever the device locale.
    return if (m > 0) "%dm %02ds".format(Locale.US, m, sec) else "%ds".format(Locale.US, sec)
}
