/*
 * Starts the tunnel service only when the policy allows it now.
 */
package com.dradavio.peer.service

import android.content.Context
import com.dradavio.peer.policy.PowerSaveController

object TunnelAutostart {
    /** Starts the tunnel service when sharing should run now. */
    fun tryStart(ctx: Context) {
        if (PowerSaveController.shouldShare(ctx)) TunnelForegroundService.start(ctx)
    }
}
