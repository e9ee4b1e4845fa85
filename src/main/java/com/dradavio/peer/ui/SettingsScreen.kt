/*
 * Renders the app's settings page as a single composable. Persistent values such as sharing,
 * Wi-Fi-only, device id, version and language arrive as parameters, and every user action is
 * handed straight back to the caller through a callback. Only three pieces of state are local and
 * held with remember: whether the recovery section is open, the draft bootstrap text, and whether
 * a logout confirmation is pending. Logout runs from the button to the confirmLogout flag, then to
 * the dialog, then to onLogout. Each bootstrap edit goes into the local text and to
 * onBootstrapChange before onApplyBootstrap is pressed.
 */
package com.dradavio.peer.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.dradavio.peer.R

// Settings tab: language picker, sharing and Wi-Fi-only toggles, logout,
// a recovery / manual bootstrap section shown only when opened, the device
// id, an update check and the version line. A long press on the version
// line calls onVersionLongPress.
@Composable
fun SettingsScreen(
    deviceId: String,
    busy: Boolean,
    wifiOnly: Boolean,
    // When true the Wi-Fi-only switch shows as on, is disabled, and an
    // explanation is shown beneath its label.
    wifiOnlyRemote: Boolean = false,
    sharingEnabled: Boolean,
    appVersion: String,
    bootstrap: String = "",
    onWifiOnlyChange: (Boolean) -> Unit,
    onSharingEnabledChange: (Boolean) -> Unit,
    onBootstrapChange: (String) -> Unit = {},
    onApplyBootstrap: () -> Unit = {},
    onCopyDeviceId: () -> Unit,
    onVersionLongPress: () -> Unit,
    onCheckUpdates: () -> Unit = {},
    // Called once the user confirms the logout dialog.
    onLogout: () -> Unit = {},
    // In-app language: the current tag and the setter for a new choice.
    languageTag: String = "en",
    onLanguageChange: (String) -> Unit = {},
) {
    // Starts false whenever the screen enters composition, and remember keeps it across
    // recompositions, so the recovery section is closed each time the screen is shown anew.
    var showRecovery by remember { mutableStateOf(false) }
    // Seeded from bootstrap only on first composition because remember has no key, so a later
    // change to the bootstrap parameter does not replace what the field shows. The field always
    // displays this local copy.
    var bootstrapText by remember { mutableStateOf(bootstrap) }
    // Set true by the logout button, and the dialog stays up for as long as it is true.
    var confirmLogout by remember { mutableStateOf(false) }

    // Back press or an outside tap goes to onDismissRequest, which only clears the flag. Only the
    // confirm button reaches onLogout, and it clears the flag first so the dialog closes as logout
    // starts.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLogout = false
                        onLogout()
                    },
                ) { Text(stringResource(R.string.action_log_out_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) {
                    // Cancel behaves exactly like dismissing, so onLogout is not called.
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.logout_title)) },
            text = { Text(stringResource(R.string.logout_body)) },
        )
    }

    // verticalScroll lets the content grow past the screen height. Because padding comes after it,
    // the padding scrolls with the content. spacedBy puts 14dp between every child, Spacers
    // included.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(stringResource(R.string.tab_settings), style = MaterialTheme.typography.headlineSmall)
        Text(
            stringResource(R.string.settings_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Passes the current tag and the setter through unchanged, and the screen keeps no
        // language state of its own.
        LanguagePickerRow(languageTag, onLanguageChange)

        // Sharing toggle.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the label column all the width the Switch leaves, so a long hint
            // wraps instead of pushing the switch off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.toggle_sharing), style = MaterialTheme.typography.bodyLarge)
                Text(
                    stringResource(R.string.toggle_sharing_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Shows only the sharingEnabled parameter. A tap just calls the callback, and the
            // switch moves once the caller passes the new value.
            Switch(checked = sharingEnabled, onCheckedChange = onSharingEnabledChange)
        }

        // Wi-Fi-only toggle. While wifiOnlyRemote is set the switch is
        // locked on and disabled, with an explanation under the label.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.toggle_wifi_only), style = MaterialTheme.typography.bodyLarge)
                if (wifiOnlyRemote) {
                    Text(
                        stringResource(R.string.wifi_only_remote),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Example: with wifiOnly false and wifiOnlyRemote true, it shows on. Being disabled,
            // it cannot fire onWifiOnlyChange, so the caller's own wifiOnly is left untouched.
            Switch(
                checked = wifiOnly || wifiOnlyRemote,
                onCheckedChange = onWifiOnlyChange,
                enabled = !wifiOnlyRemote,
            )
        }

        // Destructive, so it's opt-in twice: a full-width button here,
        // then a confirm dialog.
        OutlinedButton(
            onClick = { confirmLogout = true },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.action_log_out)) }

        // Recovery section, shown only when toggled open.
        TextButton(onClick = { showRecovery = !showRecovery }) {
            // The same button opens and closes the section, and its label follows showRecovery.
            Text(
                if (showRecovery) stringResource(R.string.action_hide_recovery)
                else stringResource(R.string.action_show_recovery),
            )
        }
        // Closing the section removes the field, but bootstrapText is remembered at screen level,
        // so the draft reappears on reopening.
        if (showRecovery) {
            // Manual bootstrap field and its apply button.
            Text(
                stringResource(R.string.recovery_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Updates the local text first so the field redraws, then reports every keystroke to
            // the caller. The field grows from 2 to 5 lines and scrolls internally beyond that.
            OutlinedTextField(
                value = bootstrapText,
                onValueChange = { bootstrapText = it; onBootstrapChange(it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = false,
                maxLines = 5,
                minLines = 2,
                label = { Text(stringResource(R.string.field_bootstrap)) },
                placeholder = { Text(stringResource(R.string.placeholder_bootstrap)) },
            )
            // onApplyBootstrap takes no argument, so the caller has to use the text it collected
            // through onBootstrapChange.
            Button(
                onClick = onApplyBootstrap,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                // While busy, both the field and this button are disabled and the label changes to
                // the working text.
                Text(
                    if (busy) stringResource(R.string.action_working)
                    else stringResource(R.string.action_apply_bootstrap),
                )
            }
        }

        // Adds 4dp on top of the two 14dp gaps, giving 32dp above the device id label.
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.label_device_id),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) lets a long id wrap while the Copy button stays at the end of the row.
            // Monospace keeps the characters evenly spaced.
            Text(
                deviceId,
                modifier = Modifier.weight(1f),
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall,
            )
            // Only invokes the callback, and the screen itself does nothing with the clipboard.
            TextButton(onClick = onCopyDeviceId) { Text(stringResource(R.string.action_copy)) }
        }

        // Alpha 0.85 makes this tip slightly fainter than the other hint texts.
        Text(
            stringResource(R.string.tip_background),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
            style = MaterialTheme.typography.bodySmall,
        )

        // Defaults to a no-op, so the button does nothing unless the caller supplies a handler.
        TextButton(
            onClick = onCheckUpdates,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.action_check_updates)) }

        // Adds 12dp on top of the 14dp gaps to set the version line apart from the controls above
        // it.
        Spacer(Modifier.height(12.dp))
        // Only a long press is handled, and plain taps do nothing. pointerInput comes before
        // padding, so the 8dp vertical padding is part of the touch area and enlarges the target.
        Text(
            stringResource(R.string.app_version_fmt, appVersion),
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(Unit) { detectTapGestures(onLongPress = { onVersionLongPress() }) }
                .padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
