package com.dradavio.peer.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dradavio.peer.PeerApp
import com.dradavio.peer.StubServerRule
import com.dradavio.peer.api.CabinetAuthClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Signed out: the sign-in screen, creating an account and signing in (jobs 1, 2, 3, 14). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp")
class SignInTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val clean = BeforeStart()
    @get:Rule(order = 2) val ui = createAndroidComposeRule<MainActivity>()

    @Test fun startWithoutTokenShowsSignIn() {
        ui.onNodeWithText("Sign in").assertExists()
        ui.onNodeWithText("Create account").assertExists()
        ui.onNodeWithText("Stats").assertDoesNotExist()
    }

    @Test fun createAccount() {
        val email = "new@peer.test"
        ui.type("Email", email)
        ui.type("Password", "short")
        ui.onNodeWithText("Create account").performClick()
        ui.onNodeWithText("Email and password (min 8) required").assertExists()
        ui.type("Password", "password1")
        ui.onNodeWithText("Create account").performClick()
        ui.shows("Verify")
        ui.type("Code", "0000")
        ui.onNodeWithText("Verify").performClick()
        ui.shows("Invalid or expired code")
        ui.onNodeWithText("Back").performClick()
        ui.onNodeWithText("Create account").performClick()
        ui.shows("Resend code")
        val first = stub.otpFor(email)
        ui.onNodeWithText("Resend code").performClick()
        ui.until { stub.otpFor(email) != first }
        ui.type("Code", stub.otpFor(email))
        ui.onNodeWithText("Verify").performClick()
        ui.shows("Stats")
        assertTrue(PeerApp.instance.secureStore.token.isNotBlank())
        assertTrue(PeerApp.instance.settings.sharingEnabled && TunnelUiState.snapshot().sharingEnabled)
    }

    @Test fun signInAppliesAccountLanguage() {
        val token = stub.newAccount("fr@peer.test", "password1")
        runBlocking { CabinetAuthClient().putUiLang(token, "fr") }
        ui.onNodeWithText("Sign in").performClick()
        ui.onNodeWithText("Email and password required").assertExists()
        ui.type("Email", "fr@peer.test")
        ui.type("Password", "wrong-password")
        ui.onNodeWithText("Sign in").performClick()
        ui.shows("Invalid email or password")
        ui.type("Password", "password1")
        val before = ui.activity
        ui.onNodeWithText("Sign in").performClick()
        ui.until { ui.activity !== before }
        ui.shows("Statistiques")
        assertEquals("fr", PeerApp.instance.settings.appLanguage)
        assertEquals("fr", ui.activity.resources.configuration.locales[0].language)
        assertTrue(PeerApp.instance.secureStore.token.isNotBlank())
    }
}

/** Runs before the activity starts; TunnelUiState lives as long as the test JVM, so it starts clean. */
class BeforeStart(private val block: () -> Unit = {}) : ExternalResource() {
    override fun before() {
        TunnelUiState.update { TunnelUiState.State() }
        block()
    }
}

/** Types into the field labelled [label] once it takes input (not while busy). */
internal fun AndroidComposeTestRule<*, *>.type(label: String, text: String) {
    val field = hasSetTextAction() and hasText(label)
    until { onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
    onNode(field).apply { performTextClearance(); performTextInput(text) }
}

/** Waits for [cond], letting the main looper run the posted work between checks. */
internal fun AndroidComposeTestRule<*, *>.until(cond: () -> Boolean) = waitUntil(10_000) { waitForIdle(); cond() }

internal fun AndroidComposeTestRule<*, *>.shows(text: String, substring: Boolean = false) =
    until { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
