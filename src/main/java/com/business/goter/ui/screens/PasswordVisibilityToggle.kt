/*
 * Wraps the visibility icon in a button that flips the shared show flag.
 */
package com.business.goter.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PasswordVisibilityToggle(
    private val show: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        IconButton(
            onClick = remember { { setPasswordShown(show, !isPasswordShown(show)) } }
        ) {
            PasswordVisibilityIcon(show = show).Content()
        }
    }
}
