/*
 * JSON body of an email and password, mapped by Moshi without a generated adapter.
 */
package com.dradavio.peer.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AuthEmailPassword(val email: String, val password: String)
