/*
 * The app's Material 3 theme on the branding's primary colour, which it also provides as LocalAccent.
 */
package com.business.goter.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import com.business.goter.ui.theme.LocalAccent

@Composable
fun GoterTheme(primaryColor: Color, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalAccent provides primaryColor) {
        MaterialTheme(colorScheme = lightColorScheme(primary = primaryColor), content = content)
    }
}
