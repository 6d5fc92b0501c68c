package com.business.goter.ui.screens

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.business.goter.data.ApiClient
import com.business.goter.stubs.StubServers
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.GoterTheme
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val compose = createComposeRule()
    private val vm = AppViewModel()
    private var loggedIn = false

    @Before fun show() {
        // A fresh server drops tokens and user changes made by earlier tests, so every test starts
        // logged out against the same seed data.
        StubServers.fresh(); ApiClient.token = null
        compose.setContent { GoterTheme(vm.primaryColor) { LoginScreen(vm) { loggedIn = true } } }
    }

    /**
     * Index 0 is the mobile field and index 1 the password or PIN field; a new editable field
     * placed before them would shift both.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    @Test fun logsInByPassword() {
        field(0).performTextInput("9876543210")
        field(1).performTextInput("secret1")
        compose.onNodeWithText("Login").performClick()
        // runOnIdle reads the flag after the UI settles; waitUntil fails the test after 10
        // seconds.
        compose.waitUntil(10_000) { compose.runOnIdle { loggedIn } }
        assertNotNull(ApiClient.token)
    }

    @Test fun pinLogsInOnItsFourthDigit() {
        field(0).performTextInput("9876543210")
        compose.onNodeWithText("Use PIN").performClick()
        // The letter is dropped, so three digits remain, shown as three bullets; Login is then
        // ignored until the fourth digit, which signs in by itself.
        field(1).performTextInput("12a3")
        field(1).assertTextEquals("•••")
        compose.onNodeWithText("Login").performClick()
        compose.waitForIdle()
        assertFalse(vm.loading || loggedIn)
        field(1).performTextInput("4")
        compose.waitUntil(10_000) { compose.runOnIdle { loggedIn } }
    }

    @Test fun aWrongPasswordShowsTheRefusalAndStays() {
        field(0).performTextInput("9876543210")
        field(1).performTextInput("nope")
        compose.onNodeWithText("Login").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Invalid mobile or password").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(loggedIn)
    }

    @Test fun mobileKeepsTenDigitsThenFocusMovesOnAndTheEyeShowsThePassword() {
        // Non-digits are stripped to ten digits, the counter reads 10/10, and focus jumps to the
        // password field.
        field(0).performTextInput("(555) 123-4567")
        field(0).assertTextEquals("5551234567")
        compose.onNodeWithText("10/10").assertExists()
        field(1).assertIsFocused()
        field(1).performTextInput("secret1")
        compose.onNodeWithText("secret1").assertDoesNotExist()
        // The eye toggle has no label, so it is taken as the first clickable node that is neither
        // a text field nor either button.
        compose.onAllNodes(hasClickAction() and !hasSetTextAction() and !hasText("Login") and !hasText("Use PIN"))[0].performClick()
        compose.onNodeWithText("secret1").assertExists()
    }
}
