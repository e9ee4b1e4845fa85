package com.dradavio.peer.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Live connection / health snapshot. Held as a process-wide singleton
 * Flow so background code can push updates with one call
 * ([DiagnosticsUiState.update]) -- the UI just collects [state].
 */
object DiagnosticsUiState {
    /**
     * atEpochMs defaults to the wall-clock time when the sample object is constructed, not when it
     * reaches the history.
     */
    data class PingSample(val ms: Long, val ok: Boolean, val atEpochMs: Long = System.currentTimeMillis())

    data class State(
        val hubHttpPingMs: Long? = null,
        val exitHttpPingMs: Long? = null,
        val hubPingHistory: List<PingSample> = emptyList(),
        val hubPingFailStreak: Int = 0,
        val wssPingMs: Long? = null,
        val wssConnected: Boolean = false,
        val sessionId: String = "",
        val sessionUptimeMs: Long = 0L,
        val activeStreams: Int = 0,
        val reconnectCount: Long = 0L,
        val lastDisconnect: String = "",
        val hubType: String = "",
        val exitType: String = "",
        val onWifi: Boolean = false,
        val onCellular: Boolean = false,
        val logTail: String = "",
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Atomically merge a new state. Callers pass a delta lambda. */
    fun update(block: (State) -> State) {
        // update retries the block if another writer changed the state in between, so the block
        // may run more than once and must not have side effects.
        _state.update(block)
    }
}
