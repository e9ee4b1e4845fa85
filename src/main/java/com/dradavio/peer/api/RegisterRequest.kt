/*
 * Builds the JSON body that PrpnApi.register posts.
 */
package com.dradavio.peer.api

import android.os.Build
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The meta defaults read android.os.Build each time an instance is constructed, so they describe
 * the running device; clientVersion is a fixed default string.
 */
@JsonClass(generateAdapter = false)
data class RegisterRequest(
    @Json(name = "device_id")      val deviceId: String,
    @Json(name = "client_kind")    val clientKind: String = "android",
    @Json(name = "client_version") val clientVersion: String = "1.11.35",
    val meta: Map<String, String> = mapOf(
        "os"           to "Android",
        "os_version"   to Build.VERSION.RELEASE,
        "model"        to Build.MODEL,
        "manufacturer" to Build.MANUFACTURER,
    ),
)
