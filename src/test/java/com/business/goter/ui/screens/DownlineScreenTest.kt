package com.business.goter.ui.screens

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.business.goter.data.ApiClient
import com.business.goter.data.LoginReq
import com.business.goter.stubs.StubServers
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.GoterTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DownlineScreenTest {
    @get:Rule val compose = createComposeRule()

    @Before fun openScreenAsRavi() {
        StubServers.fresh()
        ApiClient.token = runBlocking { ApiClient.service.login(LoginReq("9876543210", "secret1", null)).token }
        val vm = AppViewModel()
        compose.setContent { GoterTheme(vm.primaryColor) { DownlineScreen(vm, onBack = {}) } }
        waitFor(hasText("Asha Retail"))
    }

    private fun waitFor(m: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    /** A member's card: the clickable node merging the name with the other texts. */
    private fun card(name: String, vararg texts: String) =
        texts.fold(hasText(name) and hasClickAction()) { m, t -> m and hasText(t) }

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    private fun shown(vararg names: String) = listOf("Asha Retail", "Bharat Store", "Chetan Mobile").forEach {
        if (it in names) compose.onNode(card(it)).assertExists() else compose.onNode(card(it)).assertDoesNotExist()
    }

    private fun act(member: String, action: String) {
        compose.onNode(card(member)).performClick()
        waitFor(hasText(action))
        compose.onNodeWithText(action).performClick()
    }

    private fun balanceDialog(action: String, amount: String, note: String, confirm: String) {
        act("Asha Retail", action)
        field("Amount ₹").performTextInput(amount)
        field("Note (for audit log)").performTextInput(note)
        compose.onNodeWithText(confirm).performClick()
    }

    private fun ok(message: String) {
        waitFor(hasText(message))
        compose.onNodeWithText("OK").performClick()
    }

    private fun serverBalance(name: String) = runBlocking { ApiClient.service.downline() }.members.first { it.name == name }.balance

    /** Local search by name or mobile and the status chips both narrow the list; stats count the whole team. */
    // Tall enough for all three cards; the size qualifier is kept off the dialog tests, where it
    // freezes text fields inside dialogs (robolectric/robolectric#8460).
    @Config(qualifiers = "h900dp")
    @Test fun listsTeamWithStatsAndNarrowsBySearchAndChips() {
        shown("Asha Retail", "Bharat Store", "Chetan Mobile")
        listOf("3", "2", "₹1,500.00").forEach { compose.onNodeWithText(it).assertExists() }
        val search = compose.onNode(hasSetTextAction())
        search.performTextInput("bharat")
        shown("Bharat Store")
        search.performTextReplacement("9000000003")
        shown("Chetan Mobile")
        search.performTextClearance()
        compose.onNode(hasText("Inactive") and hasClickAction()).performClick()
        shown("Chetan Mobile")
        compose.onNode(hasText("Active") and hasClickAction()).performClick()
        shown("Asha Retail", "Bharat Store")
    }

    /** Release needs amount >= 1 and a note of 4+ chars; success moves the money on the server and on the card. */
    @Test fun releasesBalanceOnlyWithValidInput() {
        act("Asha Retail", "Release Balance to Asha Retail")
        val confirm = compose.onNodeWithText("Add Balance")
        confirm.assertIsNotEnabled()
        field("Amount ₹").performTextInput("50")
        field("Note (for audit log)").performTextInput("abc")
        confirm.assertIsNotEnabled()
        field("Note (for audit log)").performTextReplacement("topup")
        field("Amount ₹").performTextReplacement("0")
        confirm.assertIsNotEnabled()
        field("Amount ₹").performTextReplacement("50")
        confirm.assertIsEnabled().performClick()
        ok("Balance added successfully")
        compose.onNode(card("Asha Retail", "₹350.00")).assertExists()
        assertEquals(350.0, serverBalance("Asha Retail"), 0.001)
    }

    /** A release the server refuses shows its message and keeps the dialog open. */
    @Test fun releaseBeyondOwnBalanceShowsServerMessage() {
        balanceDialog("Release Balance to Asha Retail", "5000", "topup", "Add Balance")
        waitFor(hasText("Insufficient balance: you have ₹1000.00"))
        compose.onNodeWithText("Release Balance").assertExists()
        compose.onNode(card("Asha Retail", "₹300.00")).assertExists()
    }

    /** Revoking more than the member holds leaves the card at zero, not negative. */
    @Test fun revokeFloorsAtZero() {
        balanceDialog("Revoke Balance from Asha Retail", "500", "refund", "Revoke")
        ok("Balance revoked successfully")
        compose.onNode(card("Asha Retail", "₹0.00")).assertExists()
        assertEquals(0.0, serverBalance("Asha Retail"), 0.001)
    }

    /** Deactivate and activate flip the badge and the Active count. */
    @Test fun deactivatesThenActivatesMember() {
        act("Asha Retail", "Deactivate Asha Retail")
        compose.onNodeWithText("Deactivate").performClick()
        ok("Member deactivated")
        compose.onNode(card("Asha Retail", "INACTIVE")).assertExists()
        compose.onNodeWithText("1").assertExists()
        compose.onNodeWithText("2").assertDoesNotExist()

        act("Asha Retail", "Activate Asha Retail")
        compose.onNodeWithText("Activate").performClick()
        ok("Member activated")
        compose.onNode(card("Asha Retail", "ACTIVE")).assertExists()
        compose.onNodeWithText("2").assertExists()
    }

    /** A refused add keeps the dialog open with an error; a valid add reloads the list with the new member. */
    @Test fun addsMemberAndRefusesTakenMobile() {
        compose.onNode(hasContentDescription("Add")).performClick()
        field("Full name").performTextInput("Dev Traders")
        field("Email").performTextInput("dev@example.com")
        field("Mobile (login phone)").performTextInput("9000000001")
        field("Password").performTextInput("secret9")
        val add = compose.onNode(hasText("Add") and hasClickAction())
        add.performClick()
        // The call bypasses vm.api, so the error is Retrofit's "HTTP 409 …", not the server's message.
        waitFor(hasText("409", substring = true))
        add.assertIsEnabled()
        assertEquals(3, runBlocking { ApiClient.service.downline() }.members.size)

        field("Mobile (login phone)").performTextReplacement("9000000009")
        add.performClick()
        ok("Member added successfully")
        compose.onNode(hasSetTextAction()).performTextInput("Dev")
        waitFor(card("Dev Traders", "+91 9000000009"))
    }
}
