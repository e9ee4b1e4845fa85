/*
 * Keeps one cached WiFi handle and one cached cellular handle, updated by ConnectivityManager
 * callbacks and by re-reading allNetworks and activeNetwork, and turns them into a hub and exit
 * pair. start registers the listeners and seeds the cache, snapshot and resolve refresh it on
 * demand, and stop tears everything down. Whenever a usable WiFi handle is cached, the whole
 * process is bound to it, while cellular is kept up by an explicit requestNetwork so both paths
 * can exist at once. Each change to either handle reports through onChanged. The nested Binder
 * takes a chosen pair and binds outside socket fds, resolves names and dials TCP over those
 * networks.
 */
package com.dradavio.peer.policy

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import mobile.NetBinder

/**
 * Tracks **WiFi** and **cellular** networks, binds the process to usable WiFi and holds a
 * cellular request so an exit path is available next to WiFi.
 */
class NetworkPaths(context: Context, private val onChanged: () -> Unit) {

    /**
     * The application context is kept because the callbacks and requests held here outlive any
     * single component.
     */
    private val appContext = context.applicationContext
    private val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiMgr = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * These are written from connectivity callback threads, the main handler and snapshot callers.
     * Clears use compareAndSet, so losing one network never wipes a newer handle that replaced it.
     */
    private val wifiNet = AtomicReference<Network?>(null)
    private val cellNet = AtomicReference<Network?>(null)
    /**
     * Runs the delayed WiFi clear posted by onLost.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The single queued delayed clear. Every path that makes WiFi usable again, plus onLost and
     * stop, cancels it first, so at most one is pending.
     */
    @Volatile
    private var pendingWifiClear: Runnable? = null
    @Volatile
    private var stopped = false
    @Volatile
    private var wifiOnlyMode = false
    @Volatile
    private var cellRequestCb: ConnectivityManager.NetworkCallback? = null
    /**
     * Set before requestNetwork and reset on release, onUnavailable or a failed request, so only
     * one cellular request is outstanding.
     */
    private val cellRequestHeld = AtomicBoolean(false)

    private val wifiCb = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // A network is ignored while the radio is off or while it has neither INTERNET nor
            // VALIDATED. Otherwise any pending clear is cancelled, so a brief loss followed by a
            // return keeps the handle.
            if (!wifiRadioEnabled() || !wifiUsable(network)) return
            pendingWifiClear?.let { mainHandler.removeCallbacks(it) }
            pendingWifiClear = null
            wifiNet.set(network)
            // Once the process default is WiFi, cellular stays up only through an explicit
            // request, so the exit is requested right after binding.
            preferWifiProcessDefault(network)
            ensureCellularExit()
            onChanged()
        }
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // The listener is filtered to WiFi, but the transport is rechecked before the
            // usability test.
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return
            if (wifiUsableCaps(caps) && wifiRadioEnabled()) {
                pendingWifiClear?.let { mainHandler.removeCallbacks(it) }
                pendingWifiClear = null
                wifiNet.set(network)
                preferWifiProcessDefault(network)
                ensureCellularExit()
                onChanged()
            } else {
                // WiFi without usable internet — do not keep this handle
                if (wifiNet.compareAndSet(network, null)) {
                    preferWifiProcessDefault(null)
                    onChanged()
                }
            }
        }
        override fun onLost(network: Network) {
            pendingWifiClear?.let { mainHandler.removeCallbacks(it) }
            pendingWifiClear = null
            // With a usable cellular handle, WiFi is dropped and unbound at once; only without one
            // is the clear delayed.
            val cell = cellNet.get()
            if (cell != null && cellUsable(cell)) {
                if (wifiNet.compareAndSet(network, null)) {
                    preferWifiProcessDefault(null)
                    onChanged()
                }
            } else {
                // No usable cellular: clear WiFi only after a short grace period.
                val clear = Runnable {
                    // A clear posted while stop runs is dropped, so onChanged never follows stop.
                    if (stopped) return@Runnable
                    if (wifiNet.compareAndSet(network, null)) {
                        preferWifiProcessDefault(null)
                        onChanged()
                    }
                    pendingWifiClear = null
                }
                // Example: if WiFi is lost and onAvailable arrives within 500 ms, the runnable is
                // removed before it runs. Even if it does run, compareAndSet fails once wifiNet
                // holds the new network.
                pendingWifiClear = clear
                mainHandler.postDelayed(clear, WIFI_LOST_GRACE_MS)
            }
        }
    }

    /**
     * Passive listener for any cellular network with INTERNET. It accepts unvalidated networks and
     * reports every loss through onChanged, even one that was not cached.
     */
    private val cellCb = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            cellNet.set(network)
            onChanged()
        }
        override fun onLost(network: Network) {
            cellNet.compareAndSet(network, null)
            onChanged()
        }
    }

    /**
     * Order: listeners first, then a seed from the networks already present, because callbacks may
     * arrive later. Then the exit is requested and one onChanged is raised. stop undoes each of
     * these steps.
     */
    fun start() {
        cm.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
            wifiCb,
        )
        cm.registerNetworkCallback(
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            cellCb,
        )
        seedFromKnownNetworks()
        ensureCellularExit()
        onChanged()
    }

    /**
     * Actively request a cellular network so an exit path exists next to WiFi.
     * Held until [releaseCellularRequest] or until the request turns out unavailable.
     */
    fun ensureCellularExit() {
        // No request is made while a cached cellular handle still has INTERNET.
        val prev = cellNet.get()
        if (prev != null && cellUsable(prev)) return
        // WiFi-only mode holds no cellular request (see resolve).
        if (wifiOnlyMode) return
        // Only the caller that flips false to true goes on to build and register a request.
        if (!cellRequestHeld.compareAndSet(false, true)) return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.i(TAG, "cellular onAvailable net=$network")
                // onAvailable accepts only networks with INTERNET. onCapabilitiesChanged below
                // also takes unvalidated ones, where validation is only logged.
                if (cellUsable(network)) {
                    cellNet.set(network)
                    onChanged()
                }
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return
                val validated = caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                )
                Log.i(TAG, "cellular caps net=$network validated=$validated")
                cellNet.set(network)
                onChanged()
            }

            override fun onLost(network: Network) {
                cellNet.compareAndSet(network, null)
                onChanged()
            }

            // Resetting both fields lets a later ensureCellularExit try again.
            override fun onUnavailable() {
                Log.w(TAG, "cellular requestNetwork unavailable")
                cellRequestHeld.set(false)
                cellRequestCb = null
            }
        }
        // Stored before requestNetwork so releaseCellularRequest can unregister the callback even
        // if it is called right away.
        cellRequestCb = cb
        try {
            cm.requestNetwork(
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                cb,
            )
            Log.i(TAG, "requestNetwork(CELLULAR) for dual-path exit")
        } catch (e: Exception) {
            Log.w(TAG, "requestNetwork cellular failed: ${e.message}")
            // A thrown request leaves nothing registered, so the state is reset as if no request
            // had been made.
            cellRequestHeld.set(false)
            cellRequestCb = null
        }
    }

    /** Release an earlier cellular NetworkRequest. */
    fun releaseCellularRequest() {
        // The field is cleared before unregistering. runCatching absorbs the exception raised for
        // a callback that is no longer registered, such as one already ended by onUnavailable.
        val cb = cellRequestCb
        cellRequestCb = null
        cellRequestHeld.set(false)
        if (cb != null) {
            runCatching { cm.unregisterNetworkCallback(cb) }
        }
    }

    /**
     * Seed wifiNet / cellNet from allNetworks / activeNetwork, independent of callback timing.
     */
    private fun seedFromKnownNetworks() {
        // WiFi takes the last usable WiFi network in the list. Cellular prefers validated, and an
        // unvalidated one is taken only while nothing is chosen. Example: [A unvalidated, B
        // validated] gives B, and [B validated, A unvalidated] also gives B.
        var bestWifi: Network? = null
        var bestCell: Network? = null
        for (n in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(n) ?: continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && wifiUsable(n)) {
                bestWifi = n
                continue
            }
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            ) {
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    bestCell = n
                } else if (bestCell == null) {
                    bestCell = n
                }
            }
        }
        // A usable active network overrides both list choices.
        val active = cm.activeNetwork
        if (active != null) {
            val caps = cm.getNetworkCapabilities(active)
            if (caps != null) {
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && wifiUsable(active)) {
                    bestWifi = active
                }
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && cellUsable(active)) {
                    bestCell = active
                }
            }
        }
        // A WiFi network that was found replaces the cache, radio off clears it, and otherwise the
        // cached handle stays only while still usable.
        if (bestWifi != null && wifiRadioEnabled()) {
            wifiNet.set(bestWifi)
        } else if (!wifiRadioEnabled()) {
            wifiNet.set(null)
        } else if (wifiNet.get() != null && !wifiUsable(wifiNet.get()!!)) {
            wifiNet.set(null)
        }
        // If no cellular network was found, a handle learned from a callback stays as long as it
        // still has INTERNET.
        if (bestCell != null) {
            cellNet.set(bestCell)
        } else if (cellNet.get() != null && !cellUsable(cellNet.get()!!)) {
            cellNet.set(null)
        }
    }

    fun stop() {
        // Set first so a delayed clear already dequeued sees it. Then process binding is dropped,
        // the cellular request released and both listeners unregistered. runCatching tolerates
        // stop without start, or a repeated stop.
        stopped = true
        pendingWifiClear?.let { mainHandler.removeCallbacks(it) }
        pendingWifiClear = null
        preferWifiProcessDefault(null)
        releaseCellularRequest()
        runCatching { cm.unregisterNetworkCallback(wifiCb) }
        runCatching { cm.unregisterNetworkCallback(cellCb) }
    }

    data class Snapshot(
        val wifi: Network?,
        val cellular: Network?,
        val onWifi: Boolean,
        val onCellular: Boolean,
    )

    /** Current WiFi and usable cellular handles, refreshed from the system. */
    fun snapshot(): Snapshot {
        /**
         * Checked before seeding so the process binding is dropped even when seeding finds nothing
         * to change.
         */
        val wifiOn = wifiRadioEnabled()
        if (!wifiOn) {
            wifiNet.set(null)
            preferWifiProcessDefault(null)
        }
        // Refresh from allNetworks/activeNetwork every call.
        seedFromKnownNetworks()
        /**
         * Removes handles that lost usability, then fills only empty slots from the active
         * network.
         */
        dropUnusableWifi(wifiNet)
        dropUnusableCell(cellNet)
        adoptActiveTransports()
        // With WiFi up, make sure a usable cellular exit is requested (none in WiFi-only mode).
        if (wifiNet.get() != null) {
            val held = cellNet.get()
            if (held == null || !cellUsable(held)) {
                ensureCellularExit()
            }
        }
        val w = wifiNet.get()
        /**
         * cellNet may still hold a handle without INTERNET; it is left cached but reported as
         * null.
         */
        val cell = cellNet.get()?.takeIf { cellUsable(it) }
        /**
         * Rebinding on every snapshot makes the process default follow the cache, and a null w
         * unbinds.
         */
        preferWifiProcessDefault(w)
        return Snapshot(
            wifi = w,
            cellular = cell,
            onWifi = w != null,
            onCellular = cell != null,
        )
    }

    /**
     * Binds only when the target differs from the current binding. A null or unusable argument
     * removes any process binding, including one made elsewhere. Errors are logged and swallowed
     * so callback threads keep running.
     */
    private fun preferWifiProcessDefault(wifi: Network?) {
        try {
            if (wifi != null && wifiUsable(wifi)) {
                if (cm.boundNetworkForProcess != wifi) {
                    cm.bindProcessToNetwork(wifi)
                    Log.i(TAG, "bindProcessToNetwork wifi=$wifi")
                }
            } else if (cm.boundNetworkForProcess != null) {
                cm.bindProcessToNetwork(null)
                Log.i(TAG, "bindProcessToNetwork null")
            }
        } catch (e: Exception) {
            Log.w(TAG, "bindProcessToNetwork: ${e.message}")
        }
    }

    /** If our cached handles are empty, take whatever Android says is active right now. */
    private fun adoptActiveTransports() {
        // Unlike seeding, this never replaces a cached handle; it only fills an empty one.
        val active = cm.activeNetwork ?: return
        val caps = cm.getNetworkCapabilities(active) ?: return
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && wifiUsable(active)) {
            if (wifiNet.get() == null) wifiNet.set(active)
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && cellUsable(active)) {
            if (cellNet.get() == null) cellNet.set(active)
        }
    }

    /**
     * If the radio state cannot be read, WiFi is treated as enabled and usability depends on
     * capabilities alone.
     */
    private fun wifiRadioEnabled(): Boolean = try {
        wifiMgr.isWifiEnabled
    } catch (_: Exception) {
        true
    }

    private fun dropUnusableWifi(ref: AtomicReference<Network?>) {
        val n = ref.get() ?: return
        if (!wifiUsable(n)) ref.compareAndSet(n, null)
    }

    /**
     * True only when WiFi is enabled AND this handle is WiFi with internet or validated.
     */
    private fun wifiUsable(network: Network): Boolean {
        if (!wifiRadioEnabled()) return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return wifiUsableCaps(caps)
    }

    /**
     * Either INTERNET or VALIDATED is enough, so a WiFi network that declares internet but has not
     * been validated still counts.
     */
    private fun wifiUsableCaps(caps: NetworkCapabilities): Boolean {
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ) {
            return false
        }
        return true
    }

    private fun dropUnusableCell(ref: AtomicReference<Network?>) {
        val n = ref.get() ?: return
        if (!cellUsable(n)) ref.compareAndSet(n, null)
    }

    /**
     * Validation is not required and the WiFi radio state is not consulted.
     */
    private fun cellUsable(network: Network): Boolean {
        val caps = cm.getNetworkCapabilities(network) ?: return false
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        return true
    }

    /**
     * Hub and exit networks for the given mode; null when none is usable.
     */
    fun resolve(wifiOnly: Boolean): Resolved? {
        // The mode is stored first so the ensureCellularExit inside snapshot follows it. WiFi-only
        // releases the request but leaves cellNet cached; choose ignores it.
        wifiOnlyMode = wifiOnly
        if (!wifiOnly) ensureCellularExit() else releaseCellularRequest()
        return choose(snapshot(), wifiOnly)
    }

    /** The hub and exit choice of [resolve] for a snapshot already taken. */
    fun choose(s: Snapshot, wifiOnly: Boolean): Resolved? {
        // Example: wifiOnly=false with W and C gives (W, C, "wifi", "mobile"). W alone gives (W,
        // W); C alone gives (C, C, "mobile", "mobile"). wifiOnly=true without WiFi gives null even
        // if C exists. It reads only the snapshot.
        return when {
            wifiOnly && s.wifi != null -> Resolved(s.wifi, s.wifi, "wifi", "wifi")
            // Dual-path mode: hub on WiFi, exit on cellular.
            !wifiOnly && s.wifi != null && s.cellular != null ->
                Resolved(s.wifi, s.cellular, "wifi", "mobile")
            !wifiOnly && s.wifi != null -> Resolved(s.wifi, s.wifi, "wifi", "wifi")
            !wifiOnly && s.cellular != null -> Resolved(s.cellular, s.cellular, "mobile", "mobile")
            else -> null
        }
    }

    data class Resolved(
        val hub: Network?,
        val exit: Network?,
        val hubType: String,
        val exitType: String,
    )

    /**
     * hub and exit are volatile so another thread can swap networks while binds and dials run.
     */
    class Binder(
        private val cm: ConnectivityManager,
        @Volatile var hub: Network?,
        @Volatile var exit: Network?,
    ) : NetBinder {

        /**
         * A missing hub leaves the fd unbound without error, while bindExit throws through
         * bindHard when exit is null.
         */
        override fun bindHub(fd: Long) {
            val n = hub ?: return
            bindHard(n, fd, "hub")
        }

        override fun bindExit(fd: Long) {
            bindHard(exit, fd, "exit")
        }

        override fun lookupExit(host: String): String {
            val n = exit ?: throw IllegalStateException("no exit network")
            if (!networkUsable(n)) {
                throw IllegalStateException("exit network unusable")
            }
            // Resolve on the exit Network, not the process default / hub Network.
            val addrs = n.getAllByName(host)
            if (addrs.isNullOrEmpty()) {
                throw IllegalStateException("no addresses for $host")
            }
            // Prefer IPv4 addresses; fall back to all addresses when there are none.
            val hosts = addrs.mapNotNull { it.hostAddress }
            val v4 = hosts.filter { !it.contains(':') }
            val pick = if (v4.isNotEmpty()) v4 else hosts
            if (pick.isEmpty()) {
                throw IllegalStateException("no usable address for $host")
            }
            return pick.joinToString(",")
        }

        override fun dialExitTCP(host: String, port: Long): Long {
            val n = exit ?: throw IllegalStateException("no exit network")
            if (!networkUsable(n)) {
                throw IllegalStateException("exit network unusable")
            }
            // The exit network's socket factory makes the connect use that network whatever the
            // process is bound to. The connect timeout is 8 seconds, and port is narrowed with
            // toInt.
            val socket = n.socketFactory.createSocket()
            try {
                socket.tcpNoDelay = true
                socket.connect(InetSocketAddress(host, port.toInt()), 8_000)
                // dup so closing the Java socket does not invalidate the detached fd; the wrapper
                // from fromSocket holds a duplicate of its own and is closed here.
                val pfd = ParcelFileDescriptor.fromSocket(socket).use { it.dup() }
                // After detaching, the returned fd belongs to the caller, who must close it.
                val fd = pfd.detachFd()
                runCatching { socket.close() }
                Log.i(TAG, "dialExitTCP ok host=$host port=$port net=$n fd=$fd")
                return fd.toLong()
            } catch (e: Exception) {
                // Any failure closes the socket and is rethrown as IllegalStateException, with the
                // original cause kept.
                runCatching { socket.close() }
                Log.e(TAG, "dialExitTCP fail host=$host port=$port net=$n: ${e.message}")
                throw IllegalStateException("dialExitTCP: ${e.message}", e)
            }
        }

        /**
         * Only INTERNET is checked here, not the transport or validation.
         */
        private fun networkUsable(n: Network): Boolean {
            val caps = cm.getNetworkCapabilities(n) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

        /**
         * Best-effort bind: on a stale or failing handle it logs and drops the cached
         * handle instead of throwing.
         */
        private fun bindSoft(network: Network?, fd: Long, label: String) {
            val n = network ?: return
            if (!networkUsable(n)) {
                Log.w(TAG, "bind skip stale/unusable $label net=$n")
                if (hub == n) hub = null
                if (exit == n) exit = null
                return
            }
            val pfd = ParcelFileDescriptor.adoptFd(fd.toInt())
            try {
                n.bindSocket(pfd.fileDescriptor)
            } catch (e: Exception) {
                Log.w(TAG, "bindSocket soft-fail $label net=$n: ${e.message}")
                if (hub == n) hub = null
                if (exit == n) exit = null
            } finally {
                pfd.detachFd()
            }
        }

        /** Binds the fd to the network; throws when it is missing, unusable or binding fails. */
        private fun bindHard(network: Network?, fd: Long, label: String) {
            val n = network ?: throw IllegalStateException("no $label network")
            if (!networkUsable(n)) {
                throw IllegalStateException("$label network unusable")
            }
            // adoptFd wraps the caller's fd without copying it. detachFd in finally hands
            // ownership back, so the wrapper never closes the caller's socket, on success or
            // failure.
            val pfd = ParcelFileDescriptor.adoptFd(fd.toInt())
            try {
                n.bindSocket(pfd.fileDescriptor)
            } catch (e: Exception) {
                Log.e(TAG, "bindSocket HARD-fail $label net=$n: ${e.message}")
                throw IllegalStateException("bindSocket $label: ${e.message}", e)
            } finally {
                pfd.detachFd()
            }
        }
    }

    companion object {
        private const val TAG = "FlowCoinNet"
        /**
         * The delay before a lost WiFi handle is cleared when no usable cellular exists.
         */
        private const val WIFI_LOST_GRACE_MS = 500L
    }
}
