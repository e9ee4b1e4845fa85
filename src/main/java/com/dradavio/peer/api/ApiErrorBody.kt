/*
 * Error payload read by ApiClient.mapHttp; both fields are null when absent.
 */
package com.dradavio.peer.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ApiErrorBody(val code: String? = null, val message: String? = null)
