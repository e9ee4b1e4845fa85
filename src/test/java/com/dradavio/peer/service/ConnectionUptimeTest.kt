/*
 * Feeds State values through the engine's update functions, each of which takes a State and
 * returns a new one. It checks when the uptime anchor is kept, cleared or set again, and when a
 * run of hard breaks is flagged as a storm. ShadowSystemClock moves the elapsed clock that the
 * anchors come from. format turns an anchor and a now, both in milliseconds, into m:ss or h:mm:ss.
 */
package com.dradavio.peer.service

import com.dradavio.peer.ui.ConnectionUptime
import com.dradavio.peer.ui.TunnelUiState.State
import com.dradavio.peer.ui.TunnelUiState.Status
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** The uptime rules as the engine's callbacks apply them (OnlineUpdate, HardBreakUpdate, StatusKeepOnlineUpdate). */
@RunWith(RobolectricTestRunner::class)
class ConnectionUptimeTest {
    @Test fun softReconnectKeepsUptimeHardBreaksResetItAndStorm() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10)) // older breaks of other tests fall out of the window
        // Going online from Connecting stamps a nonzero anchor.
        val online = OnlineUpdate("s1")(State(status = Status.Connecting))
        assertTrue(online.status == Status.Online && online.uptimeAnchorElapsedMs > 0)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(62))

        // A keep-online status followed by a break with a null reason is soft: status and anchor
        // stay, and only the reconnect hint is raised.
        val soft = HardBreakUpdate(null)(StatusKeepOnlineUpdate(true, "ok", "127.0.0.1")(online))
        assertEquals(Triple(Status.Online, online.uptimeAnchorElapsedMs, true), Triple(soft.status, soft.uptimeAnchorElapsedMs, soft.reconnectHint))
        // The next online clears the hint and keeps the old anchor, so uptime counts on across the
        // soft reconnect.
        val back = OnlineUpdate("s2")(soft)
        assertEquals(online.uptimeAnchorElapsedMs to false, back.uptimeAnchorElapsedMs to back.reconnectHint)

        // A break with a reason is hard: status drops to Connecting, the anchor to 0, and the hint
        // turns on. One break alone is no storm.
        val hard = HardBreakUpdate("reset")(back)
        assertEquals(listOf(Status.Connecting, 0L, true, false), listOf(hard.status, hard.uptimeAnchorElapsedMs, hard.reconnectHint, hard.uptimeStorm))
        assertTrue(OnlineUpdate("s3")(hard).uptimeAnchorElapsedMs > online.uptimeAnchorElapsedMs)
        // Breaks are remembered between calls. This is the second hard break in a short time and
        // is not flagged; the next one, the third, is.
        assertFalse(HardBreakUpdate("reset")(hard).uptimeStorm)
        assertTrue(HardBreakUpdate("reset")(hard).uptimeStorm)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3))
        // Three more minutes push the earlier breaks out of the window, so another break is again
        // no storm.
        assertFalse(HardBreakUpdate("reset")(hard).uptimeStorm)
    }

    @Test fun formatShowsMinutesAndHours() {
        // Worked: 63 000 − 1 000 = 62 000 ms gives 1:02, 3 599 000 ms gives 59:59, and 3 723 000
        // ms is 1 h 2 min 3 s, so hours appear. Anchor 0 gives 0:00 even after 5 s, and 500 ms
        // rounds down to 0:00.
        assertEquals(
            listOf("0:00", "0:00", "1:02", "59:59", "1:02:03"),
            listOf(0L to 5_000L, 10_000L to 10_500L, 1_000L to 63_000L, 1_000L to 3_600_000L, 1_000L to 3_724_000L)
                .map { (anchor, now) -> ConnectionUptime.format(anchor, now) },
        )
    }
}
