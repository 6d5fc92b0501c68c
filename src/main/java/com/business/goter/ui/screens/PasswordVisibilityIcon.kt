/*
 * Draws the eye icon for the password visibility toggle from the shared show flag, in a fixed gray
 * tint.
 */
package com.business.goter.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class PasswordVisibilityIcon(
    private val show: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Icon(
            imageVector = if (isPasswordShown(show)) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = null,
            tint = Color(0xFFA0AAB8)
        )
    }
}
