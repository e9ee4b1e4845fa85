/*
 * Pairs the previous and current month totals with a show_in_apk flag that defaults to true.
 */
package com.dradavio.peer.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Either month may be null.
 */
@JsonClass(generateAdapter = false)
data class EarningsSummaryResponse(
    @Json(name = "show_in_apk") val showInApk: Boolean = true,
    val previous: EarningsMonthTotals? = null,
    val current: EarningsMonthTotals? = null,
)
