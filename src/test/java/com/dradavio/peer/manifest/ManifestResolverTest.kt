/*
 * Checks how ManifestResolver derives hub settings from a files directory, this client's code and
 * version, and a source that is either a URL or, as the second call shows, pasted JSON. The
 * directory carries state between calls: a successful parse is expected to be remembered there and
 * served back when the source cannot be reached.
 */
package com.dradavio.peer.manifest

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManifestResolverTest {
    /** Nothing listens there, so fetching fails as it does offline. */
    private val offline = "http://127.0.0.1:9/manifest.json"
    /**
     * One temp directory per test instance. The first test relies on it starting empty, so the
     * fixed fallback shows.
     */
    private val dir = Files.createTempDirectory("files").toFile()
    private val manifest =
        """{"seq":7,"hubs":["tcp://127.0.0.1:18445","tcp://127.0.0.1:18446"],"min_client":"",""" +
            """"apk":{"version":"1.12.0","url":"http://127.0.0.1:18444/apk/a.apk","sha256":"ab","changelog":"c"},"wifi_only":true,"daily_mb_cap":500}"""

    @Test fun bootstrapThenCacheThenFixedFallback() {
        // With an empty directory and an unreachable source, the expected result is the built-in
        // hub list, marked as not from a manifest, with an error set.
        val fallback = ManifestResolver.resolve(dir, 245, "1.11.35", offline)
        assertEquals(listOf("tcp://127.0.0.1:444") to false, fallback.hubUrls to fallback.fromManifest)
        assertNotNull(fallback.error)

        val pasted = ManifestResolver.resolve(dir, 245, "1.11.35", manifest)
        assertEquals(HubResolve(
            hubUrls = listOf("tcp://127.0.0.1:18445", "tcp://127.0.0.1:18446"), fromManifest = true, apkVersion = "1.12.0",
            apkUrl = "http://127.0.0.1:18444/apk/a.apk", apkSha256 = "ab", changelog = "c", wifiOnlyRemote = true, dailyMbCap = 500, seq = 7,
        ), pasted)

        // Same offline source as the first call, but now the result equals the pasted one, so what
        // the previous call stored wins over the fixed fallback.
        assertEquals(pasted, ManifestResolver.resolve(dir, 245, "1.11.35", offline))
    }

    @Test fun forceUpdateWhenThisClientIsBelowMinClient() {
        fun force(min: String) =
            ManifestResolver.resolve(dir, 245, "1.11.35", manifest.replace("\"min_client\":\"\"", "\"min_client\":\"$min\"")).forceUpdate
        // This client is code 245 and version 1.11.35. A higher dotted version (1.11.36, or 1.12,
        // where 12 beats 11 in the second part) or a bare number above 245 must force an update.
        assertTrue(force("1.11.36") && force("1.12") && force("246"))
        // Equal or lower values do not force, and an empty min_client never does. 1.11 is not
        // above 1.11.35, and 2 must be taken as a code below 245, since as a version it would be
        // higher.
        assertFalse(force("") || force("1.11.35") || force("1.9.99") || force("245") || force("1.11") || force("2"))
    }
}
