/*
 * Holds one manifest read, or a fallback whose error says why no manifest was used.
 */
package com.dradavio.peer.manifest

/** Result of hub resolution: the hub URLs and what the manifest says about the client. */
data class HubResolve(
    val hubUrls: List<String> = emptyList(),
    val error: String? = null,
    val fromManifest: Boolean = false,
    val forceUpdate: Boolean = false,
    val minClient: String = "",
    val apkVersion: String = "",
    val apkUrl: String = "",
    val apkSha256: String = "",
    val changelog: String = "",
    val wifiOnlyRemote: Boolean = false,
    val dailyMbCap: Long = 0,
    val seq: Long = 0,
) {
    /**
     * The first hub is the one used, and it is empty when the list is empty.
     */
    val hubUrl: String get() = hubUrls.firstOrNull().orEmpty()
    val hubCount: Int get() = hubUrls.size
}
