/*
 * Acknowledgement body whose ok flag defaults to true when missing.
 */
package com.dradavio.peer.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AuthOkResponse(val ok: Boolean = true)
