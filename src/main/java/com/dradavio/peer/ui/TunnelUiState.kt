/*
 * Keeps one process-wide tunnel UI state as an immutable value inside a StateFlow. Writers replace
 * it through update, which applies a transform to the current value. Readers either collect state
 * to follow changes or call snapshot for a one-off read.
 */
package com.dradavio.peer.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object TunnelUiState {
    enum class Status { Disconnected, Connecting, Online, Paused }

    /**
     * Defaults describe a fresh, disconnected tunnel. eligible and sessionId start as null until
     * something sets them, and changes are made with copy().
     */
    data class State(
        val status: Status = Status.Disconnected,
        val deviceId: String = "",
        val sessionId: String? = null,
        val eligible: Boolean? = null,
        val reason: String = "",
        val observedIp: String = "",
        val hubType: String = "",
        val exitType: String = "",
        val todayDown: Long = 0,
        val todayUserDown: Long = 0,
        val wifiOnly: Boolean = false,
        val userPaused: Boolean = false,
        val sharingEnabled: Boolean = true,
        val systemPowerSave: Boolean = false,
        val powerSaveActive: Boolean = false,
        val onWifi: Boolean = true,
        val networkAvailable: Boolean = true,
        val policyPaused: Boolean = false,
        val warning: String? = null,
        val error: String? = null,
        val reconnectHint: Boolean = false,
        /** Elapsed-time anchor used to measure uptime. */
        val uptimeAnchorElapsedMs: Long = 0,
        val uptimeStorm: Boolean = false,
        val updateAvailable: Boolean = false,
        val forceUpdate: Boolean = false,
        val minClient: String = "",
        val updateVersion: String = "",
        val updateUrl: String = "",
        val updateSha256: String = "",
        val updateChangelog: String = "",
        val updateBusy: Boolean = false,
        val updateProgress: String = "",
        val updateError: String? = null,
        val wifiOnlyRemote: Boolean = false,
        val dailyMbCap: Long = 0,
        val manifestSeq: Long = 0,
        val hubFromManifest: Boolean = false,
    )

    /**
     * This is the only mutable holder; outside code sees it only through the read-only state
     * below.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Returns the current value without suspending, and the value can already be replaced by the
     * time the caller uses it.
     */
    fun snapshot(): State = _state.value

    /**
     * Under contention block may run more than once, because update retries until compareAndSet
     * succeeds, so block should be free of side effects and return a new copy.
     */
    fun update(block: (State) -> State) {
        _state.update(block)
    }
}
