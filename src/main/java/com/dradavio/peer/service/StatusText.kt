/*
 * Turns the UI state into the single line used by the notification.
 */
package com.dradavio.peer.service

import com.dradavio.peer.ui.TunnelUiState.State
import com.dradavio.peer.ui.TunnelUiState.Status
import com.dradavio.peer.ui.humanReason

/** Maps tunnel state to the status line shown to the user. */
internal fun State.statusText(): String {
    // Order matters: reason checks come first, so a known failure or probing reason wins over any
    // status, Paused included.
    return when {
        // Both the reported reason and its suppressed form give the same text.
        reason == "duplicate_ip" || reason == "suppressed_duplicate_ip" ->
            "No pay: another device uses this IP"
        reason == "asn_banned" -> "No pay: banned datacenter/VPN ASN"
        reason == "lte_exit_failed" -> "No pay: LTE exit not proven"
        reason == "probe_failed" -> "No pay: exit IP check failed"
        reason == "probing" -> "Checking exit IP\u2026"
        // A warning from the pausing update replaces the default text.
        status == Status.Paused -> warning ?: "Waiting for Wi\u2011Fi"
        // An ineligible Online state with no observed IP shows the checking text instead of a No
        // pay line.
        status == Status.Online && eligible == false && observedIp.isBlank() -> "Checking exit IP\u2026"
        status == Status.Online && eligible == false -> {
            val human = humanReason(reason)
            // For example, reason "x" with no human text gives "No pay: x", and a blank reason
            // gives "No pay: unknown".
            if (human.isNotBlank()) "No pay: $human" else "No pay: ${reason.ifBlank { "unknown" }}"
        }
        // Reached only when eligible is true or null.
        status == Status.Online -> "Sharing connection"
        status == Status.Connecting -> "Connecting\u2026"
        else -> "Offline"
    }
}
