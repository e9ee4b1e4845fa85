package com.dradavio.peer.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TunnelAutostartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
