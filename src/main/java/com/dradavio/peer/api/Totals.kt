/*
 * Upload and download byte counts plus a connect count, read from snake_case JSON keys; each
 * defaults to zero.
 */
package com.dradavio.peer.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class Totals(
    @Json(name = "bytes_up") val bytesUp: Long = 0L,
    @Json(name = "bytes_down") val bytesDown: Long = 0L,
    @Json(name = "connect_count") val connectCount: Int = 0,
)
