/*
 * Models one device's statistics reply: its DayStats rows plus a Totals summary, keyed by
 * device_id.
 */
package com.dradavio.peer.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * eligibleOnly defaults to true.
 */
@JsonClass(generateAdapter = false)
data class DeviceStatsResponse(
    @Json(name = "device_id")      val deviceId: String,
    @Json(name = "eligible_only")  val eligibleOnly: Boolean = true,
    val days: List<DayStats> = emptyList(),
    val totals: Totals = Totals(),
)
