/*
 * Carries the JSON returned by login and registration verification; missing fields fall back to
 * empty strings.
 */
package com.dradavio.peer.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AuthTokenResponse(
    @Json(name = "user_id") val userId: String = "",
    val token: String = "",
    @Json(name = "device_id") val deviceId: String = "",
    val lang: String = "",
)
