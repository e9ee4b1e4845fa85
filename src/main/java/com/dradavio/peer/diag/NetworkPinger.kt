/*
 * Times a single HTTP request from just before the URL is parsed until the response code arrives,
 * and returns the elapsed time with a success flag.
 */
package com.dradavio.peer.diag

import android.net.Network
import java.net.HttpURLConnection
import java.net.URL

/** HTTP round-trip time to a URL, over the given network when there is one. Blocking. */
object NetworkPinger {
    data class Result(val ms: Long, val ok: Boolean)

    fun ping(url: String, network: Network?): Result {
        /**
         * The clock starts before parsing, so a failure still reports how long the attempt took.
         */
        val start = System.nanoTime()
        return try {
            val u = URL(url)
            // Falls back to the process default where the network can't open connections.
            val conn = (network?.let { runCatching { it.openConnection(u) }.getOrNull() } ?: u.openConnection())
                as HttpURLConnection
            conn.connectTimeout = 5_000
            conn.readTimeout = 5_000
            conn.useCaches = false
            try {
                val code = conn.responseCode
                // Any 2xx or 3xx code counts as reachable; for example, 204 gives ok = true and
                // 404 gives ok = false.
                Result((System.nanoTime() - start) / 1_000_000L, code in 200..399)
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            // A bad URL, a timeout or a refused connection all become ok = false, never an
            // exception.
            Result((System.nanoTime() - start) / 1_000_000L, false)
        }
    }
}
