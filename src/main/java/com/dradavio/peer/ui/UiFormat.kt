/*
 * Turns tunnel status, byte counts, reason codes and raw error text into short strings for the UI.
 * shouldShowReason and isNotEarning decide whether that text should appear at all. Every function
 * here is pure and stands alone.
 */
package com.dradavio.peer.ui

import java.util.Locale

/**
 * The when covers all four statuses without an else, so adding a Status value stops compilation
 * until it gets a label.
 */
fun connectionLabel(status: TunnelUiState.Status): String = when (status) {
    TunnelUiState.Status.Online -> "online"
    TunnelUiState.Status.Connecting -> "connecting"
    TunnelUiState.Status.Paused -> "paused"
    TunnelUiState.Status.Disconnected -> "offline"
}

/**
 * Divides by 1,048,576, so 1,572,864 bytes gives "1.50 MB"; Locale.US keeps a dot as the decimal
 * separator on every device locale.
 */
fun formatMb(bytes: Long): String = String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024.0))

/**
 * Matching ignores case; normal codes map to an empty string, and unknown codes are returned
 * unchanged with their original casing.
 */
fun humanReason(reason: String): String = when (reason.lowercase()) {
    "external" -> ""
    "probing" -> "Checking exit IP…"
    "ok", "eligible" -> ""
    "asn_banned" -> "This network is a banned datacenter/VPN ASN."
    "suppressed_duplicate_ip", "duplicate_ip" ->
        "Another device already uses this IP. Only one device per IP is paid."
    "probe_failed" -> "Exit IP check failed."
    "fallback" -> ""
    "lte_exit_failed" -> "Exit is still Wi‑Fi; LTE exit was not proven."
    "transport" -> ""
    else -> reason
}

/** Only show reasons that clearly signal a problem, not normal transport/fallback. */
fun shouldShowReason(reason: String): Boolean {
    // Trimming first makes " OK " count as noise, and blank input is never shown.
    val r = reason.trim().lowercase()
    if (r.isEmpty()) return false
    val noise = setOf("transport", "fallback", "external", "ok", "eligible", "none")
    return r !in noise
}

/** True when sharing is on but this exit should not be paid (eligible == false while online). */
fun isNotEarning(tunnel: TunnelUiState.State): Boolean =
    tunnel.eligible == false && tunnel.status == TunnelUiState.Status.Online

/**
 * Substrings are checked in order and the first match wins, so text containing both INVALID_TOKEN
 * and timeout gets the session message. Text that matches nothing comes back trimmed.
 */
fun humanizeError(raw: String): String {
    val s = raw.trim()
    if (s.isBlank()) return s
    return when {
        s.contains("INVALID_TOKEN", ignoreCase = true) ->
            "Invalid session — sign out and sign in again."
        s.contains("No token", ignoreCase = true) ->
            "Not signed in — open the app and sign in with email."
        s.contains("1006", ignoreCase = true) || s.contains("unexpected EOF", ignoreCase = true) ->
            "Hub connection lost — reconnecting automatically."
        s.contains("connection refused", ignoreCase = true) ->
            "Cannot reach hub — check Wi‑Fi and that sharing is running."
        s.contains("timeout", ignoreCase = true) ->
            "Hub timed out — network may be slow. Long-press FlowCoin for Diagnostics."
        else -> s
    }
}
