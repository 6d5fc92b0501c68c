/*
 * Renders the mobile-number input and moves focus to the field that carries secretFocus once a
 * full number is entered. Each edit is cleaned in onMobileChanged, and the Next key jumps to
 * secretFocus directly.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

import com.business.goter.ui.AppViewModel

internal class MobileFieldContent(
    private val scope: ColumnScope,
    private val vm: AppViewModel,
    private val mobileFocus: FocusRequester,
    private val mobile: MutableState<String>,
    private val secretFocus: FocusRequester
) {
    @Composable
    fun Content() {
        BasicField(
            value = readMobile(mobile),
            onValueChange = remember(scope) { { onMobileChanged(scope, mobile, secretFocus, it) } },
            placeholder = "10-digit mobile",
            keyboardType = KeyboardType.Phone,
            enabled = !vm.loading,
            imeAction = ImeAction.Next,
            onNext = remember { { secretFocus.requestFocus() } },
            modifier = Modifier.focusRequester(mobileFocus)
        )
    }

    private fun onMobileChanged(
        scope: ColumnScope,
        state: MutableState<String>,
        requester: FocusRequester,
        input: String
    ) {
        // Keeps at most ten digits, so "(555) 123-4567" becomes "5551234567".
        val digits = input.filter(Char::isDigit).take(10)
        // This check runs against the old value before the write, so focus jumps only on the edit
        // that completes ten digits, not on later edits of a full number.
        val shouldFocus = digits.length == 10 && readMobile(state).length < 10
        writeMobile(state, digits)
        if (shouldFocus) {
            // runCatching swallows any exception from requestFocus, such as when no focus target
            // carries the requester yet, so typing goes on.
            runCatching { requester.requestFocus() }
        }
    }
}
