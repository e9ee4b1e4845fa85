/*
 * Holds a user ID, a DayStats list and Totals; defaults are a blank ID, an empty list and zeroed
 * Totals.
 */
package com.dradavio.peer.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class UserSummaryResponse(
    @Json(name = "user_id") val userId: String = "",
    val days: List<DayStats> = emptyList(),
    val totals: Totals = Totals(),
)
