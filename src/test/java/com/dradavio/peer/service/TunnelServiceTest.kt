/*
 * End-to-end tests of the tunnel foreground service under Robolectric with the socket shadows,
 * talking to the stub server over loopback. Each test signs in for real through the stub and sets
 * which system networks have internet. It asks the app to start, then builds the service from the
 * start intent the app sent. It then polls TunnelUiState, notifications and DiagnosticsUiState
 * while pumping the main looper. The UI state holders are shared by the whole process, so they are
 * cleared before each test, and every service built is destroyed after it.
 */
package com.dradavio.peer.service

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import com.dradavio.peer.PeerApp
import com.dradavio.peer.StubServerRule
import com.dradavio.peer.api.ApiClient
import com.dradavio.peer.ui.DiagnosticsUiState
import com.dradavio.peer.ui.PeerViewModel
import com.dradavio.peer.ui.TunnelUiState
import com.dradavio.peer.ui.TunnelUiState.Status
import com.dradavio.peer.ui.humanizeError
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Jobs 4, 5, 6 and 10: the service as Android starts it, against the stub server and engine. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowJvmNetwork::class, ShadowSocketPfd::class])
class TunnelServiceTest {
    @get:Rule val stub = StubServerRule()
    /**
     * Getters, so each use reads the current application and state rather than values captured
     * when the test object was built.
     */
    private val app get() = PeerApp.instance
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Every service controller built, so stop() can destroy them. The error loop removes and
     * destroys its own.
     */
    private val services = mutableListOf<ServiceController<TunnelForegroundService>>()
    private val state get() = TunnelUiState.snapshot()

    @Before fun clear() {
        ShadowConnectivityManager.reset() // networks made again, so they get this class's Network shadow
        // These holders outlive a test; leftovers from an earlier test could satisfy an await too
        // early.
        TunnelUiState.update { TunnelUiState.State() }
        DiagnosticsUiState.update { DiagnosticsUiState.State() }
    }

    @After fun stop() {
        // Switched off first so the diagnostics flag does not carry into the next test.
        TunnelForegroundService.setDiagnosticsOpen(app, false)
        services.forEach { it.destroy() }
    }

    @Test fun sharesTheConnectionAndReconnectsAfterABreak() {
        // Sign in, give Wi-Fi internet, ask the app to start, then build the service from that
        // request; the other online tests follow the same order.
        signIn()
        networks(wifi = true, cell = false)
        TunnelAutostart.tryStart(app)
        startService()
        await("online and eligible") { state.status == Status.Online && state.eligible == true }
        assertEquals("ok" to "127.0.0.1", state.reason to state.observedIp)
        assertEquals(app.secureStore.deviceId, state.deviceId)
        // Every duplicate made by fromSocket for the exit dial must by now be closed or detached.
        assertEquals("descriptors left open by the exit dial", 0, ShadowSocketPfd.openDups())
        assertEquals("Sharing connection", state.statusText())
        await("notification text") { notificationText() == "Sharing connection" }
        // The first session and anchor are kept: after the stub drops sessions, the tunnel must
        // come back with a new session id but the same anchor.
        val (first, anchor) = state.sessionId to state.uptimeAnchorElapsedMs
        stub.server.dropSessions()
        await("reconnecting") { state.status == Status.Online && state.reconnectHint }
        await("online again") { !state.reconnectHint && state.sessionId != first }
        assertEquals(anchor, state.uptimeAnchorElapsedMs)
        stub.server.stop()
        // With the server gone, the error first reads as a lost hub and then settles on an
        // unreachable one.
        await("hub lost") { humanizeError(state.error.orEmpty()).startsWith("Hub connection lost") }
        await("hub unreachable") { humanizeError(state.error.orEmpty()).startsWith("Cannot reach hub") }
    }

    @Test fun reportsNoTokenNoHubUpdateRequiredAndStartFailure() {
        networks(wifi = true, cell = false)
        val hub = "\"hubs\":[\"tcp://127.0.0.1:18445\"]"
        // Each row is a token, the manifest's contents without braces, and the exact error
        // expected: missing token, empty hub list, a min_client above this build, and a hub URL
        // with a scheme it rejects.
        for ((token, manifest, error) in listOf(
            Triple("", hub, "No token"),
            Triple("t", "\"hubs\":[]", "No hub URL (manifest/fallback empty)"),
            Triple("t", "$hub,\"min_client\":\"99.0\"", "Update required (min 99.0)"),
            Triple("t", "\"hubs\":[\"udp://127.0.0.1:1\"]", "bad hub url: udp://127.0.0.1:1"),
        )) {
            app.secureStore.token = token
            stub.manifest("{$manifest}")
            // Cleared on every row so the await cannot match the previous row's error.
            TunnelUiState.update { TunnelUiState.State() }
            // The start goes straight to the service rather than through TunnelAutostart, so even
            // the empty token reaches it and the service itself must report it.
            TunnelForegroundService.start(app)
            startService()
            await(error) { state.error == error }
            // Every failure leaves status Disconnected, and only the min_client row sets
            // forceUpdate.
            assertEquals(Status.Disconnected to error.startsWith("Update"), state.status to state.forceUpdate)
            // Destroyed at once so the next row starts with no service running.
            services.removeLast().destroy()
        }
    }

    @Test fun wifiOnlyWaitsForWifiAndTheManifestLocksIt() {
        signIn()
        stub.manifest(StubServerRule.DEFAULT_MANIFEST.replace("\"wifi_only\":false", "\"wifi_only\":true"))
        networks(wifi = false, cell = true)
        TunnelAutostart.tryStart(app)
        val service = startService()
        await("waiting for Wi-Fi") { state.status == Status.Paused && state.warning == "Wi\u2011Fi only: waiting for Wi\u2011Fi" }
        // No bridge is built while the service is paused for Wi-Fi.
        assertNull(service.bridge)
        assertEquals("Wi\u2011Fi only: waiting for Wi\u2011Fi", notificationText())
        // Switching the local setting off must not take effect while the manifest requires Wi-Fi:
        // all three flags stay true.
        PeerViewModel().setWifiOnly(app, false)
        assertTrue(state.wifiOnly && state.wifiOnlyRemote && app.settings.wifiOnly)
        wifiComesBack()
        await("online over Wi-Fi") { state.status == Status.Online && state.hubType == "wifi" && state.exitType == "wifi" }
        networks(wifi = true, cell = false)
        // A fresh resolve under Wi-Fi only must register no cellular request, which leaves the
        // shadow with 2 callbacks.
        service.networkPaths!!.resolve(wifiOnly = true)
        assertEquals("Wi-Fi only holds no cellular request", 2, shadowOf(cm).networkCallbacks.size)
    }

    @Test fun wifiOnlyTurnedOnPausesARunningTunnelUntilWifiIsBack() {
        signIn()
        networks(wifi = false, cell = true)
        TunnelAutostart.tryStart(app)
        startService()
        await("online over mobile") { state.status == Status.Online && state.exitType == "mobile" }
        PeerViewModel().setWifiOnly(app, true)
        // The view model sent a new start intent. It is delivered by hand to the running service,
        // as Android would, with start id 2 after the first start's 1.
        services.last().get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        await("paused") { state.status == Status.Paused && state.warning == "Wi\u2011Fi only: waiting for Wi\u2011Fi" }
        wifiComesBack()
        await("online over Wi-Fi") { state.status == Status.Online && state.exitType == "wifi" }
    }

    @Test fun statsPollerShowsTodaysBytesAndAReachedCapPauses() {
        // 1 shl 20 bytes each second passes the cap of 2, which is 2 shl 20 = 2 097 152 bytes as
        // the last assert checks, within a few seconds.
        stub.server.setBytesPerSecond(1 shl 20)
        stub.manifest(StubServerRule.DEFAULT_MANIFEST.replace("\"daily_mb_cap\":0", "\"daily_mb_cap\":2"))
        signIn()
        networks(wifi = true, cell = false)
        TunnelAutostart.tryStart(app)
        startService()
        await("online and eligible") { state.status == Status.Online && state.eligible == true }
        // The poller waits 30 s between polls: the main looper's clock moves 30 s a step.
        val step = Duration.ofSeconds(30)
        // Each wait step moves the looper clock 30 s so the poller runs on every try. Today's user
        // total must be at least today's total.
        await("bytes polled", step) { state.todayDown > 0 && state.todayUserDown >= state.todayDown }
        await("cap reached", step) { state.status == Status.Paused && state.warning == "Daily cap reached (2 MB UTC)" }
        assertTrue(state.todayDown >= 2L shl 20)
    }

    @Test fun diagnosticsLoopFillsPingsAndSession() {
        signIn()
        networks(wifi = true, cell = false)
        TunnelAutostart.tryStart(app)
        startService()
        await("online") { state.status == Status.Online }
        TunnelForegroundService.setDiagnosticsOpen(app, true)
        val diag = { DiagnosticsUiState.state.value }
        // The await needs hub and exit HTTP pings, the tunnel's own session id, and a positive
        // wssPingMs.
        await("pings and session") {
            diag().hubHttpPingMs != null && diag().exitHttpPingMs != null && diag().sessionId == state.sessionId &&
                (diag().wssPingMs ?: 0L) > 0L
        }
        assertTrue(diag().wssConnected && diag().onWifi && diag().hubType == "wifi")
        // The assertion message is the whole log tail, so a failure prints it.
        assertTrue(diag().logTail, diag().logTail.contains("online session=${state.sessionId}"))
    }

    /** A signed-in app: the account's token stored and this device registered, as sign-in leaves them. */
    private fun signIn() {
        // A new address on every call, so the stub never sees the same account twice.
        val token = stub.newAccount("u${System.nanoTime()}@example.com", "password1")
        runBlocking { ApiClient().register(token, app.secureStore.deviceId) }
        app.secureStore.token = token
    }

    /** Wi-Fi with internet again, reported to the registered callbacks, and the policy delay run. */
    private fun wifiComesBack() {
        networks(wifi = true, cell = true)
        // The first network whose capabilities, just set by networks(), show Wi-Fi transport.
        val wifiNet = cm.allNetworks.first { cm.getNetworkCapabilities(it)!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
        // Each registered callback is told by hand that this network is available.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(wifiNet) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /** Starts the service with the intent the app last sent, as Android would. */
    private fun startService(): TunnelForegroundService {
        // Consumes the oldest start request, so each call pairs with one start the app made.
        val intent = shadowOf(app).nextStartedService
        assertEquals(TunnelForegroundService::class.java.name, intent.component?.className)
        // create() and then startCommand with flags 0 and start id 1, the first start Android
        // would deliver.
        val c = Robolectric.buildService(TunnelForegroundService::class.java, intent).create().startCommand(0, 1)
        services += c
        return c.get()
    }

    /**
     * Text of the most recently posted notification, or null if none has been posted.
     */
    private fun notificationText(): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * Polls cond for up to 20 s of wall time, advancing the main looper by step between tries; the
     * default zero step runs only what is already due. On timeout the message carries the state
     * and the last service's log tail.
     */
    private fun await(what: String, step: Duration = Duration.ZERO, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what; $state; log: ${services.lastOrNull()?.get()?.logTail()}" }
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(20)
        }
    }
}

/** The system's Wi-Fi and cellular networks, with internet or without. */
internal fun networks(wifi: Boolean, cell: Boolean) {
    val app = PeerApp.instance
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    // The Wi-Fi enabled flag follows the wifi argument as well.
    @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java)!!.setWifiEnabled(wifi)
    for (n in cm.allNetworks) {
        // Each existing network keeps its transport but gets fresh capabilities, with internet
        // only if its kind is asked for. So networks(false, false) leaves both networks without
        // internet.
        val isWifi = cm.getNetworkCapabilities(n)!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(if (isWifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
        if (if (isWifi) wifi else cell) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(n, caps)
    }
}
