/*
 * Holds one month's earnings in USD, split into traffic, wifi-day and referral amounts plus a
 * total.
 */
package com.dradavio.peer.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Nothing here checks that totalUsd equals the sum of the three parts.
 */
@JsonClass(generateAdapter = false)
data class EarningsMonthTotals(
    @Json(name = "year_month")    val yearMonth: String = "",
    @Json(name = "traffic_usd")   val trafficUsd: Double = 0.0,
    @Json(name = "wifi_day_usd")  val wifiDayUsd: Double = 0.0,
    @Json(name = "referral_usd")  val referralUsd: Double = 0.0,
    @Json(name = "total_usd")     val totalUsd: Double = 0.0,
)
