/*
 * Renders the password input of the login form as a BasicField bound to state holders the caller
 * owns. Edits go through writePassword, and the shared show flag switches between plain and masked
 * text. Pressing Done passes all login state and onLoggedIn to submit. The field is disabled while
 * vm.loading is set, and it attaches secretFocus so that other fields can move focus here.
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

internal class PasswordFieldContent(
    private val vm: AppViewModel,
    private val onLoggedIn: () -> Unit,
    private val secretFocus: FocusRequester,
    private val password: MutableState<String>,
    private val show: MutableState<Boolean>,
    private val usePin: MutableState<Boolean>,
    private val mobile: MutableState<String>,
    private val pin: MutableState<String>
) {
    @Composable
    fun Content() {
        BasicField(
            value = readPassword(password),
            onValueChange = remember { { writePassword(password, it) } },
            placeholder = "Enter password",
            keyboardType = KeyboardType.Password,
            visualTransformation = if (isPasswordShown(show)) VisualTransformation.None else PasswordVisualTransformation(),
            enabled = !vm.loading,
            imeAction = ImeAction.Done,
            onDone = remember(vm, onLoggedIn) { { submit(vm, usePin, mobile, pin, onLoggedIn, password) } },
            modifier = Modifier.focusRequester(secretFocus)
        )
    }
}
