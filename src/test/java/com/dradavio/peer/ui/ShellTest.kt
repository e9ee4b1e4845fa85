package com.dradavio.peer.ui

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.dradavio.peer.PeerApp
import com.dradavio.peer.R
import com.dradavio.peer.StubServerRule
import com.dradavio.peer.api.ApiClient
import com.dradavio.peer.api.CabinetAuthClient
import com.dradavio.peer.service.ShadowJvmNetwork
import com.dradavio.peer.service.ShadowSocketPfd
import com.dradavio.peer.service.TunnelForegroundService
import com.dradavio.peer.service.networks
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowConnectivityManager

/** Signed in before the start: the shell and its tabs (jobs 1, 7, 8, 9, 11). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class ShellTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    private lateinit var token: String
    @get:Rule(order = 1) val signedIn = BeforeStart {
        token = stub.newAccount("me@peer.test", "password1")
        PeerApp.instance.secureStore.token = token
    }
    @get:Rule(order = 2) val ui = createAndroidComposeRule<MainActivity>()

    private fun tab(label: String) = ui.onNode(isSelectable() and hasText(label))

    @Test fun startWithTokenOpensStats() {
        tab("Stats").assertIsSelected()
        ui.onNodeWithText("Status").assertExists()
    }

    @Test fun earningsMonthsErrorAndRetry() {
        tab("Earnings").performClick()
        ui.shows("Last month · ", substring = true)
        ui.shows("This month · ", substring = true)
        stub.server.stop()
        tab("Stats").performClick()
        tab("Earnings").performClick()
        ui.shows("Retry")
        stub.server.setShowInApk(false)
        stub.server.start()
        ui.onNodeWithText("Retry").performClick()
        ui.shows("Earnings are not shown in the app. Check your account online.")
    }

    @Test fun settingsControls() {
        val settings = PeerApp.instance.settings
        tab("Settings").performClick()
        ui.onAllNodes(isToggleable())[0].performClick()
        ui.until { !settings.sharingEnabled && !TunnelUiState.snapshot().sharingEnabled }
        val app = shadowOf(ui.activity.application)
        app.clearStartedServices()
        ui.onNodeWithText("Show recovery options").performScrollTo().performClick()
        ui.onNodeWithText("Apply bootstrap").performScrollTo().performClick()
        assertNull(app.peekNextStartedService())
        ui.onAllNodes(isToggleable())[1].performClick()
        ui.until { settings.wifiOnly && TunnelUiState.snapshot().wifiOnly }
        ui.onNodeWithText("Copy").performScrollTo().performClick()
        val clip = ui.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(PeerApp.instance.secureStore.deviceId, clip.getItemAt(0).text)
        ui.onNodeWithText("Version 1.11.35").performScrollTo().performTouchInput { longClick() }
        ui.shows("Diagnostics")
        assertTrue(TunnelForegroundService.diagnosticsOpen.value)
        ui.runOnUiThread { ui.activity.onBackPressedDispatcher.onBackPressed() }
        ui.shows("Log out")
        assertFalse(ui.activity.isFinishing || TunnelForegroundService.diagnosticsOpen.value)
        val before = ui.activity
        // Sent to the account before the screen leaves, so the recreated one doesn't read the old language back.
        var accountLangOnLeaving = ""
        before.lifecycle.addObserver(LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_PAUSE) accountLangOnLeaving = runBlocking { CabinetAuthClient().getUiLang(token) }
        })
        ui.onNodeWithText("العربية").performScrollTo().performClick()
        ui.until { ui.activity !== before }
        assertEquals("ar", accountLangOnLeaving)
        ui.waitForIdle()
        assertEquals("ar", settings.appLanguage)
        assertEquals(View.LAYOUT_DIRECTION_RTL, ui.activity.resources.configuration.layoutDirection)
        val logOut = ui.activity.getString(R.string.action_log_out)
        ui.onNodeWithText(logOut).performScrollTo().performClick()
        ui.onAllNodesWithText(logOut).onLast().performClick()
        ui.shows(ui.activity.getString(R.string.auth_create_account))
        assertEquals("", PeerApp.instance.secureStore.token)
    }

    @Test @Config(shadows = [ShadowJvmNetwork::class, ShadowSocketPfd::class])
    fun applyBootstrapStartsTheTunnelAgainOnItsManifest() {
        ShadowConnectivityManager.reset() // networks made again, so they get the test's Network shadow
        networks(wifi = true, cell = false)
        runBlocking { ApiClient().register(token, PeerApp.instance.secureStore.deviceId) }
        val app = shadowOf(ui.activity.application)
        val state = { TunnelUiState.snapshot() }
        ui.until { app.peekNextStartedService() != null }
        var service = Robolectric.buildService(TunnelForegroundService::class.java, app.nextStartedService).create().startCommand(0, 1)
        ui.until { state().status == TunnelUiState.Status.Online }
        val first = state().sessionId
        tab("Settings").performClick()
        ui.onNodeWithText("Show recovery options").performScrollTo().performClick()
        ui.type("Bootstrap", StubServerRule.DEFAULT_MANIFEST.replace("\"seq\":1", "\"seq\":7"))
        ui.onNodeWithText("Apply bootstrap").performScrollTo().performSemanticsAction(SemanticsActions.OnClick) // under the banner
        assertEquals(TunnelForegroundService::class.java.name, app.nextStoppedService.component?.className)
        service.destroy() // as Android does on stopService, before the start that follows
        service = Robolectric.buildService(TunnelForegroundService::class.java, app.nextStartedService).create().startCommand(0, 1)
        ui.until { state().manifestSeq == 7L && state().status == TunnelUiState.Status.Online && state().sessionId != first }
        service.destroy()
    }

    @Test fun permissionsTabFixAndBadge() {
        ui.onNodeWithContentDescription("FlowCoin").performClick()
        tab("Permissions").assertIsSelected().assert(hasText("2"))
        ui.onNodeWithText("Permissions needing attention: 2").assertExists()
        ui.onNodeWithText("Allow background use").performScrollTo().performClick()
        assertEquals(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            shadowOf(ui.activity).nextStartedActivity.action,
        )
        ui.onNodeWithText("Allow notifications").performScrollTo().performClick()
        val asked = shadowOf(ui.activity).lastRequestedPermission
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked.requestedPermissions)
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        @Suppress("DEPRECATION")
        ui.activity.onRequestPermissionsResult(
            asked.requestCode,
            asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED),
        )
        ui.shows("Permissions needing attention: 1")
        tab("Permissions").assert(hasText("1"))
    }

    @Test fun forcedUpdateDownloadsChecksAndInstalls() {
        val apk = "not really an apk".toByteArray()
        Files.write(stub.apkDir.resolve("peer.apk"), apk)
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        stub.manifest(forced(2, sha))
        tab("Settings").performClick()
        ui.onNodeWithText("Check for updates").performScrollTo().performClick()
        val app = shadowOf(ui.activity.application)
        ui.until { app.peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = app.nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertArrayEquals(apk, ui.activity.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
        assertTrue(File(ui.activity.filesDir, "updates/update.apk").exists())

        stub.manifest(forced(3, "00".repeat(32)))
        // The snackbar with the forced update's warning covers the button now.
        ui.onNodeWithText("Check for updates").performSemanticsAction(SemanticsActions.OnClick)
        ui.until { TunnelUiState.snapshot().manifestSeq == 3L }
        tab("Stats").performClick()
        ui.onNodeWithText("Update").performClick()
        ui.shows("SHA-256 mismatch")
        ui.onNodeWithText("Retry").assertExists()
    }

    private fun forced(seq: Int, sha: String) =
        """{"seq":$seq,"hubs":["tcp://127.0.0.1:18445"],"min_client":"9.0.0","apk":{"version":"9.0.0",""" +
            """"url":"http://127.0.0.1:18444/apk/peer.apk","sha256":"$sha","changelog":""},"wifi_only":false,"daily_mb_cap":0}"""
}
