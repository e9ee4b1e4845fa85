/*
 * Renders the screen that sorts keep-alive permission items by status and offers a fix action for
 * each. PermissionsScreen works out each item's effective status from the acknowledged OEM ids and
 * splits the items into three lists. Each list goes to PermissionSection, which decides per row
 * whether to offer an acknowledge button, and PermissionCard draws one row. Apart from the scroll
 * position no state is kept here: fixes, acknowledgements and refreshes go out through the
 * callbacks, and the caller must pass new items or a new oemAcked set before anything on screen
 * changes.
 */
package com.dradavio.peer.ui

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
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradavio.peer.R
import com.dradavio.peer.policy.KeepAlivePermissions

/**
 * Screen that lists each background-reliability permission with a plain
 * explanation and a "Fix" button that invokes [onFix] for that item.
 *
 * Items are grouped in three buckets:
 *  - Required: status Missing.
 *  - Manual:   status Unknown - user must double-check vendor settings.
 *  - OK:       status Ok.
 *
 * When [blockingCount] is positive, an error-colored count is shown at the top.
 */
@Composable
fun PermissionsScreen(
    items: List<KeepAlivePermissions.Item>,
    oemAcked: Set<String>,
    manufacturerLabel: String,
    onFix: (KeepAlivePermissions.Item) -> Unit,
    onAckOem: (String) -> Unit,
    onRefresh: () -> Unit,
    blockingCount: Int,
) {
    // Each item's status is computed once and reused by the three filters. Status has exactly the
    // three values matched in PermissionCard's exhaustive when, so every item lands in one list
    // only, keeping its order from items.
    val grouped = items.map { it to KeepAlivePermissions.effectiveStatus(it, oemAcked) }
    val required = grouped.filter { it.second == KeepAlivePermissions.Status.Missing }
    val manual = grouped.filter { it.second == KeepAlivePermissions.Status.Unknown }
    val ok = grouped.filter { it.second == KeepAlivePermissions.Status.Ok }

    // PermissionSection emits straight into this Column without a wrapper, so section titles and
    // cards all get the same 12dp spacing.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.perm_screen_title), style = MaterialTheme.typography.headlineSmall)
        Text(
            stringResource(R.string.perm_why),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // manufacturerLabel is filled into the string resource's format argument.
        Text(
            stringResource(R.string.perm_screen_subtitle, manufacturerLabel),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
        )

        // blockingCount comes from the caller and is not derived from required.size, so this line
        // and the Required section can disagree. Zero or a negative value shows the all-ok
        // message.
        if (blockingCount > 0) {
            Text(
                stringResource(R.string.perm_blocking_count, blockingCount),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
            )
        } else {
            Text(
                stringResource(R.string.perm_all_ok),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Medium,
            )
        }

        // Sections always appear in the order Required, Manual, OK. An empty one draws nothing.
        PermissionSection(
            title = stringResource(R.string.perm_section_required),
            rows = required,
            onFix = onFix,
            onAckOem = onAckOem,
            oemAcked = oemAcked,
        )
        PermissionSection(
            title = stringResource(R.string.perm_section_manual),
            rows = manual,
            onFix = onFix,
            onAckOem = onAckOem,
            oemAcked = oemAcked,
        )
        PermissionSection(
            title = stringResource(R.string.perm_section_ok),
            rows = ok,
            onFix = onFix,
            onAckOem = onAckOem,
            oemAcked = oemAcked,
        )

        // With the Column's spacing on both sides, this spacer leaves a 12 + 4 + 12 = 28dp gap
        // above the refresh button.
        Spacer(Modifier.height(4.dp))
        OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.perm_btn_refresh))
        }
    }
}

/**
 * Draws one titled group of cards and computes each card's acknowledge callback.
 */
@Composable
private fun PermissionSection(
    title: String,
    rows: List<Pair<KeepAlivePermissions.Item, KeepAlivePermissions.Status>>,
    onFix: (KeepAlivePermissions.Item) -> Unit,
    onAckOem: (String) -> Unit,
    oemAcked: Set<String>,
) {
    // Returning early keeps an empty group from leaving a title with no cards under it.
    if (rows.isEmpty()) return
    Text(
        title,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    for ((item, status) in rows) {
        // The acknowledge button needs all four conditions. Example: an OemManual item with
        // allowManualAck set, status Unknown and an id that is not in oemAcked gets the button.
        // Once the caller adds that id and recomposes, the button goes away.
        val showAck = item.allowManualAck &&
            item.kind == KeepAlivePermissions.Kind.OemManual &&
            status != KeepAlivePermissions.Status.Ok &&
            !oemAcked.contains(item.id)
        PermissionCard(
            item = item,
            status = status,
            onFix = { onFix(item) },
            onAckOem = if (showAck) ({ onAckOem(item.id) }) else null,
        )
    }
}

/**
 * Draws one bordered card: a title with a status label, the body text, numbered steps, and action
 * buttons that depend on the status.
 */
@Composable
private fun PermissionCard(
    item: KeepAlivePermissions.Item,
    status: KeepAlivePermissions.Status,
    onFix: () -> Unit,
    onAckOem: (() -> Unit)?,
) {
    // Uses the same color family as the status label, at reduced alpha so the border stays faint.
    val accent = when (status) {
        KeepAlivePermissions.Status.Ok -> MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)
        KeepAlivePermissions.Status.Missing -> MaterialTheme.colorScheme.error.copy(alpha = 0.45f)
        KeepAlivePermissions.Status.Unknown -> MaterialTheme.colorScheme.tertiary.copy(alpha = 0.45f)
    }
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, accent, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title the leftover width, which keeps the status label at the
            // right edge even when the title wraps.
            Text(stringResource(item.titleRes), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(
                when (status) {
                    KeepAlivePermissions.Status.Ok -> stringResource(R.string.perm_status_ok)
                    KeepAlivePermissions.Status.Missing -> stringResource(R.string.perm_status_missing)
                    KeepAlivePermissions.Status.Unknown -> stringResource(R.string.perm_status_manual)
                },
                color = when (status) {
                    KeepAlivePermissions.Status.Ok -> MaterialTheme.colorScheme.primary
                    KeepAlivePermissions.Status.Missing -> MaterialTheme.colorScheme.error
                    KeepAlivePermissions.Status.Unknown -> MaterialTheme.colorScheme.tertiary
                },
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Text(
            stringResource(item.bodyRes),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Steps are only shown for items that still need action and that define a steps array.
        if (status != KeepAlivePermissions.Status.Ok && item.stepsRes != null) {
            Text(
                stringResource(R.string.perm_faq_steps),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            val steps = stringArrayResource(item.stepsRes)
            // Numbering starts at 1, so the first array entry shows as "1. …".
            steps.forEachIndexed { i, s ->
                Text(
                    "${i + 1}. $s",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Ok items get no Fix button. If onAckOem is also null, this row is left empty.
            if (status != KeepAlivePermissions.Status.Ok) {
                Button(onClick = onFix) {
                    Text(stringResource(item.actionRes))
                }
            }
            if (onAckOem != null) {
                TextButton(onClick = onAckOem) { Text(stringResource(R.string.perm_btn_ack_oem)) }
            }
        }
    }
}
