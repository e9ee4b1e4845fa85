/*
 * A JUnit rule that brings a stub server up before each test and stops it afterwards. A manifest
 * file is passed to the server, and tests may rewrite it at any time. The server's console is
 * captured in memory so one-time codes can be read back, which lets newAccount finish a
 * register-and-verify round trip with the app's own client.
 */
package com.dradavio.peer

import PeerStubServer
import com.dradavio.peer.api.CabinetAuthClient
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Starts the stub server of stubs/server on 127.0.0.1:18444 (hub on 18445), where surefire's
 * peer.server points the app, with a manifest file of its own and its console kept for the codes.
 */
class StubServerRule : ExternalResource() {
    /**
     * Holds everything the server prints. otpFor reads it under the stream's own lock, the same
     * lock that ByteArrayOutputStream's synchronized writes take.
     */
    private val console = ByteArrayOutputStream()
    /**
     * The temp file and directory are made when the rule object is built, so each test instance
     * gets fresh ones.
     */
    val manifestFile: Path = Files.createTempFile("manifest", ".json")
    val apkDir: Path = Files.createTempDirectory("apk")
    lateinit var server: PeerStubServer

    override fun before() {
        // The manifest is written before the server exists, so the server finds the default
        // content from its very first read.
        manifest(DEFAULT_MANIFEST)
        server = PeerStubServer(18444, 18445, manifestFile, PrintStream(console, true))
        server.setApkDir(apkDir)
        server.start()
    }

    override fun after() {
        server.stop()
    }

    fun manifest(json: String) {
        Files.writeString(manifestFile, json)
    }

    /** The last one-time code the server "mailed" to [email]. */
    fun otpFor(email: String): String =
        Regex("MAIL to ${Regex.escape(email)}: your code is (\\d{6})")
            .findAll(synchronized(console) { console.toString() }).last().groupValues[1]

    /** Registers and verifies an account through the app's own client; returns its token. */
    fun newAccount(email: String, password: String): String = runBlocking {
        val cabinet = CabinetAuthClient()
        cabinet.registerStart(email, password)
        // registerStart makes the server print the mail, so otpFor must run after it. last() picks
        // the newest code when the same address has registered more than once, and it throws if no
        // code was printed.
        cabinet.registerVerify(email, otpFor(email), PeerApp.instance.secureStore.deviceId).token
    }

    companion object {
        /**
         * The default is sequence 1, one hub on the stub's hub port, no minimum client, an empty
         * update record, no Wi-Fi restriction and a cap of 0. Tests build variants by string
         * replace on these exact fragments, so their spelling must not change.
         */
        const val DEFAULT_MANIFEST =
            """{"seq":1,"hubs":["tcp://127.0.0.1:18445"],"min_client":"",""" +
                """"apk":{"version":"","url":"","sha256":"","changelog":""},"wifi_only":false,"daily_mb_cap":0}"""
    }
}
