/*
 * JSON body with one email field, mapped by Moshi without a generated adapter.
 */
package com.dradavio.peer.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AuthResendRequest(val email: String)
