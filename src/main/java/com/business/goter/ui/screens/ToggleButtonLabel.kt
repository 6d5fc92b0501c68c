/*
 * Supplies the body of the member toggle button. It shows a small white spinner while the shared
 * busy flag is set, and otherwise a bold label for the action a press would take.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.business.goter.data.Member

@Composable internal fun RowScope.ToggleButtonLabel(member: Member, busy: MutableState<Boolean>) {
    // An active member is offered Deactivate and an inactive one Activate. The label comes back as
    // soon as busy is cleared.
    if (busy.value) CircularProgressIndicator(
        Modifier.size(18.dp),
        color = Color.White,
        strokeWidth = 2.dp,
    )
    else Text(
        if (member.active) "Deactivate" else "Activate",
        fontWeight = FontWeight.Bold
    )
}
