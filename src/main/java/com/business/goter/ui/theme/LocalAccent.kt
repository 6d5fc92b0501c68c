package com.business.goter.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The brand colour, provided by GoterTheme. */
val LocalAccent = staticCompositionLocalOf { Color(0xFF1E3A8A) }
