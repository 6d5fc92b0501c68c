/*
 * Runs the whole BbpsScreen under GoterTheme, logged in to fresh stubs, and plays a user's path
 * through it. The path is: choose a category and operator, fill in or fetch the bill, pay, and
 * land back on the category grid through onDone. The cases cover a typed amount with operator
 * search, an operator outage, one and several fetched bills, a fetched bill dropped on edit, a
 * second fetch input, a not-found reply, and the LPG state, district and dealer chain with its
 * refund dialog. Every helper waits before acting because lists and bills arrive asynchronously.
 */
package com.business.goter.ui.screens

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.business.goter.data.ApiClient
import com.business.goter.data.LoginReq
import com.business.goter.stubs.StubServers
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.GoterTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BbpsScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Set only by the screen's onDone; assertBackOnGrid needs it to be true.
     */
    private var done = false
    /**
     * The exact label, star and two spaces included, since lookups match the whole text.
     */
    private val pay = "★  Proceed to Pay"

    @Before fun setUp() {
        StubServers.fresh()
        ApiClient.token = runBlocking { ApiClient.service.login(LoginReq("9876543210", "secret1", null)).token }
        val vm = AppViewModel()
        compose.setContent { GoterTheme(vm.primaryColor) { BbpsScreen(vm, onBack = {}, onDone = { done = true }) } }
    }

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
    private fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onNodeWithText(text, substring).performScrollTo().performClick()
    }
    /**
     * Picks text fields by on-screen order. Which index is which depends on the operator's form;
     * in these tests 0 is the number, 1 the second input and 2 the amount.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    private fun type(i: Int, s: String) = field(i).performScrollTo().performTextInput(s)

    /** Opens the operator dialog of a category, retrying until the biller list has loaded. */
    private fun openOperators(category: String, operator: String) = compose.waitUntil(10_000) {
        compose.onNodeWithText(category).performClick()
        compose.onNodeWithText("Select operator").performClick()
        compose.onAllNodesWithText(operator).fetchSemanticsNodes().isNotEmpty().also {
            if (!it) { compose.onNodeWithText("Cancel").performClick(); compose.onNodeWithContentDescription("Back").performClick() }
        }
    }
    private fun pick(category: String, operator: String) { openOperators(category, operator); click(operator) }

    /**
     * Seeing the Google Play tile with no operator picker is taken as being on the category grid,
     * and done proves the screen called onDone.
     */
    private fun assertBackOnGrid() {
        compose.onNodeWithText("Google Play").assertExists()
        compose.onNodeWithText("Select operator").assertDoesNotExist()
        assertTrue(done)
    }

    private fun fetch(number: String) { type(0, number); click("🔍  Fetch Bill") }

    @Test fun typedAmount_searchPickTypeAndPay() {
        openOperators("Electricity", "Tata Power Delhi")
        // Typing lowercase "tata" still finds "Tata Power Delhi" and hides the Bangalore operator.
        compose.onNode(hasSetTextAction() and hasText("Search operator…")).performTextInput("tata")
        compose.onNodeWithText("Tata Power Delhi").assertExists()
        compose.onNodeWithText("Bangalore Electricity Supply").assertDoesNotExist()
        click("Tata Power Delhi")
        type(0, "60012345")
        compose.onNodeWithText(pay).assertIsNotEnabled()   // no amount yet
        type(2, "250")
        compose.onAllNodesWithText("₹250.00").assertCountEquals(2)   // bill amount and "You Pay"
        click(pay)
        assertBackOnGrid()
    }

    @Test fun outage_showsOperatorReason() {
        pick("Landline", "BSNL Landline")
        waitFor("BSNL Landline is under maintenance till 6 PM")
    }

    @Test fun fetchOneBill_locksAmountAndPays() {
        pick("Electricity", "Bangalore Electricity Supply")
        compose.onNodeWithText(pay).assertIsNotEnabled()
        fetch("1234567890")
        waitFor("1450.00")
        // The fetched amount sits in a field whose IsEditable is false, which is how the test sees
        // that the amount is locked.
        compose.onNode(hasText("1450.00") and SemanticsMatcher.expectValue(SemanticsProperties.IsEditable, false)).assertExists()
        compose.onAllNodesWithText("₹1450.00").assertCountEquals(2)
        click(pay)
        assertBackOnGrid()
    }

    @Test fun fetchedBill_droppedWhenNumberEdited() {
        pick("Electricity", "Bangalore Electricity Supply")
        fetch("1234567890")
        waitFor("1450.00")
        compose.onNodeWithText(pay).assertIsEnabled()
        // Appending "1" to the number must drop the fetched amount and disable pay again.
        type(0, "1")
        compose.onNodeWithText("1450.00").assertDoesNotExist()
        compose.onNodeWithText(pay).assertIsNotEnabled()
    }

    @Test fun fetchSeveralBills_choiceSetsAmount() {
        pick("Electricity", "Bangalore Electricity Supply")
        fetch("5555555555")
        waitFor("₹520.00")
        compose.onNodeWithText("₹610.50").assertExists()
        val radios = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))
        radios.assertCountEquals(2)
        compose.onNodeWithText(pay).assertIsNotEnabled()   // no bill chosen yet
        // Choosing the second bill, ₹610.50, selects it and enables pay.
        radios[1].performScrollTo().performClick().assertIsSelected()
        compose.onNodeWithText(pay).assertIsEnabled()
        compose.onAllNodesWithText("₹610.50").assertCountEquals(3)  // the row, bill amount and "You Pay"
    }

    @Test fun fetch_sendsSecondInput() {
        pick("Pay Loan", "HDFC Bank Loan")
        type(1, "9811122233")   // the registered mobile that the bill is found by
        fetch("LN4001")
        waitFor("8750.50")
    }

    @Test fun fetchNoBill_showsNotFoundDialog() {
        pick("Electricity", "Bangalore Electricity Supply")
        // This number gets the stub's no-bill reply, which the screen shows in a dialog titled
        // "Bill Fetch".
        fetch("0000000000")
        waitFor("Bill details not found.")
        compose.onNodeWithText("Bill Fetch").assertExists()
        compose.onNodeWithText(pay).assertIsNotEnabled()
    }

    private fun pickLpgDealer() {
        pick("LPG", "HP Gas")
        // Each list loads after the choice before it, which is why click waits for every entry.
        click("Select state"); click("Karnataka")
        click("Select district"); click("St. Philomena's Nagar")   // sent as St_Philomenas_Nagar
        click("Select dealer"); click("Philomena Gas Agency", substring = true)
        compose.onNodeWithText("Select dealer").assertDoesNotExist()
    }

    @Test fun lpg_dealerChainRefundPolicyAndPay() {
        pickLpgDealer()
        // Picking the dealer fills the second field with HP0003 without any typing.
        field(1).assert(hasText("HP0003"))
        type(0, "7001234")
        type(2, "1450")
        // The pay label carries the typed amount, 1450, without decimals.
        click("★  Pay  ₹1450")
        waitFor("A total of ₹1250.0 will be refunded within 26 hours of refund.")
        compose.onNodeWithText("LPG Refund Policy").assertExists()
        compose.onNodeWithText("Say Thank You").performClick()   // the dialog does not scroll
        assertBackOnGrid()
    }

    @Test fun lpg_newStateResetsDistrictAndDealer() {
        pickLpgDealer()
        // Tapping the chosen state reopens its list, and choosing a new state must bring back both
        // the district and dealer placeholders.
        click("Karnataka")
        click("Tamil Nadu")
        compose.onNodeWithText("Select district").assertExists()
        compose.onNodeWithText("Select dealer").assertExists()
        compose.onNodeWithText("Tamil Nadu").assertExists()
    }
}
