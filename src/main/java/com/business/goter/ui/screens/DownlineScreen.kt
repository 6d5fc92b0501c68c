/*
 * Shows the downline returned by the service as a searchable, filterable list with summary counts,
 * and lets the user release or revoke balance, switch a member's active status and add new
 * members. DownlineScreen keeps all state in remembered variables. reload fills role, members and
 * stats in one call, and each dialog acts on a single target member. Tapping a card sets selected,
 * which opens the action sheet. Each sheet action moves the member into balanceTarget or
 * statusTarget and clears selected, so only one overlay shows at a time. Balance and status
 * actions patch the local list through patchMember, while adding a member calls reload, and every
 * success ends in the alertMsg dialog.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.business.goter.data.AddBalanceReq
import com.business.goter.data.AddMemberReq
import com.business.goter.data.ApiClient
import com.business.goter.data.DownlineStats
import com.business.goter.data.Member
import com.business.goter.data.RevokeBalanceReq
import com.business.goter.data.StatusReq
import com.business.goter.ui.AppViewModel

import kotlin.math.max
import kotlinx.coroutines.launch

/**
 * Shared text and accent colours used by the cards, chips, badges and action buttons below.
 */
internal val Ink = Color(0xFF1E293B)
internal val Muted = Color(0xFF475569)
private val Faint = Color(0xFF64748B)
internal val GreenC = Color(0xFF16A34A)
internal val RedC = Color(0xFFDC2626)
internal val OrangeC = Color(0xFFEA580C)

/**
 * All state lives inside this composable and is lost when the screen leaves composition, so each
 * new entry starts from loading and a fresh reload; onBack is only handed to the scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownlineScreen(vm: AppViewModel, onBack: () -> Unit) {
    val primary = MaterialTheme.colorScheme.primary
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows the spinner until the first reload finishes, whether
    // that reload succeeded or failed.
    var loading by remember { mutableStateOf(true) }
    var role by remember { mutableStateOf<String?>(null) }
    var stats by remember { mutableStateOf<DownlineStats?>(null) }
    var members by remember { mutableStateOf<List<Member>>(emptyList()) }
    var search by remember { mutableStateOf("") }
    // Holds "all", "active" or "inactive"; any other value lets every member through the filter
    // below.
    var statusFilter by remember { mutableStateOf("all") }
    var selected by remember { mutableStateOf<Member?>(null) }
    // The member the release/revoke dialog acts on, while editMode decides which of the two
    // operations it performs.
    var balanceTarget by remember { mutableStateOf<Member?>(null) }
    var editMode by remember { mutableStateOf("add") } // "add" | "revoke"
    var statusTarget by remember { mutableStateOf<Member?>(null) }
    var addOpen by remember { mutableStateOf(false) }
    // A non-null value shows the success dialog at the end of this function.
    var alertMsg by remember { mutableStateOf<String?>(null) }

    // Replaces role, members and stats together from one downline call. On any exception the
    // previous values stay on screen, and finally clears loading either way, so a failed first
    // load shows the empty state rather than an endless spinner. Later calls never set loading
    // back to true, so the list updates in place.
    suspend fun reload() {
        try {
            val d = ApiClient.service.downline()
            role = d.role; members = d.members; stats = d.stats
        } catch (e: Exception) {
            // keep the current data when loading fails
        } finally { loading = false }
    }

    // Applies a successful server change to the local copy without refetching. A null argument
    // keeps the old value, and active also rewrites status so the two fields agree. Example:
    // patchMember(7, active = false) on a member with balance 500 keeps 500 and sets active false
    // and status "inactive".
    fun patchMember(id: Int, balance: Double? = null, active: Boolean? = null) {
        members = members.map { m ->
            if (m.id == id) {
                m.copy(
                    balance = balance ?: m.balance,
                    status = when (active) { true -> "active"; false -> "inactive"; else -> m.status },
                    active = active ?: m.active
                )
            } else m
        }
        // Runs after members has been reassigned, so the counts come from the patched list. Only
        // activeCount and totalBalance change, the other stats fields are copied as they were, and
        // a null stats stays null.
        stats = stats?.let { s ->
            s.copy(activeCount = members.count { it.active },
                totalBalance = members.sumOf { it.balance })
        }
    }

    // The Unit key runs the first load once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // Any role other than "DISTRIBUTOR" shows "Retailers", including null before loading ends.
    val label = if (role == "DISTRIBUTOR") "Distributors" else "Retailers"

    // Recomputed on every recomposition from members, search and statusFilter, and a member must
    // pass both checks. Example: search " 98 " becomes "98" and matches any mobile containing 98,
    // and with the filter on "inactive" only members whose active is false remain. A null name or
    // mobile counts as empty.
    val filtered = members.filter(fun(m): Boolean {
        val q = search.trim().lowercase()
        val textMatch = q.isBlank() ||
            (m.name ?: "").lowercase().contains(q) ||
            (m.mobile ?: "").lowercase().contains(q)
        val statusMatch = when (statusFilter) {
            "active" -> m.active
            "inactive" -> !m.active
            else -> true
        }
        return textMatch && statusMatch
    })

    BrandScaffold(title = "Manage Team", onBack = onBack, actions = {
        IconButton(onClick = { addOpen = true }) {
            Icon(Icons.Filled.Add, contentDescription = "Add")
        }
    }) { _ ->
        if (loading) { FullScreenLoading(); return@BrandScaffold }
        // Reached only once loading is false, because the early return above skips the list while
        // the first reload runs.
        Column(Modifier.fillMaxSize().background(Color(0xFFF2F4F8))) {
            // Stats card
            stats?.let {
                // The stats row is left out while stats is null; weight(1f) on each card splits
                // the width into equal thirds.
                Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    StatCard(Modifier.weight(1f), "Total $label", "${it.total}", primary)
                    StatCard(Modifier.weight(1f), "Active", "${it.activeCount}", GreenC)
                    StatCard(Modifier.weight(1f), "Pool Bal", inr(it.totalBalance), OrangeC)
                }
            }
            // Every keystroke recomputes filtered locally; the search never goes to the server.
            OutlinedTextField(value = search, onValueChange = { search = it },
                placeholder = { Row { Icon(Icons.Filled.Search, null, tint = Faint); Text(" Search by name or mobile…", color = Faint, fontSize = 13.sp) } },
                modifier = Modifier.padding(horizontal = 14.dp).fillMaxWidth(), singleLine = true, shape = RoundedCornerShape(12.dp))
            Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatusChip("All", statusFilter == "all", primary) { statusFilter = "all" }
                StatusChip("Active", statusFilter == "active", GreenC) { statusFilter = "active" }
                StatusChip("Inactive", statusFilter == "inactive", RedC) { statusFilter = "inactive" }
            }
            LazyColumn(contentPadding = PaddingValues(bottom = 100.dp)) {
                // A single full-height placeholder stands in for the list when nothing passes the
                // filter. Its text tells an empty downline ("yet") apart from one where the search
                // or filter hides everyone.
                if (filtered.isEmpty()) item {
                    Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(Icons.Filled.Groups, null, modifier = Modifier.size(52.dp), tint = Color(0xFFD0D5DD))
                            Spacer(Modifier.height(10.dp))
                            Text(if (members.isEmpty()) "No $label yet" else "No matching $label", color = Color(0xFF12B76A), fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
                // Member ids are the item keys and must be unique, because LazyColumn rejects
                // duplicate keys.
                items(filtered, key = { it.id }) { m ->
                    MemberCard(m, primary) { selected = m }
                }
            }
        }
    }

    // Member action sheet
    selected?.let { m ->
        ModalBottomSheet(onDismissRequest = { selected = null }) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                Row(Modifier.fillMaxWidth().background(primary.copy(alpha = 0.08f)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(m.name.orEmpty(), primary, 40)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(m.name.orEmpty(), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                        Text("+91 ${m.mobile.orEmpty()}", color = Muted, fontSize = 11.sp)
                    }
                    StatusBadge(if (m.active) "ACTIVE" else "INACTIVE",
                        if (m.active) Color(0xFFECFDF5) else Color(0xFFFEF3C7), if (m.active) GreenC else Color(0xFF92400E))
                }
                Spacer(Modifier.height(12.dp))
                Row(Modifier.background(Color(0xFFF8F9FB), RoundedCornerShape(10.dp)).padding(10.dp).fillMaxWidth()) {
                    Column(Modifier.weight(1f)) { Text("Balance", color = Muted, fontSize = 11.sp); Text(inr(m.balance), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, color = GreenC) }
                    Column(Modifier.weight(1f)) { Text("Members", color = Muted, fontSize = 11.sp); Text("${m.childCount}", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold) }
                }
                Spacer(Modifier.height(10.dp))
                // Each action sets the dialog target and clears selected in the same click, so the
                // sheet closes as the dialog opens. editMode is set first, so the dialog's
                // remembered fields are keyed to the right mode. Names are cut to their first 12
                // characters.
                ActionButton(Icons.Filled.AccountBalanceWallet, "Release Balance to ${m.name.orEmpty().take(12)}", GreenC) { editMode = "add"; balanceTarget = m; selected = null }
                Spacer(Modifier.height(8.dp))
                ActionButton(Icons.Filled.SwapHoriz, "Revoke Balance from ${m.name.orEmpty().take(12)}", OrangeC) { editMode = "revoke"; balanceTarget = m; selected = null }
                Spacer(Modifier.height(8.dp))
                // Only the action that matches the current state is offered. Both go through
                // statusTarget, and the dialog reads t.active to pick the call.
                if (m.active) ActionButton(Icons.Filled.Block, "Deactivate ${m.name.orEmpty().take(12)}", RedC) { statusTarget = m; selected = null }
                else ActionButton(Icons.Filled.CheckCircle, "Activate ${m.name.orEmpty().take(12)}", GreenC) { statusTarget = m; selected = null }
                Spacer(Modifier.height(20.dp))
            }
        }
    }

    // Release/revoke dialog
    balanceTarget?.let { t ->
        var amt by remember(t.id, editMode) { mutableStateOf("") }
        // Like amt above, every dialog field is keyed on t.id and editMode. Opening the dialog for
        // another member, or switching between release and revoke, therefore starts with empty
        // inputs and no error.
        var note by remember(t.id, editMode) { mutableStateOf("") }
        var remark by remember(t.id, editMode) { mutableStateOf("") }
        var busy by remember(t.id, editMode) { mutableStateOf(false) }
        var err by remember(t.id, editMode) { mutableStateOf<String?>(null) }
        val isAdd = editMode == "add"
        // Empty or unparsable input counts as 0.0, which fails the check below.
        val n = amt.toDoubleOrNull() ?: 0.0
        // Confirm needs an amount of at least 1 and a note of at least 4 characters, and stays off
        // while a request runs, which blocks double submits. Example: amt "5" with note "rent" is
        // valid, but note "fee" is not.
        val valid = !busy && n >= 1 && note.length >= 4
        AlertDialog(
            onDismissRequest = { if (!busy) balanceTarget = null },
            title = { Text(if (isAdd) "Release Balance" else "Revoke Balance", fontWeight = FontWeight.Bold) },
            text = { Column {
                Text(if (isAdd) "To ${t.name.orEmpty()}" else "From ${t.name.orEmpty()}", color = Muted, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
                err?.let { Text(it, color = RedC, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp)) }
                OutlinedTextField(value = amt, onValueChange = { amt = it.filter { c -> c.isDigit() }.take(8) }, label = { Text("Amount ₹") },
                    prefix = { Text("₹ ") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))
                // Note and remark are both capped at 60 characters; only the note is required.
                OutlinedTextField(value = note, onValueChange = { note = it.take(60) }, label = { Text("Note (for audit log)") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))
                OutlinedTextField(value = remark, onValueChange = { remark = it.take(60) }, label = { Text("Remark (optional)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            } },
            confirmButton = {
                TextButton(enabled = valid, onClick = {
                    err = null; busy = true
                    scope.launch {
                        // The local update runs only after the call returns without throwing. An
                        // exception puts its message in err and leaves the dialog open with the
                        // inputs intact.
                        try {
                            if (isAdd) {
                                vm.api { it.addBalance(AddBalanceReq(t.id, n, note, remark)) }
                                // Starts from t.balance as it was when the action was chosen.
                                // Example: 300 plus 50 shows 350.
                                patchMember(t.id, balance = t.balance + n)
                            } else {
                                vm.api { it.revokeBalance(RevokeBalanceReq(t.id, n, note, remark)) }
                                // The local value is floored at zero. Example: revoking 500 from
                                // 300 shows 0.0, while revoking 100 from 300 shows 200.
                                patchMember(t.id, balance = max(0.0, t.balance - n))
                            }
                            // isAdd was read before the launch, so the message matches the
                            // operation that ran even though the dialog closes here.
                            balanceTarget = null; alertMsg = if (isAdd) "Balance added successfully" else "Balance revoked successfully"
                        } catch (e: Exception) { err = e.message } finally { busy = false }
                    }
                }) { Text(if (busy) "…" else if (isAdd) "Add Balance" else "Revoke", color = if (isAdd) GreenC else RedC, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(enabled = !busy, onClick = { balanceTarget = null }) { Text("Cancel") } },
            shape = RoundedCornerShape(18.dp)
        )
    }

    // Status confirm dialog
    statusTarget?.let { t ->
        var busy by remember(t.id) { mutableStateOf(false) }
        // Busy and error reset whenever the target member changes.
        var err by remember(t.id) { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { if (!busy) statusTarget = null },
            title = { Text("${if (t.active) "Deactivate" else "Activate"} ${t.name.orEmpty().take(14)}?", fontWeight = FontWeight.Bold) },
            text = { Column {
                err?.let { Text(it, color = RedC, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp)) }
                Text("${t.name.orEmpty()} will ${if (t.active) "be deactivated and cannot login" else "be activated and can login again"}.")
            } },
            confirmButton = {
                TextButton(enabled = !busy, onClick = {
                    err = null; busy = true
                    scope.launch {
                        try {
                            // The direction comes from t.active as it was when the dialog opened;
                            // on success the list and stats are patched with the opposite value.
                            if (t.active) { ApiClient.service.deactivateMember(StatusReq(t.id)); patchMember(t.id, active = false) }
                            else { ApiClient.service.activateMember(StatusReq(t.id)); patchMember(t.id, active = true) }
                            // t.active still holds the value from before the change, so true
                            // produces "Member deactivated".
                            statusTarget = null; alertMsg = if (t.active) "Member deactivated" else "Member activated"
                        } catch (e: Exception) { err = e.message } finally { busy = false }
                    }
                }) { Text(if (busy) "…" else if (t.active) "Deactivate" else "Activate", color = if (t.active) RedC else GreenC, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(enabled = !busy, onClick = { statusTarget = null }) { Text("Cancel") } },
            shape = RoundedCornerShape(18.dp)
        )
    }

    // Add dialog
    if (addOpen) {
        // These fields have no remember keys but live inside if (addOpen). Closing the dialog
        // drops them, and the next open starts empty.
        var name by remember { mutableStateOf("") }
        var email by remember { mutableStateOf("") }
        var mobile by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var busy by remember { mutableStateOf(false) }
        var err by remember { mutableStateOf<String?>(null) }
        // Same role test as label above, in singular form.
        val memberKind = if (role == "DISTRIBUTOR") "Distributor" else "Retailer"
        // Confirm needs a trimmed name of at least 2 characters, an email containing "@", a mobile
        // of at least 10 characters and a password of at least 6. The mobile field keeps at most
        // 10 digits, so mobile must be exactly 10 digits.
        val ok = !busy && name.trim().length >= 2 && email.trim().contains("@") && mobile.trim().length >= 10 && password.length >= 6
        AlertDialog(
            onDismissRequest = { if (!busy) addOpen = false },
            title = { Text("Add $memberKind", fontWeight = FontWeight.Bold) },
            text = { Column {
                err?.let { Text(it, color = RedC, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp)) }
                OutlinedTextField(name, { name = it }, label = { Text("Full name") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))
                OutlinedTextField(email, { email = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))
                // Non-digits are dropped and input stops at 10 digits; the +91 prefix is shown
                // only and is not part of mobile.
                OutlinedTextField(mobile, { mobile = it.filter { c -> c.isDigit() }.take(10) }, label = { Text("Mobile (login phone)") }, prefix = { Text("+91 ") }, singleLine = true, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))
                OutlinedTextField(password, { password = it }, label = { Text("Password") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            } },
            confirmButton = {
                TextButton(enabled = ok, onClick = {
                    err = null; busy = true
                    scope.launch {
                        try {
                            // Passes trimmed name, mobile and email, plus password exactly as typed,
                            // in that order.
                            ApiClient.service.addMember(AddMemberReq(name.trim(), mobile.trim(), email.trim(), password))
                            addOpen = false; alertMsg = "Member added successfully"
                            // The new member is not built locally; reload fetches the list and
                            // stats again after the dialog has closed. reload catches its own
                            // failures, so a failed refresh keeps the old list and shows no error.
                            reload()
                        } catch (e: Exception) { err = e.message } finally { busy = false }
                    }
                }) { Text(if (busy) "…" else "Add", color = primary, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(enabled = !busy, onClick = { addOpen = false }) { Text("Cancel") } },
            shape = RoundedCornerShape(18.dp)
        )
    }

    // Shared by every successful action; tapping OK or dismissing clears it.
    alertMsg?.let { msg ->
        AlertDialog(onDismissRequest = { alertMsg = null }, confirmButton = { TextButton(onClick = { alertMsg = null }) { Text("OK") } },
            icon = { Icon(Icons.Filled.CheckCircle, null, tint = GreenC) },
            title = null, text = { Text(msg) }, shape = RoundedCornerShape(18.dp))
    }
}

/**
 * The whole row is the click target. clip comes first so the background and ripple follow the
 * rounded shape, and padding comes after clickable so the inner space also responds to taps.
 */
@Composable internal fun ActionButton(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Row(Modifier.fillMaxWidth().clip(shape).border(1.5.dp, color.copy(alpha = 0.3f), shape).background(color.copy(alpha = 0.06f)).clickable(onClick = onClick).padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), color); Spacer(Modifier.width(12.dp)); Text(label, color = color, fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }
}

/**
 * Shows the value above its label, with the width taken from the caller's modifier.
 */
@Composable private fun StatCard(mod: Modifier, label: String, value: String, color: Color) {
    Surface(mod, shape = RoundedCornerShape(14.dp), color = Color.White, shadowElevation = 1.dp) {
        Column(Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, color = color, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
            Text(label, color = Muted, fontSize = 11.sp)
        }
    }
}

/**
 * A selected chip gets an accent-tinted fill, accent border and accent text; an unselected one is
 * white with a neutral border and muted text.
 */
@Composable private fun StatusChip(label: String, selected: Boolean, accent: Color, onClick: () -> Unit) {
    val shape = RoundedCornerShape(9.dp)
    Box(Modifier.clip(shape).background(if (selected) accent.copy(alpha = 0.12f) else Color.White).border(1.5.dp, if (selected) accent else Color(0xFFE2E8F0), shape)
        .clickable(onClick = onClick).padding(horizontal = 15.dp, vertical = 8.dp)) {
        Text(label, color = if (selected) accent else Muted, fontWeight = FontWeight.Bold, fontSize = 12.sp)
    }
}

/**
 * clickable comes after the outer padding, so the gaps between cards ignore taps while the rest of
 * the card opens the action sheet through onClick.
 */
@Composable private fun MemberCard(m: Member, accent: Color, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp), color = Color.White, shadowElevation = 1.dp) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(m.name.orEmpty(), accent, 40)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(m.name.orEmpty(), color = Ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text("+91 ${m.mobile.orEmpty()}", color = Muted, fontSize = 11.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(inr(m.balance), color = GreenC, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp)
                StatusBadge(if (m.active) "ACTIVE" else "INACTIVE",
                    if (m.active) Color(0xFFECFDF5) else Color(0xFFFEF3C7), if (m.active) GreenC else Color(0xFF92400E))
            }
        }
    }
}

/**
 * A small rounded label whose background and text colours come from the caller, which passes one
 * pair for active and another for inactive.
 */
@Composable private fun StatusBadge(text: String, bg: Color, fg: Color) {
    Box(Modifier.clip(RoundedCornerShape(5.dp)).background(bg).padding(horizontal = 6.dp, vertical = 1.dp)) {
        Text(text, color = fg, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
    }
}
