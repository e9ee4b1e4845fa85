package com.dradavio.peer.diag

import android.net.Network

object NetworkPinger {
    data class Result(val ms: Long, val ok: Boolean)

    fun ping(url: String, network: Network?): Result = TODO()
}
