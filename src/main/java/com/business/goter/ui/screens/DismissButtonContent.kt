/*
 * Renders the Cancel button of the toggle dialog. A press closes the dialog by clearing the member
 * it shows.
 */
package com.business.goter.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.business.goter.data.Member

@Composable private fun DismissButtonContent(busy: MutableState<Boolean>, toggleDialogMember: MutableState<Member?>) {
    // Closing the dialog is ignored while a request is running
    val onClick = remember(busy) {
        {
            // busy is read at click time rather than when the lambda was remembered, so the
            // current request state decides.
            if (!busy.value) {
                toggleDialogMember.value = null
            }
        }
    }
    TextButton(
        onClick = onClick,
        content = { Text("Cancel", color = Muted) },
    ) }
