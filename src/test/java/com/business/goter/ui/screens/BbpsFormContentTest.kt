/*
 * Drives BbpsFormContent on its own, with hand-built state holders for the stub's water category
 * and its first biller. It checks that a bill-fetch reply for a consumer number that has since
 * changed is thrown away. The test keeps the holders it later reads (number, billRows, fetched,
 * fetching and amount); every other argument is a fresh holder nobody looks at.
 */
package com.business.goter.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.business.goter.data.ApiClient
import com.business.goter.stubs.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BbpsFormContentTest {
    @get:Rule val compose = createComposeRule()

    @Test fun fetchReplyForEditedNumber_isDropped() {
        val server = StubServers.fresh()
        val data = runBlocking { ApiClient.service.bbpsBillers() }
        // first throws if the stub's data has no water category, failing the test early.
        val water = data.categories.first { it.key == "water" }
        val number = mutableStateOf("7777")
        val billRows = mutableStateOf<List<List<String>>>(emptyList())
        val fetched = mutableStateOf(false)
        val fetching = mutableStateOf(false)
        val amount = mutableStateOf("")
        compose.setContent {
            BbpsFormContent(mutableStateOf(water), mutableStateOf(data), mutableStateOf(water.billers[0]),
                mutableStateOf(""), mutableStateOf(""), number, mutableStateOf(""), mutableStateOf(""),
                mutableStateOf(false), billRows, mutableStateOf(""), mutableStateOf(false), fetched, fetching,
                mutableStateOf(null), mutableStateOf(null), amount, mutableStateOf(""), mutableStateOf(null),
                Color.Black, Color.Gray, Color.Blue, "RR Number", "", isHpGas = false, hasExtra = false,
                useFetch = true, inputsReady = true, showAmount = true, scope = rememberCoroutineScope())
        }
        synchronized(server) {   // the server answers only after the number has been edited
            compose.onNodeWithText("FETCH BILL DETAILS").performClick()
            // performTextInput appends, so the number becomes "77778" while the fetch for "7777"
            // is still pending.
            compose.onNodeWithText("7777").performTextInput("8")
        }
        // fetching going false marks the reply as handled; the three asserts then show it changed
        // nothing.
        compose.waitUntil(10_000) { !fetching.value }
        assertFalse(fetched.value)
        assertEquals(emptyList<List<String>>(), billRows.value)
        assertEquals("", amount.value)
    }
}
