/*
 * Sets up the application when the process starts: it wraps the base context with the app locale,
 * starts the gomobile Go runtime, then builds the shared secure store and settings. Startup then
 * branches on the power-save controller. If sharing is allowed, the tunnel is autostarted and the
 * watchdog is scheduled. Otherwise only the power-save UI state is published.
 */
package com.dradavio.peer

import android.app.Application
import android.content.Context
import com.dradavio.peer.data.AppLocale
import com.dradavio.peer.data.AppSettings
import com.dradavio.peer.data.SecureStore
import com.dradavio.peer.policy.PowerSaveController
import com.dradavio.peer.service.TunnelAutostart
import com.dradavio.peer.service.TunnelWatchdog
import go.Seq

class PeerApp : Application() {
    lateinit var secureStore: SecureStore
        private set
    lateinit var settings: AppSettings
        private set

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLocale.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Initialize the gomobile Go runtime.
        Seq.setContext(this)
        secureStore = SecureStore(this)
        settings = AppSettings(this)
        PowerSaveController.register(this)
        if (PowerSaveController.shouldShare(this)) {
            TunnelAutostart.tryStart(this)
            TunnelWatchdog.schedule(this)
        } else {
            PowerSaveController.publishUi(this)
        }
    }

    companion object {
        /**
         * Assigned in onCreate, so reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: PeerApp
            private set
    }
}
