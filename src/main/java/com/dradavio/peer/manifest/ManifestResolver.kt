/*
 * Produces a HubResolve through a fixed order of fallbacks and compares version strings for the
 * update checks. resolve tries a fresh manifest first, then the copy cached in filesDir, and last
 * a hub built from the server's host. parse maps the manifest JSON fields onto HubResolve, and
 * isOlder and compareNames decide forceUpdate. offersUpdate reads a HubResolve that resolve
 * already returned.
 */
package com.dradavio.peer.manifest

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONObject

/**
 * Finds the hubs: the manifest from the bootstrap (a manifest URL or the manifest JSON itself) or
 * from the server's default location, else the last good manifest cached in filesDir, else a fixed
 * hub on the server's host with [HubResolve.error] set. Blocking.
 */
object ManifestResolver {
    /** The server address, the same setting the API clients read. */
    val server: String get() = System.getProperty("peer.server", "http://203.0.113.10:444")
    private const val CACHE_FILE = "manifest_cache.json"

    fun resolve(filesDir: File, versionCode: Int, versionName: String, bootstrap: String): HubResolve {
        // Each install has one cache, which is overwritten by every manifest that parses.
        val cache = File(filesDir, CACHE_FILE)
        val fetched = runCatching {
            // A bootstrap starting with "{" is used as the manifest text itself; a blank one means
            // "$server/manifest.json", and any other value is fetched as a URL.
            val text = if (bootstrap.startsWith("{")) bootstrap else fetch(bootstrap.ifBlank { "$server/manifest.json" })
            // The cache is written only after parsing succeeds, so a broken response never
            // replaces a good cached manifest.
            parse(text, versionCode, versionName).also { cache.writeText(text) }
        }
        fetched.getOrNull()?.let { return it }
        // A missing or unparsable cache falls through to the fixed hub.
        runCatching { parse(cache.readText(), versionCode, versionName) }.getOrNull()?.let { return it }
        // An unparsable server address gives a null host, so hubUrls is empty and hubUrl is blank.
        val host = runCatching { URI(server).host }.getOrNull()
        return HubResolve(
            hubUrls = listOfNotNull(host?.let { "tcp://$it:444" }),
            error = fetched.exceptionOrNull()?.let { it.message ?: it.toString() } ?: "no manifest",
        )
    }

    /** True when this client is below [min]: a version code when all digits, else a dotted name. */
    fun isOlder(versionCode: Int, versionName: String, min: String): Boolean = when {
        // A manifest without min_client never forces an update.
        min.isBlank() -> false
        // For example, min "42" with versionCode 41 is older, and min "1.4" goes to the name
        // comparison instead.
        min.all { it.isDigit() } -> versionCode < min.toLong()
        else -> compareNames(versionName, min) < 0
    }

    /** True when the manifest offers an APK newer than [versionName]. */
    fun offersUpdate(hub: HubResolve, versionName: String): Boolean =
        hub.apkUrl.isNotBlank() && compareNames(hub.apkVersion, versionName) > 0

    /** Compares dotted version names by their numbers: "1.10" > "1.9". */
    fun compareNames(a: String, b: String): Int {
        // Each part keeps only its leading digits, and an empty part counts as 0: "2.0-rc1" gives
        // [2, 0] and "1..3" gives [1, 0, 3].
        val x = a.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        val y = b.split('.').map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        // The shorter list is padded with zeros, so "1.2" equals "1.2.0"; "1.10" against "1.9"
        // compares 10 with 9 and returns a positive number.
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    private fun fetch(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        try {
            // Any code other than 200 becomes an exception, which resolve catches and follows with
            // the cache.
            if (conn.responseCode != 200) throw IllegalStateException("manifest HTTP ${conn.responseCode}")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun parse(text: String, versionCode: Int, versionName: String): HubResolve {
        val j = JSONObject(text)
        // A missing "hubs" array gives an empty list; blank entries are also dropped below.
        val hubs = j.optJSONArray("hubs")
        val apk = j.optJSONObject("apk") ?: JSONObject()
        val minClient = j.optString("min_client")
        return HubResolve(
            hubUrls = (0 until (hubs?.length() ?: 0)).map { hubs!!.getString(it) }.filter { it.isNotBlank() },
            fromManifest = true,
            forceUpdate = isOlder(versionCode, versionName, minClient),
            minClient = minClient,
            apkVersion = apk.optString("version"),
            apkUrl = apk.optString("url"),
            apkSha256 = apk.optString("sha256"),
            changelog = apk.optString("changelog"),
            wifiOnlyRemote = j.optBoolean("wifi_only"),
            dailyMbCap = j.optLong("daily_mb_cap"),
            seq = j.optLong("seq"),
        )
    }
}
