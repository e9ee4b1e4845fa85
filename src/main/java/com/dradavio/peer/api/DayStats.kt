package com.dradavio.peer.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// ── /stats ──

@JsonClass(generateAdapter = false)
data class DayStats(
    val day: String,
    @Json(name = "bytes_up")           val bytesUp: Long = 0,
    @Json(name = "bytes_down")         val bytesDown: Long = 0,
    @Json(name = "connect_count")      val connectCount: Int = 0,
    @Json(name = "devices_accounted")  val devicesAccounted: Int = 0,
)
