/*
 * Runs as a foreground service that owns the Bridge, the NetworkPaths watcher and the stats
 * poller. onStartCommand starts path watching and either starts the tunnel or re-applies policy.
 * applyNow resolves the hub, settles the Wi-Fi-only mode, picks paths, and then pauses, resumes or
 * starts the Bridge. Network changes wake awaitResolvedForStart and schedule a delayed apply, and
 * shutdown tears everything down. All jobs run on one main-thread scope, so the fields are changed
 * from one thread; only the log and tunnelStarted are read from elsewhere.
 */
package com.dradavio.peer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.IBinder
import com.dradavio.peer.PeerApp
import com.dradavio.peer.R
import com.dradavio.peer.api.ApiClient
import com.dradavio.peer.manifest.HubResolve
import com.dradavio.peer.manifest.ManifestResolver
import com.dradavio.peer.policy.KeepAlivePermissions
import com.dradavio.peer.policy.NetworkPaths
import com.dradavio.peer.policy.PowerSaveController
import com.dradavio.peer.ui.TunnelUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import mobile.Bridge

/**
 * Shares the connection: resolves the hub and the network paths, runs the engine's [Bridge] and
 * keeps a notification with [statusText]. Every state change goes through the State update classes
 * of this package.
 */
class TunnelForegroundService : Service() {
    /**
     * Volatile so reads from other threads see the latest value; it is set only by startTunnel and
     * shutdown.
     */
    @Volatile var tunnelStarted = false
        private set
    var networkPaths: NetworkPaths? = null
        private set
    var bridge: Bridge? = null
        private set

    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main.immediate keeps
     * every job on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val app get() = application as PeerApp
    private var binder: NetworkPaths.Binder? = null
    private var hub: HubResolve? = null
    private var resolved: NetworkPaths.Resolved? = null
    /**
     * Each job field holds the latest job of its kind, so shutdown can cancel all four.
     */
    private var startJob: Job? = null
    private var applyJob: Job? = null
    private var scheduleJob: Job? = null
    private var pollerJob: Job? = null
    /** Set by applyPolicy(whenTunnelDown = true); the next apply that finds a path starts the tunnel. */
    private var startWanted = false
    /**
     * CONFLATED keeps at most one pending signal, so a burst of network changes wakes a waiter
     * once.
     */
    private val pathsChanged = Channel<Unit>(Channel.CONFLATED)
    /**
     * Bounded to LOG_LINES by log(), and guarded by its own monitor.
     */
    private val logLines = ArrayDeque<String>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Lets setWifiOnly tell whether a service instance exists.
        running = true
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel_tunnel), NotificationManager.IMPORTANCE_LOW),
        )
        // The notification is reposted only when the text changes, not on every state update.
        scope.launch { TunnelUiState.state.map { it.statusText() }.distinctUntilChanged().collect { updateNotification() } }
        // collectLatest cancels the running loop when the flag changes, so closing Diagnostics
        // stops it.
        scope.launch { diagnosticsOpen.collectLatest { if (it) runDiagnostics() } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every command, since a service started with startForegroundService must enter
        // the foreground promptly.
        startForeground(NOTIFICATION_ID, notification())
        // Only setWifiOnly sends this extra; plain starts leave the setting alone.
        if (intent?.hasExtra(EXTRA_WIFI_ONLY) == true) app.settings.wifiOnly = intent.getBooleanExtra(EXTRA_WIFI_ONLY, false)
        // Created once per service lifetime; later commands reuse it.
        if (networkPaths == null) networkPaths = NetworkPaths(this) { onPathsChanged() }.also { it.start() }
        // A running tunnel only re-applies policy, cancelling any apply still pending, and a
        // second start never builds a second Bridge.
        if (tunnelStarted) {
            applyPolicy(cancelPendingDown = true)
        } else {
            // A repeated start replaces the earlier start job rather than running beside it.
            startJob?.cancel()
            startJob = scope.launch { runOnStartCommand(wifiOnlyEffective()) }
        }
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY
    }

    override fun onDestroy() {
        // The bridge and paths are stopped before the scope is cancelled.
        shutdown()
        // Ended while sharing should still run (e.g. by the system): the watchdog restarts it soon.
        if (PowerSaveController.shouldShare(this)) TunnelWatchdog.scheduleSoon(this, 5_000L)
        // Cancels every job left in the scope, including the diagnostics and notification
        // collectors.
        scope.cancel()
        running = false
        super.onDestroy()
    }

    /** Waits, paused, until a path fits the mode; wakes on network changes and every 10 s. */
    suspend fun awaitResolvedForStart(wifiOnly: Boolean) {
        // Stops waiting when a path fits the mode, or when shutdown clears networkPaths.
        while (networkPaths != null && networkPaths?.resolve(wifiOnly) == null) {
            TunnelUiState.update(WifiWaitState(app))
            // Waits for a network change or for 10 s, whichever comes first, and then checks
            // again.
            withTimeoutOrNull(10_000L) { pathsChanged.receive() }
        }
    }

    /**
     * Resolves the hub and the paths again and applies them: pauses the bridge while no path fits
     * the Wi-Fi-only mode, resumes it after, and starts the tunnel when asked to ([whenTunnelDown]).
     * [cancelPendingDown] drops an apply still in flight, so the newest one wins.
     */
    fun applyPolicy(cancelPendingDown: Boolean, whenTunnelDown: Boolean = false) {
        // The flag stays set until an apply finds a path, even if this apply is cancelled.
        if (whenTunnelDown) startWanted = true
        if (cancelPendingDown) applyJob?.cancel()
        // Without cancelPendingDown, an earlier apply may still be running beside this one.
        applyJob = scope.launch { applyNow() }
    }

    private suspend fun applyNow() {
        // The hub lookup may fetch the manifest, which blocks, so it runs on IO.
        val h = withContext(Dispatchers.IO) { HubLookup(this@TunnelForegroundService, app).resolve() }
        hub = h
        // Trace: a manifest with wifi_only sets wifiOnly true and clears the sticky flag; the next
        // manifest without it finds wasForced true and sets wifiOnly false once; later applies
        // find wasForced false and leave the user's choice alone.
        val wasForced = app.settings.wifiOnlyForcedByRemote
        app.settings.wifiOnlyForcedByRemote = h.wifiOnlyRemote
        // Locked on while the manifest forces it, so the pause messages read the mode in force;
        // turned off once when the manifest lifts it.
        if (h.wifiOnlyRemote) {
            app.settings.wifiOnly = true
            app.settings.wifiOnlyRemoteStickyCleared = false
        } else if (wasForced && !app.settings.wifiOnlyRemoteStickyCleared) {
            app.settings.wifiOnly = false
            app.settings.wifiOnlyRemoteStickyCleared = true
        }
        val wifiOnly = wifiOnlyEffective()
        val r = networkPaths?.resolve(wifiOnly)
        // Path details are published only when a path was resolved.
        if (r != null) TunnelUiState.update(ApplyPolicyUpdate(r, this, wifiOnly, r.hubType == "wifi"))
        val newer = ManifestResolver.offersUpdate(h, versionName())
        TunnelUiState.update(SoftUpdateFromResolveUpdate(h, wifiOnly, newer))
        // Maker items never block, so only notifications or battery can raise this nudge.
        val blocking = KeepAlivePermissions.blockingIds(this, app.settings.oemPermissionsAcked)
        if (blocking.isNotEmpty()) {
            TunnelUiState.update(PermissionsNudgeUpdate(getString(R.string.perm_blocking_count, blocking.size)))
        }
        // With no fitting path, the bridge is paused rather than stopped, so it can resume without
        // a restart.
        if (r == null) {
            bridge?.pause(true)
            TunnelUiState.update(if (tunnelStarted) PausedUpdate(app) else WifiWaitState(app))
            return
        }
        // Repointing the binder moves a running Bridge to the new networks without starting it
        // again.
        resolved = r
        binder?.hub = r.hub
        binder?.exit = r.exit
        // A user pause takes precedence over resuming and over starting.
        if (app.settings.userPaused) {
            bridge?.pause(true)
            TunnelUiState.update { it.copy(status = TunnelUiState.Status.Paused, userPaused = true) }
        } else if (tunnelStarted) {
            bridge?.pause(false)
        } else if (startWanted) {
            // Cleared before starting, so one request leads to at most one start attempt.
            startWanted = false
            startTunnel(h, r)
        }
    }

    /**
     * The checks run in order and the first failure wins; a missing token is reported before a
     * missing hub or a forced update.
     */
    private fun startTunnel(h: HubResolve, r: NetworkPaths.Resolved) {
        val store = app.secureStore
        when {
            store.token.isBlank() -> TunnelUiState.update(NoTokenState)
            h.hubUrl.isBlank() -> TunnelUiState.update(NoHubState(h))
            h.forceUpdate -> TunnelUiState.update(UpdateRequiredState(h))
            else -> try {
                // Connecting is published before the Bridge starts.
                TunnelUiState.update(ConnectingUpdate(store.deviceId))
                val b = NetworkPaths.Binder(getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager, r.hub, r.exit)
                val br = Bridge()
                br.start(h.hubUrl, store.token, store.deviceId, b, TunnelEvents(::log))
                // The fields are assigned only after start returns normally, so a throwing start
                // leaves tunnelStarted false and no Bridge kept.
                binder = b
                bridge = br
                tunnelStarted = true
                // The poller runs in the service scope and is cancelled by shutdown.
                pollerJob = scope.launch { StatsPoller(ApiClient(), store.token, store.deviceId, this@TunnelForegroundService).run(this) }
            } catch (e: Exception) {
                TunnelUiState.update(StartFailedState(e))
            }
        }
    }

    fun updateNotification() {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification())
    }

    /** Stops the bridge, the stats poller and the network paths. */
    fun shutdown() {
        // Returns early when already shut down, so calling it twice, for example from diagnostics
        // and then onDestroy, is harmless.
        if (networkPaths == null && bridge == null) return
        startWanted = false
        // The jobs are cancelled first, so no apply or start runs against a Bridge being stopped.
        listOf(startJob, applyJob, scheduleJob, pollerJob).forEach { it?.cancel() }
        bridge?.stop()
        bridge = null
        binder = null
        tunnelStarted = false
        networkPaths?.stop()
        networkPaths = null
        // Published even when the tunnel never started, as long as paths were running.
        TunnelUiState.update(ShutdownUpdate)
    }

    private fun notification(): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(TunnelUiState.snapshot().statusText())
            .setOngoing(true)
            .build()

    /**
     * Called by NetworkPaths on each change, and hops onto the main scope before touching the job
     * fields.
     */
    private fun onPathsChanged() {
        scope.launch {
            // Wakes awaitResolvedForStart right away.
            pathsChanged.trySend(Unit)
            scheduleJob?.cancel()
            // Debounces changes: each change cancels the pending apply, so a burst ending at time
            // t applies once at about t + 1 s.
            scheduleJob = launch { runSchedulePolicyApply(POLICY_DELAY_MS) }
        }
    }

    /**
     * The mode is on if either the user or the manifest turned it on.
     */
    internal fun wifiOnlyEffective() = app.settings.wifiOnly || app.settings.wifiOnlyForcedByRemote

    private fun versionName() = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()

    /**
     * Synchronized because engine callbacks log from their own threads while diagnostics reads the
     * tail.
     */
    internal fun log(line: String) = synchronized(logLines) {
        logLines.addLast(line)
        // Keeps the newest 50 lines; the 51st line drops the oldest.
        if (logLines.size > LOG_LINES) logLines.removeFirst()
    }

    internal fun logTail(): String = synchronized(logLines) { logLines.joinToString("\n") }

    /**
     * Empty until an apply has resolved a hub.
     */
    internal val hubUrl get() = hub?.hubUrl.orEmpty()
    internal val resolvedPaths get() = resolved

    companion object {
        private const val CHANNEL_ID = "tunnel"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_WIFI_ONLY = "wifi_only"
        private const val POLICY_DELAY_MS = 1_000L
        private const val LOG_LINES = 50
        /**
         * Companion-level, so it can be read without a service instance.
         */
        @Volatile private var running = false
        /**
         * Shared by every instance; the flag persists across service restarts.
         */
        internal val diagnosticsOpen = MutableStateFlow(false)

        /**
         * startForegroundService requires the service to call startForeground soon, which
         * onStartCommand does first.
         */
        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, TunnelForegroundService::class.java))
        }

        /**
         * Stopping the service leads to onDestroy, which runs shutdown.
         */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, TunnelForegroundService::class.java))
        }

        /** Tells a running service to apply the new mode; a stopped one reads the setting when it starts. */
        fun setWifiOnly(ctx: Context, on: Boolean) {
            // Sends the new mode as an extra that onStartCommand writes to settings.
            if (running) ctx.startService(Intent(ctx, TunnelForegroundService::class.java).putExtra(EXTRA_WIFI_ONLY, on))
        }

        /** Diagnostics screen opened or closed: runs or stops the diagnostics loop. */
        fun setDiagnosticsOpen(ctx: Context, open: Boolean) {
            diagnosticsOpen.value = open
        }
    }
}
