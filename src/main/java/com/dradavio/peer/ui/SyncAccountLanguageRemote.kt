package com.dradavio.peer.ui

import com.dradavio.peer.api.CabinetAuthClient

/** Fetches the account's UI language from the cabinet. */
internal suspend fun fetchAccountUiLang(token: String): String? = CabinetAuthClient().getUiLang(token)
