package com.dradavio.peer.api

import com.squareup.moshi.JsonClass

/** UI language returned by the server; defaults to `en`. */
@JsonClass(generateAdapter = false)
data class UiLangResponse(val lang: String = "en")
