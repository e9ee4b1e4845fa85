package com.dradavio.peer.service

import android.content.Context

object TunnelAutostart {
    fun tryStart(ctx: Context) {}
}
