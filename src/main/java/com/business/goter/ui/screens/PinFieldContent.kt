/*
 * Renders the four-digit PIN input of the login form, bound to state holders the caller owns. Each
 * edit is reduced to digits and stored through writePin. Reaching four digits calls submit at
 * once, and Done submits whatever has been entered. The field uses the same show flag as the
 * password field, attaches secretFocus, and is disabled while vm.loading is set.
 */
package com.business.goter.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

import com.business.goter.ui.AppViewModel

internal class PinFieldContent(
    private val vm: AppViewModel,
    private val onLoggedIn: () -> Unit,
    private val secretFocus: FocusRequester,
    private val pin: MutableState<String>,
    private val usePin: MutableState<Boolean>,
    private val mobile: MutableState<String>,
    private val password: MutableState<String>,
    private val show: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        BasicField(
            value = readPin(pin),
            onValueChange = remember(vm, onLoggedIn) {
                {
                    // Non-digits are dropped and the result is capped at four characters, so
                    // pasting "12a345" leaves "1234".
                    val digits = it.filter(Char::isDigit).take(4)
                    writePin(pin, digits)
                    // Auto-submit runs after the write, so the pin holder already holds the four
                    // digits when submit receives it.
                    if (digits.length == 4) submit(vm, usePin, mobile, pin, onLoggedIn, password)
                }
            },
            placeholder = "••••",
            keyboardType = KeyboardType.NumberPassword,
            visualTransformation = if (isPasswordShown(show)) VisualTransformation.None else PasswordVisualTransformation(),
            enabled = !vm.loading,
            imeAction = ImeAction.Done,
            onDone = remember(vm, onLoggedIn) { { submit(vm, usePin, mobile, pin, onLoggedIn, password) } },
            modifier = Modifier.focusRequester(secretFocus)
        )
    }
}
