/*
 * Loads the signed-in user's earnings summary and shows it as two month cards, one for the
 * previous month and one for the current month. EarningsScreen keeps loading, error and data
 * state. A LaunchedEffect keyed on reloadTick reads the stored token, fetches the summary on the
 * IO dispatcher and writes the outcome back into that state. MonthCard renders one month's
 * breakdown as MoneyRow lines, and each amount is formatted by formatUsd.
 */
package com.dradavio.peer.ui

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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradavio.peer.PeerApp
import com.dradavio.peer.R
import com.dradavio.peer.api.CabinetAuthClient
import com.dradavio.peer.api.EarningsMonthTotals
import com.dradavio.peer.api.EarningsSummaryResponse
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun EarningsScreen() {
    // remember keeps a single client for the life of this composition instead of building one on
    // every recomposition.
    val cabinet = remember { CabinetAuthClient() }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<EarningsSummaryResponse?>(null) }
    // Exists only as the effect key; the retry button increments it, which restarts the load.
    var reloadTick by remember { mutableStateOf(0) }

    // Runs once on first composition and again whenever reloadTick changes; a run still in
    // progress is cancelled when the key changes.
    LaunchedEffect(reloadTick) {
        // Resetting here makes a retry show the spinner rather than the old error; data is not
        // cleared, so any earlier result stays until replaced.
        loading = true
        error = null
        val token = PeerApp.instance.secureStore.token
        // A blank token stops before any network call and sets loading itself, because the final
        // assignment below is skipped; a retry reads the token again.
        if (token.isBlank()) {
            error = "Not signed in"
            loading = false
            return@LaunchedEffect
        }
        try {
            // The request runs off the main thread, and the result is assigned back on the
            // effect's coroutine.
            data = withContext(Dispatchers.IO) { cabinet.earningsSummary(token) }
        } catch (e: Exception) {
            // The exception message is shown verbatim, with a fixed fallback when it is null; data
            // is dropped so no stale totals remain.
            error = e.message ?: "Failed to load"
            data = null
        }
        loading = false
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            stringResource(R.string.earnings_title),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            stringResource(R.string.earnings_subtitle),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Branch order decides precedence: the spinner wins over the error, and the error wins
        // over the data.
        if (loading) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                CircularProgressIndicator()
            }
        } else if (error != null) {
            Text(
                error!!,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = { reloadTick++ }) {
                Text(stringResource(R.string.earnings_retry), fontWeight = FontWeight.SemiBold)
            }
        } else {
            // The local copy allows the smart cast; null data falls through to the cards, which
            // then show their empty text.
            val d = data
            if (d != null && !d.showInApk) {
                Text(
                    stringResource(R.string.earnings_hidden),
                    style = MaterialTheme.typography.bodyLarge,
                )
            } else {
                MonthCard(
                    title = stringResource(R.string.earnings_prev_month),
                    month = data?.previous,
                )
                MonthCard(
                    title = stringResource(R.string.earnings_curr_month),
                    month = data?.current,
                )
            }
        }
    }
}

@Composable
private fun MonthCard(title: String, month: EarningsMonthTotals?) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.35f), shape)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.65f))
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The month label is appended only when totals exist; otherwise the title stands alone.
        Text(
            if (month != null) "$title · ${month.yearMonth}" else title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        if (month == null) {
            Text(
                stringResource(R.string.earnings_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // The three parts and the total are shown as supplied; the total is not summed here.
            MoneyRow(stringResource(R.string.earnings_traffic), month.trafficUsd)
            MoneyRow(stringResource(R.string.earnings_wifi), month.wifiDayUsd)
            MoneyRow(stringResource(R.string.earnings_referral), month.referralUsd)
            // Column spacing applies around this spacer as well, so the gap before the total is 8
            // + 4 + 8 = 20dp.
            Spacer(Modifier.height(4.dp))
            MoneyRow(stringResource(R.string.earnings_total), month.totalUsd, emphasize = true)
        }
    }
}

@Composable
private fun MoneyRow(label: String, amount: Double, emphasize: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // emphasize changes only the text style and the label weight.
        Text(
            label,
            style = if (emphasize) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyMedium,
            fontWeight = if (emphasize) FontWeight.SemiBold else FontWeight.Normal,
        )
        // The amount is always semibold and in the primary color.
        Text(
            formatUsd(amount),
            color = MaterialTheme.colorScheme.primary,
            style = if (emphasize) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

private fun formatUsd(v: Double): String {
    // Locale.US fixes the dot separator whatever the device locale, with two decimals and no
    // grouping: 1234.567 gives "$1234.57", 3.5 gives "$3.50" and -2.0 gives "$-2.00".
    return String.format(Locale.US, "$%.2f", v)
}
