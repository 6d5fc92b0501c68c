/*
 * The login screen that joins the login pieces (mobile field and counter, password field with its
 * visibility toggle, or PIN field), the one text field they all draw through, the helpers that read
 * and write their state holders, and submit, which logs in through AppViewModel.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.ui.AppViewModel

/**
 * The one text field every login piece draws through. It is always full width and single-line, and
 * the keyboard's Next and Done actions forward to onNext and onDone. imeAction, which is Done
 * unless given, decides which of the two the keyboard key fires.
 */
@Composable
internal fun BasicField(
    value: String, onValueChange: (String) -> Unit, placeholder: String, keyboardType: KeyboardType,
    visualTransformation: VisualTransformation = VisualTransformation.None, enabled: Boolean = true,
    imeAction: ImeAction = ImeAction.Done, onNext: () -> Unit = {}, onDone: () -> Unit = {}, modifier: Modifier = Modifier
) {
    OutlinedTextField(value, onValueChange, modifier.fillMaxWidth(), enabled = enabled, singleLine = true,
        placeholder = { Text(placeholder) }, visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(onNext = { onNext() }, onDone = { onDone() }))
}

/**
 * These read and write helpers only get and set the holder's value, with no trimming or filtering.
 * Any length or digit limits must come from whoever calls the write side.
 */
internal fun readMobile(state: MutableState<String>) = state.value
internal fun writeMobile(state: MutableState<String>, value: String) { state.value = value }
internal fun readPassword(state: MutableState<String>) = state.value
internal fun writePassword(state: MutableState<String>, value: String) { state.value = value }
internal fun readPin(state: MutableState<String>) = state.value
internal fun writePin(state: MutableState<String>, value: String) { state.value = value }
/**
 * The same show holder is passed both to the password field and to its toggle, which is how the
 * two stay in step.
 */
internal fun isPasswordShown(show: MutableState<Boolean>) = show.value
internal fun setPasswordShown(show: MutableState<Boolean>, value: Boolean) { show.value = value }

/** Logs in once the mobile has 10 digits and the password, or the 4-digit PIN, is there. */
internal fun submit(
    vm: AppViewModel, usePin: MutableState<Boolean>, mobile: MutableState<String>, pin: MutableState<String>,
    onLoggedIn: () -> Unit, password: MutableState<String>
) {
    // Only the secret of the current mode is sent; text typed in the other mode stays in its
    // holder but is ignored.
    val secret = if (usePin.value) readPin(pin) else readPassword(password)
    // Returns silently while a login is already running or when the input is short. Mobile "98765"
    // (5 chars) stops here, as does PIN "123" in PIN mode, while any non-empty password passes.
    // Only lengths are checked, so the characters themselves are not validated here.
    if (vm.loading || readMobile(mobile).length < 10 || (if (usePin.value) secret.length < 4 else secret.isEmpty())) return
    // The mode flag goes along so the view model can tell a PIN from a password; onLoggedIn is
    // handed on untouched.
    vm.login(readMobile(mobile), secret, usePin.value, onLoggedIn)
}

/**
 * All input state lives in holders remembered here and passed down, so switching between PIN and
 * password keeps both typed values while the screen stays composed.
 */
@Composable
internal fun LoginScreen(vm: AppViewModel, onLoggedIn: () -> Unit) {
    val mobile = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val show = remember { mutableStateOf(false) }
    val usePin = remember { mutableStateOf(false) }
    val mobileFocus = remember { FocusRequester() }
    val secretFocus = remember { FocusRequester() }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        Text(vm.appName, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        MobileFieldContent(this, vm, mobileFocus, mobile, secretFocus).Content()
        Row(Modifier.align(Alignment.End)) { MobileCounterContent(mobile).Content() }
        // The PIN piece replaces the whole password row, toggle included. Whichever piece shows
        // gets the same secretFocus, and each also receives the other mode's holders.
        if (usePin.value) PinFieldContent(vm, onLoggedIn, secretFocus, pin, usePin, mobile, password, show).Content()
        else Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { PasswordFieldContent(vm, onLoggedIn, secretFocus, password, show, usePin, mobile, pin).Content() }
            PasswordVisibilityToggle(show).Content()
        }
        TextButton(onClick = { usePin.value = !usePin.value }) { Text(if (usePin.value) "Use password" else "Use PIN") }
        vm.loginError?.let { Text(it, color = RedC, fontSize = 13.sp) }
        // The button is disabled while loading, and submit checks vm.loading again, so no caller
        // of submit can start a second login while one is running.
        Button(onClick = { submit(vm, usePin, mobile, pin, onLoggedIn, password) }, Modifier.fillMaxWidth(), enabled = !vm.loading) {
            Text("Login")
        }
    }
}
