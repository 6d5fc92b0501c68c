/*
 * Composes UpdateGate and AppNav against stub servers that StubServers.fresh() resets at the start
 * of each test. Two tests set the stub's minimum version relative to BuildConfig.VERSION_CODE and
 * check whether the update notice or the child content is shown. The third test logs in through
 * the real login form and walks from Home into two screens and back. Every wait polls the
 * semantics tree for up to 10 seconds, since answers arrive asynchronously from the stubs.
 */
package com.business.goter

import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.business.goter.stubs.StubServers
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.GoterTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Behind the licence lock: the update gate and the navigation, as MainActivity composes them. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule val compose = createComposeRule()
    private val vm = AppViewModel()

    /**
     * Polls until some node shows exactly this text, failing the test after 10 000 ms.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun updateGateShowsTheNoticeWhenANewerVersionIsRequired() {
        // One above this build's version code, so the gate must ask for an update.
        StubServers.fresh().minVersionCode = BuildConfig.VERSION_CODE + 1
        compose.setContent { UpdateGate(vm) { Text("the app") } }
        waitFor("Update required")
        compose.onNodeWithText("the app").assertDoesNotExist()
    }

    @Test fun updateGateShowsTheAppWhenThisVersionIsEnough() {
        StubServers.fresh()
        compose.setContent { UpdateGate(vm) { Text("the app") } }
        // Waiting on vm.branding rather than on a text means the assertions run only after the
        // stub's answer has been applied.
        compose.waitUntil(10_000) { vm.branding != null }
        compose.onNodeWithText("the app").assertExists()
        compose.onNodeWithText("Update required").assertDoesNotExist()
    }

    @Test fun appNavLeadsFromLoginToHomeToEachScreenAndBack() {
        StubServers.fresh()
        compose.setContent { GoterTheme(vm.primaryColor) { UpdateGate(vm) { AppNav(vm) } } }
        // Password mode is the default, so the first two text fields are the mobile and the
        // password; 9876543210 has the ten characters submit needs.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("9876543210")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("secret1")
        compose.onNodeWithText("Login").performClick()
        waitFor("Manage Team")
        compose.onNodeWithText("Bill Payment").performClick()
        waitFor("Electricity")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Electricity").assertDoesNotExist()
        compose.onNodeWithText("Manage Team").performClick()
        waitFor("Asha Retail")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Asha Retail").assertDoesNotExist()
        compose.onNodeWithText("Bill Payment").assertExists()
    }
}
