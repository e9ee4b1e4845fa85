/*
 * Wraps one language string, serialized as a JSON object under the key lang.
 */
package com.dradavio.peer.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class UiLangBody(val lang: String)
