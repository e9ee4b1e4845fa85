/*
 * Builds the JSON body for registration verification, pairing the email's code with a device id;
 * client kind and version are preset.
 */
package com.dradavio.peer.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AuthVerifyRequest(
    val email: String,
    val code: String,
    @Json(name = "device_id") val deviceId: String,
    @Json(name = "client_kind") val clientKind: String = "android",
    @Json(name = "client_version") val clientVersion: String = "1.11.35",
    val lang: String = "",
)
