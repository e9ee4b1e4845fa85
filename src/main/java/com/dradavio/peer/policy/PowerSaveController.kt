/*
 * Decides whether sharing runs, from three inputs: the user's switch, a stored token and the
 * system battery saver. enforce turns that decision into starting or stopping the service and the
 * watchdog, and it always republishes the banner state. The receiver registered by register calls
 * enforce on every battery saver change, so sharing follows the saver without polling.
 */
package com.dradavio.peer.policy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import com.dradavio.peer.PeerApp
import com.dradavio.peer.service.TunnelAutostart
import com.dradavio.peer.service.TunnelForegroundService
import com.dradavio.peer.service.TunnelWatchdog
import com.dradavio.peer.ui.TunnelUiState

/**
 * Shares only while the user wants it, a token is stored and the system's battery saver is off.
 */
object PowerSaveController {
    /**
     * Registered on the application context, so it lives as long as the process rather than a
     * single screen.
     */
    fun register(ctx: Context) {
        ctx.applicationContext.registerReceiver(
            PowerSaveReceiver(),
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
        )
    }

    /**
     * All three must hold; for example, a signed-out user (blank token) never shares even with the
     * switch on.
     */
    fun shouldShare(ctx: Context): Boolean {
        val app = PeerApp.instance
        return app.settings.sharingEnabled && app.secureStore.token.isNotBlank() && !systemPowerSave(ctx)
    }

    /**
     * Reads only the saver and the switch, not the token.
     */
    fun publishUi(ctx: Context) {
        val saver = systemPowerSave(ctx)
        val sharing = PeerApp.instance.settings.sharingEnabled
        TunnelUiState.update(PowerSaveUiUpdate(saver, sharing))
    }

    /**
     * Running this again with the same inputs repeats the same start or stop calls.
     */
    fun enforce(ctx: Context) {
        if (shouldShare(ctx)) {
            TunnelAutostart.tryStart(ctx)
            TunnelWatchdog.schedule(ctx)
        } else {
            TunnelForegroundService.stop(ctx)
            TunnelWatchdog.cancel(ctx)
        }
        publishUi(ctx)
    }

    /**
     * The setting is saved first so that shouldShare, inside enforce, reads the new value.
     */
    fun setSharingEnabled(ctx: Context, enabled: Boolean) {
        PeerApp.instance.settings.sharingEnabled = enabled
        enforce(ctx)
    }

    private fun systemPowerSave(ctx: Context): Boolean =
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
}

/**
 * Receives only the battery saver broadcast filtered in register.
 */
internal class PowerSaveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PowerSaveController.enforce(context)
    }
}

/**
 * A State transform passed to TunnelUiState.update, setting only the three power fields.
 */
internal class PowerSaveUiUpdate(
    private val systemPowerSave: Boolean,
    private val sharingEnabled: Boolean,
) : (TunnelUiState.State) -> TunnelUiState.State {
    /** The banner shows while the system saver is on or the user has turned sharing off. */
    override fun invoke(state: TunnelUiState.State): TunnelUiState.State = state.copy(
        systemPowerSave = systemPowerSave,
        powerSaveActive = systemPowerSave || !sharingEnabled,
        sharingEnabled = sharingEnabled,
    )
}
