package com.dradavio.peer.policy

import android.content.Context

object PowerSaveController {
    fun register(ctx: Context) {}
    fun shouldShare(ctx: Context): Boolean = TODO()
    fun publishUi(ctx: Context) {}
    fun enforce(ctx: Context) {}
    fun setSharingEnabled(ctx: Context, enabled: Boolean) {}
}
