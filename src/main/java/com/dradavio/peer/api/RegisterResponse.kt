/*
 * Holds a JSON reply carrying device and user IDs and a status, mapped from snake_case keys.
 */
package com.dradavio.peer.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class RegisterResponse(
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "user_id") val userId: String,
    val status: String,
)
