/*
 * Wraps an optional CabinetErrorBody under the JSON key "error".
 */
package com.dradavio.peer.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CabinetErrorEnvelope(
    val error: CabinetErrorBody? = null,
)
