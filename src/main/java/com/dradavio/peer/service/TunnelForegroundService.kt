package com.dradavio.peer.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.dradavio.peer.policy.NetworkPaths
import mobile.Bridge

class TunnelForegroundService : Service() {
    @Volatile var tunnelStarted = false
        private set
    var networkPaths: NetworkPaths? = null
        private set
    var bridge: Bridge? = null
        private set

    override fun onBind(intent: Intent?): IBinder? = null

    suspend fun awaitResolvedForStart(wifiOnly: Boolean) {}
    fun applyPolicy(cancelPendingDown: Boolean, whenTunnelDown: Boolean = false) {}
    fun updateNotification() {}
    fun shutdown() {}

    companion object {
        fun start(ctx: Context) {}
        fun stop(ctx: Context) {}
        fun setWifiOnly(ctx: Context, on: Boolean) {}
        /** Diagnostics screen opened or closed: runs or stops the diagnostics loop. */
        fun setDiagnosticsOpen(ctx: Context, open: Boolean) {}
    }
}
