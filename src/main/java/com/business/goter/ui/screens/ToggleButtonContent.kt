/*
 * Builds the activate or deactivate button for one member, along with its click handler. A press
 * clears any old error, sets the shared busy flag and launches toggleMemberRequest on the given
 * scope. It passes on the member list, stats, toast text and dialog states. While busy is true,
 * the button is disabled and shows the spinner label.
 */
package com.business.goter.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.business.goter.data.ApiClient
import com.business.goter.data.DownlineStats
import com.business.goter.data.Member
import com.business.goter.data.StatusReq
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable private fun ToggleButtonContent(
    error: MutableState<String?>, busy: MutableState<Boolean>,
    scope: CoroutineScope, member: Member,
    members: MutableState<List<Member>>, stats: MutableState<DownlineStats>,
    toastText: MutableState<String?>, toggleDialogMember: MutableState<Member?>,
) {
    // The click lambda is rebuilt only when error, busy, scope or member changes.
    Button(
        onClick = remember(error, busy, scope, member) {
            {
                onToggleClick(
                    scope, error, busy, member, members, stats, toastText,
                    toggleDialogMember
                )
            }
        },
        enabled = !busy.value,
        colors = ButtonDefaults.buttonColors(if (member.active) RedC else GreenC),
        content = { ToggleButtonLabel(member, busy) },
    )
}

private fun onToggleClick(
    scope: CoroutineScope, error: MutableState<String?>,
    busy: MutableState<Boolean>, member: Member,
    members: MutableState<List<Member>>, stats: MutableState<DownlineStats>,
    toastText: MutableState<String?>, toggleDialogMember: MutableState<Member?>,
) {
    // Both flags are set before the coroutine is launched. This disables the button and shows the
    // spinner without waiting for the request to start.
    error.value = null; busy.value = true
    scope.launch {
        toggleMemberRequest(
            member,
            members,
            stats,
            toastText,
            toggleDialogMember,
            error,
            busy
        )
    }
}

/**
 * Activates or deactivates the member through the server, then patches the list and the active
 * count, sets the toast and closes the dialog; a failure's message goes into error. busy is always
 * cleared.
 */
private suspend fun toggleMemberRequest(
    member: Member, members: MutableState<List<Member>>, stats: MutableState<DownlineStats>,
    toastText: MutableState<String?>, toggleDialogMember: MutableState<Member?>,
    error: MutableState<String?>, busy: MutableState<Boolean>,
) {
    try {
        val req = StatusReq(member.id)
        if (member.active) ApiClient.service.deactivateMember(req) else ApiClient.service.activateMember(req)
        members.value = members.value.map {
            if (it.id == member.id) it.copy(active = !member.active, status = if (member.active) "inactive" else "active") else it
        }
        stats.value = stats.value.copy(activeCount = members.value.count { it.active })
        toastText.value = if (member.active) "Member deactivated" else "Member activated"
        toggleDialogMember.value = null
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
