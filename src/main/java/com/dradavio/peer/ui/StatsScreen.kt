/*
 * Renders the main statistics screen from one TunnelUiState.State snapshot plus a permissions
 * flag, as a scrolling column of optional banners above a status card and a fixed info card. Four
 * banners fade in and out on their own conditions: not earning, power saving or sharing off,
 * update, and incomplete permissions. The status card maps the tunnel status to a colour and
 * label, shows eligibility, and ticks a live uptime counter once a second while online. Buttons do
 * no work here and only call the lambdas passed in; notEarningMessage and netKindLabel turn raw
 * reason and network-kind strings into localized text.
 */
package com.dradavio.peer.ui

import android.os.SystemClock
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradavio.peer.R
import kotlinx.coroutines.delay

/**
 * Stateless apart from the uptime clock: every visible value is read from tunnel on each
 * recomposition, so the caller must pass a new State to update the screen. onUpdateNow and
 * onEnableSharing default to empty lambdas, so their buttons still show but do nothing if the
 * caller leaves them out.
 */
@Composable
fun StatsScreen(
    tunnel: TunnelUiState.State,
    permissionsIncomplete: Boolean,
    onOpenPermissions: () -> Unit,
    onUpdateNow: () -> Unit = {},
    onEnableSharing: () -> Unit = {},
) {
    // The scroll modifier comes before padding, so the padding belongs to the scrolled content and
    // the banners keep their side insets as they scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The not-earning banner depends on isNotEarning; the status card below checks the same
        // function, so a given reason shows either here or in the card, not in both.
        AnimatedVisibility(
            visible = isNotEarning(tunnel),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // Each banner clips before border and background so the tinted fill follows the 10dp
            // rounded corners instead of drawing square edges.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .border(
                        1.dp,
                        MaterialTheme.colorScheme.error.copy(alpha = 0.55f),
                        RoundedCornerShape(10.dp),
                    )
                    .background(MaterialTheme.colorScheme.error.copy(alpha = 0.10f))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    stringResource(R.string.stats_not_earning_banner_title),
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Same text the status card uses when eligible is false, so both places always
                // agree on the wording for a reason.
                Text(
                    notEarningMessage(tunnel),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // powerSaveActive controls only visibility; systemPowerSave then picks the wording, so an
        // active state without system power saving shows the sharing-off title and body.
        AnimatedVisibility(
            visible = tunnel.powerSaveActive,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .border(
                        1.dp,
                        MaterialTheme.colorScheme.tertiary.copy(alpha = 0.45f),
                        RoundedCornerShape(10.dp),
                    )
                    .background(MaterialTheme.colorScheme.tertiary.copy(alpha = 0.08f))
                    .padding(horizontal = 10.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight(1f) lets the text take all the width the button leaves, so long titles
                // wrap (up to two lines) instead of pushing the button off the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        if (tunnel.systemPowerSave) {
                            stringResource(R.string.power_save_banner_title)
                        } else {
                            stringResource(R.string.sharing_off_banner_title)
                        },
                        color = MaterialTheme.colorScheme.tertiary,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(
                        if (tunnel.systemPowerSave) {
                            stringResource(R.string.power_save_banner_body)
                        } else {
                            stringResource(R.string.sharing_off_banner_body)
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The same button serves both the power-save and the sharing-off wording; its
                // label comes from sharingButtonLabel, which is given the whole tunnel state.
                TextButton(onClick = onEnableSharing) {
                    sharingButtonLabel(tunnel)
                }
            }
        }

        // Inline update banner; only shown when an update or forced update is announced.
        AnimatedVisibility(
            visible = tunnel.updateAvailable || tunnel.forceUpdate,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // When forceUpdate is set, border, background and title use the error colour; a plain
            // available update uses primary.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .border(
                        1.dp,
                        if (tunnel.forceUpdate) {
                            MaterialTheme.colorScheme.error.copy(alpha = 0.45f)
                        } else {
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.4f)
                        },
                        RoundedCornerShape(10.dp),
                    )
                    .background(
                        if (tunnel.forceUpdate) {
                            MaterialTheme.colorScheme.error.copy(alpha = 0.08f)
                        } else {
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
                        },
                    )
                    .padding(horizontal = 10.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        if (tunnel.forceUpdate) {
                            // A forced update names minClient as the required version and falls
                            // back to updateVersion when minClient is blank, e.g. minClient "" and
                            // updateVersion "2.4" gives the required text for "2.4".
                            stringResource(
                                R.string.update_required,
                                tunnel.minClient.ifBlank { tunnel.updateVersion },
                            )
                        } else {
                            stringResource(R.string.update_title, tunnel.updateVersion)
                        },
                        color = if (tunnel.forceUpdate) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The subtitle follows a fixed precedence: an update error wins over progress
                    // text, progress wins over the forced-update body, and a plain update with
                    // neither error nor progress shows no subtitle at all.
                    val sub: String? = when {
                        tunnel.updateError != null -> tunnel.updateError
                        tunnel.updateProgress.isNotBlank() -> tunnel.updateProgress
                        tunnel.forceUpdate -> stringResource(R.string.update_required_body)
                        else -> null
                    }
                    // When sub is an error or the update is forced, the subtitle uses the error
                    // colour; progress on a plain update stays muted.
                    if (sub != null) {
                        Text(
                            sub,
                            color = if (tunnel.updateError != null || tunnel.forceUpdate) {
                                MaterialTheme.colorScheme.error
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            maxLines = 2,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // Disabled while an update is busy or when no download URL is known, so
                // onUpdateNow is only reachable with a non-blank updateUrl.
                TextButton(
                    onClick = onUpdateNow,
                    enabled = !tunnel.updateBusy && tunnel.updateUrl.isNotBlank(),
                ) {
                    updateButtonLabel(tunnel)
                }
            }
        }

        // Shown only from the permissionsIncomplete argument, not from tunnel, so the caller
        // decides when permissions count as incomplete.
        AnimatedVisibility(
            visible = permissionsIncomplete,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .border(
                        1.dp,
                        MaterialTheme.colorScheme.error.copy(alpha = 0.35f),
                        RoundedCornerShape(10.dp),
                    )
                    .background(MaterialTheme.colorScheme.error.copy(alpha = 0.06f))
                    .padding(horizontal = 10.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    stringResource(R.string.perm_banner_title),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
                TextButton(onClick = onOpenPermissions) {
                    Text(stringResource(R.string.perm_banner_open))
                }
            }
        }

        // This when is used as a value, so it must cover every Status; adding a status requires a
        // colour here or the code will not compile.
        val statusColor = when (tunnel.status) {
            TunnelUiState.Status.Online -> MaterialTheme.colorScheme.primary
            TunnelUiState.Status.Connecting -> MaterialTheme.colorScheme.tertiary
            TunnelUiState.Status.Paused -> MaterialTheme.colorScheme.secondary
            TunnelUiState.Status.Disconnected -> MaterialTheme.colorScheme.error
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(
                            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f),
                            MaterialTheme.colorScheme.surface,
                        ),
                    ),
                )
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.stats_status_label),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // Only the first character is upper-cased, so a label like "online" shows as "Online"
            // while the rest keeps its case.
            Text(
                connectionLabel(tunnel.status).replaceFirstChar { it.uppercase() },
                color = statusColor,
                style = MaterialTheme.typography.displayLarge,
            )
            // eligible is three-valued: true shows the earning text, null shows the unknown text,
            // and false shows the reason only when the top banner is hidden.
            when (tunnel.eligible) {
                true -> Text(
                    stringResource(R.string.stats_earning_active),
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                false -> {
                    if (!isNotEarning(tunnel)) {
                        Text(
                            notEarningMessage(tunnel),
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
                null -> Text(
                    stringResource(R.string.stats_earning_unknown),
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // reconnectHint adds a separate note and does not change the status label or colour
            // above.
            if (tunnel.reconnectHint) {
                Text(
                    stringResource(R.string.note_reconnecting),
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.stats_today_title),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // The current elapsed-realtime value lives in remembered state so the ticker below can
            // update it and trigger recomposition of the uptime text.
            var nowElapsed by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
            // Keyed on status and anchor: a change to either cancels the running loop and starts a
            // new one. The loop condition reads the values captured at launch, so it either never
            // runs or runs until cancelled by a key change or by leaving the composition.
            LaunchedEffect(tunnel.status, tunnel.uptimeAnchorElapsedMs) {
                while (
                    tunnel.status == TunnelUiState.Status.Online &&
                    tunnel.uptimeAnchorElapsedMs > 0L
                ) {
                    // The time is set before the first delay, so a restarted ticker replaces the
                    // stale remembered value at once rather than after a second.
                    nowElapsed = SystemClock.elapsedRealtime()
                    delay(1000)
                }
            }
            // Cases are checked in order: not online always gives a dash; online with uptimeStorm
            // and no anchor (anchor 0) gives "0:00"; any other online state is formatted from
            // anchor and the ticking clock.
            val uptimeText = when {
                tunnel.status != TunnelUiState.Status.Online -> "—"
                tunnel.uptimeStorm && tunnel.uptimeAnchorElapsedMs <= 0L -> "0:00"
                else -> ConnectionUptime.format(tunnel.uptimeAnchorElapsedMs, nowElapsed)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Downloaded amount for today is formatted through formatMb; the device total
                    // shown at the bottom uses the same formatter.
                    Text(
                        formatMb(tunnel.todayDown),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Text(
                        stringResource(R.string.stats_today_downloaded),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "${stringResource(R.string.stats_uptime_label)}: $uptimeText",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // The storm note appears only while online, matching the uptime text, which is
                    // a dash in every other status.
                    if (
                        tunnel.uptimeStorm &&
                        tunnel.status == TunnelUiState.Status.Online
                    ) {
                        Text(
                            stringResource(R.string.stats_uptime_storm),
                            color = MaterialTheme.colorScheme.tertiary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // A blank observed IP shows as a dash so the right column keeps its height.
                    Text(
                        tunnel.observedIp.ifBlank { "—" },
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    // Hub and exit network kinds both go through netKindLabel, so raw values such
                    // as "cellular" or "ethernet" show as the shared localized labels.
                    Text(
                        stringResource(R.string.stats_hub_net, netKindLabel(tunnel.hubType)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        stringResource(R.string.stats_exit_net, netKindLabel(tunnel.exitType)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                // Label and value sit at the row ends via SpaceBetween and are aligned on their
                // bottoms, so the larger value text and the smaller label share a baseline area.
                Text(
                    stringResource(R.string.stats_today_user_total),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    formatMb(tunnel.todayUserDown),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }

        // Static explanatory card; it reads nothing from tunnel and shows on every render.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                stringResource(R.string.stats_passive_title),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                stringResource(R.string.stats_passive_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Maps a free-form reason to a localized message; order matters because the first two checks match
 * substrings and would win over the exact codes below them.
 */
@Composable
private fun notEarningMessage(tunnel: TunnelUiState.State): String {
    // Trimming first means surrounding spaces never block a match: "  PROBE_FAILED " becomes
    // "probe_failed" after lowercasing and selects the probe message.
    val reason = tunnel.reason.trim()
    val rl = reason.lowercase()
    return when {
        // Substring match, so any reason mentioning duplicate, such as "probing_duplicate", takes
        // the duplicate message before the exact probing check is reached.
        rl.contains("duplicate") ->
            stringResource(R.string.stats_not_earning_duplicate)
        // Also a substring match: any lowercased reason containing the three letters asn selects
        // this message.
        rl.contains("asn") ->
            stringResource(R.string.stats_not_earning_asn)
        // The remaining codes must match the whole trimmed, lowercased reason exactly.
        rl == "lte_exit_failed" ->
            stringResource(R.string.stats_not_earning_lte)
        rl == "probe_failed" ->
            stringResource(R.string.stats_not_earning_probe)
        rl == "probing" ->
            stringResource(R.string.stats_not_earning_probing)
        // Uses the trimmed reason with its original case; if humanReason yields blank text the raw
        // reason is shown instead. A blank reason, or one shouldShowReason rejects, falls through
        // to the unknown message.
        reason.isNotBlank() && shouldShowReason(reason) ->
            stringResource(R.string.stats_not_earning_reason, humanReason(reason).ifBlank { reason })
        else ->
            stringResource(R.string.stats_not_earning_unknown)
    }
}

/**
 * Matching is case-insensitive: "WiFi" and "ETHERNET" both give the wifi label, and "Mobile",
 * "cellular" and "LTE" give the LTE label. Any other value is shown as given with its original
 * case, e.g. "VPN", and blank becomes a dash.
 */
@Composable
private fun netKindLabel(kind: String): String = when (kind.lowercase()) {
    "mobile", "cellular", "lte" -> stringResource(R.string.net_lte)
    "ethernet", "wifi" -> stringResource(R.string.net_wifi)
    else -> kind.ifBlank { "—" }
}
