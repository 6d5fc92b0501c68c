/*
 * Shows how many digits of the mobile number have been entered, as a small gray counter such as
 * "7/10".
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MobileCounterContent(
    private val mobile: MutableState<String>
) {
    @Composable
    fun Content() {
        Text(
            "${readMobile(mobile).length}/10",
            modifier = Modifier.padding(end = 10.dp),
            color = Color(0xFF64748B),
            fontSize = 11.sp
        )
    }
}
