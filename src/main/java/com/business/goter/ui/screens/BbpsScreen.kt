/*
 * Runs a two-step bill-payment flow: a grid of fixed categories, then a form for the chosen
 * category's billers. One composable holds all state as remembered values. A biller list loaded
 * once from ApiClient fills the operator picker, and choosing a biller triggers a status check
 * and, for the "HPG" code, a state, district and dealer chain of picker dialogs. Billers with
 * bill_fetch go through a fetch call that fills or offers the amount before the pay button
 * enables. Other billers take a typed amount. Dialogs for operators, LPG levels, fetch results and
 * messages are composed after the scaffold so they draw over it.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.PhonelinkRing
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shop
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.ApiClient
import com.business.goter.data.BbpsBillersResponse
import com.business.goter.data.BbpsCategory
import com.business.goter.data.Biller
import com.business.goter.data.LpgDealer
import com.business.goter.ui.AppViewModel
import kotlinx.coroutines.launch

/**
 * Pairs of category key and display label, in grid order. Each key is looked up in the loaded
 * response's categories and passed to catStyle, so a key that matches neither gets no billers and
 * the default icon.
 */
internal val BBPS_CATEGORIES = listOf(
    "playcode" to "Google Play",
    "postpaid" to "Postpaid",
    "electricity" to "Electricity",
    "lpg" to "LPG",
    "landline" to "Landline",
    "broadband" to "Broadband",
    "loan" to "Pay Loan",
    "insurance" to "Insurance",
    "water" to "Water",
    "gas" to "Gas",
    "fastag" to "FASTag"
)

/* ───────────── Category icon + tint by category key ───────────── */

internal fun catStyle(key: String?): Pair<ImageVector, Color> = when (key) {
    "playcode"    -> Icons.Default.Shop to Color(0xFF16A34A)
    "postpaid"    -> Icons.Default.PhonelinkRing to Color(0xFF7C3AED)
    "electricity" -> Icons.Default.Bolt to Color(0xFFF59E0B)
    "lpg"         -> Icons.Default.LocalFireDepartment to Color(0xFFEF4444)
    "landline"    -> Icons.Default.Call to Color(0xFFEC4899)
    "broadband"   -> Icons.Default.Wifi to Color(0xFF8B5CF6)
    "loan"        -> Icons.Default.AccountBalance to Color(0xFF2563EB)
    "insurance"   -> Icons.Default.HealthAndSafety to Color(0xFF10B981)
    "water"       -> Icons.Default.WaterDrop to Color(0xFF06B6D4)
    "gas"         -> Icons.Default.Whatshot to Color(0xFF6366F1)
    "fastag"      -> Icons.Default.DirectionsCar to Color(0xFFF97316)
    else          -> Icons.Default.ReceiptLong to Color(0xFF64748B)
}

/**
 * CATEGORY shows the grid and FORM shows the biller form; the back handler and payAction move
 * between them.
 */
internal enum class Step { CATEGORY, FORM }

/**
 * onSelected receives the tapped category key before the form opens, and onDone runs after
 * payAction has reset the screen to the grid. onBack runs only when the back press happens on the
 * grid.
 */
@Composable
fun BbpsScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
    onSelected: (type: String) -> Unit = {},
    onDone: () -> Unit = {}
) {
    // Scope bound to this composition; the bill fetch and the LPG district and dealer loads launch
    // in it from click handlers.
    val scope = rememberCoroutineScope()
    val accent = Color(0xFF141A2E)
    val muted = Color(0xFF64748B)
    // Theme primary colour, used for the pay button, radio buttons and the commission row.
    val primary = MaterialTheme.colorScheme.primary

    // Stays null until the biller list loads; a failed load leaves it null, so categories picked
    // later have no billers.
    var resp by remember { mutableStateOf<BbpsBillersResponse?>(null) }
    // The category tapped on the grid; null on the grid. One tapped before the response loaded has
    // no billers until the catch-up effect below fills it.
    var step by remember { mutableStateOf(Step.CATEGORY) }
    var category by remember { mutableStateOf<BbpsCategory?>(null) }
    var biller by remember { mutableStateOf<Biller?>(null) }
    // Drives the operator dialog; billerQuery filters it and is cleared every time the dialog
    // closes.
    var billerOpen by remember { mutableStateOf(false) }
    var billerQuery by remember { mutableStateOf("") }

    // Value of the first input, labelled by the biller's opt_input; sent as account_number in the
    // bill fetch.
    var number by remember { mutableStateOf("") }
    // Second input, labelled by opt_msg; for LPG billers the dealer picker writes the dealer code
    // here.
    var extra by remember { mutableStateOf("") }          // opt_input2
    // LPG 3-level
    var lpgStates by remember { mutableStateOf<List<String>>(emptyList()) }
    // Each list depends on the level above it; choosing a state empties districts and dealers, and
    // choosing a district empties dealers.
    var lpgDistricts by remember { mutableStateOf<List<String>>(emptyList()) }
    var lpgDealers by remember { mutableStateOf<List<LpgDealer>>(emptyList()) }
    // Values shown in the three LPG picker fields; an empty string shows the placeholder and a
    // grey border.
    var lpgState by remember { mutableStateOf("") }
    var lpgDistrict by remember { mutableStateOf("") }
    var lpgDealerName by remember { mutableStateOf("") }
    // Non-null opens the LPG picker dialog for that level; setting it back to null closes it.
    var lpgPick by remember { mutableStateOf<String?>(null) }   // "state" | "district" | "dealer"
    var amount by remember { mutableStateOf("") }         // rupees, user-facing

    // True while a bill fetch is in flight; it disables the fetch button so a second request
    // cannot start.
    var fetching by remember { mutableStateOf(false) }
    // Set only after a successful fetch produced an amount or bill rows; payReady needs it for
    // bill-fetch billers.
    var fetched by remember { mutableStateOf(false) }
    // True only when the fetch reported bill_cnt of exactly "1"; it then shows a read-only amount
    // instead of the bill picker.
    var amountLocked by remember { mutableStateOf(false) }
    // One entry per fetched bill: date, period, customer name and amount formatted to two
    // decimals, with the amount at index 3.
    var billRows by remember { mutableStateOf<List<List<String>>>(emptyList()) }
    var customerName by remember { mutableStateOf<String?>(null) }
    // Inline error text under the fetch button; cleared when a fetch starts and by invalidate.
    var fetchErr by remember { mutableStateOf<String?>(null) }
    // Message for the fetch dialog; every failed or empty fetch sets the same text.
    var fetchPopup by remember { mutableStateOf<String?>(null) }
    var paying by remember { mutableStateOf(false) }
    var resultMsg by remember { mutableStateOf<String?>(null) }
    var downReason by remember { mutableStateOf<String?>(null) }
    var confirmOpen by remember { mutableStateOf(false) }
    var selectedRow by remember { mutableStateOf<String?>(null) }

    // Resets the form but not the cached lpgStates, step or category, so callers set step and
    // category themselves. Setting biller to null also restarts the operator-status effect, which
    // then clears downReason.
    fun clearForm() {
        biller = null; number = ""; extra = ""; amount = ""
        fetched = false; amountLocked = false; billRows = emptyList()
        fetchErr = null; lpgState = ""; lpgDistrict = ""; lpgDealerName = ""
        lpgDistricts = emptyList(); lpgDealers = emptyList()
    }

    // Drop a fetched bill once an input it depends on changes
    fun invalidate() {
        // Keeps the typed inputs but drops the fetched amount and rows, because they belong to the
        // old inputs and paying with them would be wrong.
        fetched = false; amount = ""; billRows = emptyList(); fetchErr = null
    }

    // Loads the biller catalogue once per composition; any exception is swallowed and resp stays
    // null.
    LaunchedEffect(Unit) { try { resp = ApiClient.service.bbpsBillers() } catch (e: Exception) { } }
    // Requests the profile when missing; the LPG confirmation reads its balance and unsettled
    // values.
    LaunchedEffect(Unit) { if (vm.me == null) vm.loadMe() }

    // If the selected category has no billers, take the matching category
    // from the loaded response so the operator list is filled.
    LaunchedEffect(resp, category?.key) {
        // Nothing to fill while no category is chosen.
        val key = category?.key ?: return@LaunchedEffect
        // Only a category with an empty biller list is replaced, and only by a response entry with
        // the same key and at least one biller; otherwise the current one stays.
        if (category?.billers.isNullOrEmpty()) {
            val fresh = resp?.categories?.firstOrNull { it.key == key }
            if (fresh != null && fresh.billers.isNotEmpty()) category = fresh
        }
    }

    // Restarts whenever the biller code changes. A null code gives null. An available operator
    // gives null, an unavailable one gives its reason, and a failed call gives null, so the
    // warning banner shows only for a reported outage.
    LaunchedEffect(biller?.code) {            // operator health
        downReason = biller?.code?.let {
            try { val s = ApiClient.service.operatorStatus(it, "bbps"); if (s.available) null else s.reason } catch (e: Exception) { null }
        }
    }
    LaunchedEffect(biller?.code) {            // LPG states
        // States are fetched only for the "HPG" biller and only while the list is empty, so later
        // selections reuse the loaded list.
        if (biller?.code == "HPG" && lpgStates.isEmpty()) {
            try { lpgStates = ApiClient.service.lpgStates().data } catch (e: Exception) { }
        }
    }

    // These values are recomputed on every recomposition from the current biller, so they change
    // as soon as another operator is picked.
    val optInput = biller?.opt_input?.takeIf { it.isNotBlank() } ?: "Consumer / Account number"
    val isLpg = biller?.code == "HPG"
    // The second field is required only when opt_input2, trimmed, equals "1"; any other value or
    // null leaves it optional.
    val extraRequired = biller?.opt_input2?.trim() == "1"
    val optMsg = biller?.opt_msg?.takeIf { it.isNotBlank() } ?: "Mobile Number"
    // Only an explicit true selects the fetch path; false or null shows a typed amount field.
    val needsFetch = biller?.bill_fetch == true
    // Inputs filled (second field only when the operator requires it)
    val canPay = biller != null && number.isNotBlank() && (!extraRequired || extra.isNotBlank())
    // Bill-fetch operators need a fetched bill first
    val payReady = biller != null && (!needsFetch || fetched)
    // An empty or non-numeric amount becomes 0.0, which hides the summary; for example "1450"
    // gives 1450.0 and "abc" gives 0.0.
    val amt = amount.toDoubleOrNull() ?: 0.0

    // Back from the form returns to the grid and clears the category and form; back from the grid
    // leaves the screen.
    BrandScaffold("Bill Payment", onBack = {
        when (step) {
            Step.FORM -> { step = Step.CATEGORY; category = null; clearForm() }
            Step.CATEGORY -> onBack()
        }
    }) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            Column(Modifier.fillMaxSize()) {
                // The weighted column takes the space left by the scaffold and scrolls on its own.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(13.dp)
                ) {
                    // The header appears only in the form step; it is absent when no category was
                    // found for the tapped key.
                    category?.let { if (step != Step.CATEGORY) CatHeader(it) }
                    when (step) {
                        // chunked(2) turns the 11 categories into five full rows and a last row
                        // with one card.
                        Step.CATEGORY -> BBPS_CATEGORIES.chunked(2).forEach { pair ->
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                pair.forEach { (key, label) ->
                                    Card(Modifier.weight(1f).clickable {
                                            onSelected(key)
                                            // Picks the matching response category; if the
                                            // response has not loaded, an empty one with the tile's
                                            // key waits for the catch-up effect to fill it.
                                            category = resp?.categories?.firstOrNull { it.key == key } ?: BbpsCategory(key, label, emptyList())
                                            step = Step.FORM
                                        },
                                        shape = RoundedCornerShape(13.dp),
                                        colors = CardDefaults.cardColors(containerColor = Color.White),
                                        elevation = CardDefaults.cardElevation(1.dp)) {
                                        // Icon and tint come from the category key, so they show
                                        // even when the response lacks that category.
                                        val (icon, tint) = catStyle(key)
                                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                            Box(Modifier.size(36.dp).clip(RoundedCornerShape(11.dp)).background(tint.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
                                                Icon(icon, null, tint = tint, modifier = Modifier.size(20.dp))
                                            }
                                            Spacer(Modifier.width(10.dp))
                                            Text(label, color = accent, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, modifier = Modifier.weight(1f), maxLines = 1)
                                        }
                                    }
                                }
                                // Fills the empty half of a one-card row so that card keeps half
                                // width instead of stretching across the row.
                                if (pair.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                        Step.FORM -> {
                            // Operator picker
                            Card(
                                shape = RoundedCornerShape(14.dp),
                                colors = CardDefaults.cardColors(containerColor = Color.White),
                                elevation = CardDefaults.cardElevation(1.dp),
                                onClick = { billerOpen = true }
                            ) {
                                // Tapping the card opens the operator dialog, which is composed
                                // outside the scaffold.
                                Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(biller?.name ?: "Select operator",
                                        color = if (biller == null) muted else accent, fontSize = 15.sp,
                                        fontWeight = if (biller == null) FontWeight.Medium else FontWeight.SemiBold,
                                        modifier = Modifier.weight(1f))
                                    Icon(Icons.Default.ArrowDropDown, null, tint = muted)
                                }
                            }
                            // Local copy so the delegated state can be smart-cast to non-null
                            // inside the block.
                            val r = downReason
                            if (r != null) {
                                Text(r, color = Color(0xFFD4883A), fontSize = 12.5.sp,
                                    modifier = Modifier.fillMaxWidth()
                                        .background(Color(0xFFFFE2C2), RoundedCornerShape(12.dp)).padding(12.dp))
                            }

                            Label(optInput)
                            // For bill-fetch billers, any edit drops a fetched bill so a new fetch
                            // is needed before paying.
                            OutlinedTextField(
                                value = number, onValueChange = { number = it; if (needsFetch) invalidate() },
                                singleLine = true, modifier = Modifier.fillMaxWidth(), colors = bbpsFieldColors(accent)
                            )

                            // The three levels are picked in order; each field opens the shared
                            // picker dialog by naming its level in lpgPick.
                            if (isLpg) {
                                Label("State")
                                LpgPickField(lpgState.ifEmpty { "Select state" }, lpgState.isNotEmpty(), accent,
                                    onClick = { lpgPick = "state" })
                                Label("District")
                                LpgPickField(lpgDistrict.ifEmpty { "Select district" }, lpgDistrict.isNotEmpty(), accent,
                                    onClick = { lpgPick = "district" })
                                Label("LPG Dealer")
                                LpgPickField(lpgDealerName.ifEmpty { "Select dealer" }, lpgDealerName.isNotEmpty(), accent,
                                    onClick = { lpgPick = "dealer" })
                            }
                            Label(optMsg)
                            // Edits here also invalidate a fetched bill, for the same reason as
                            // the first field.
                            OutlinedTextField(
                                value = extra, onValueChange = { extra = it; if (needsFetch) invalidate() },
                                singleLine = true, modifier = Modifier.fillMaxWidth(), colors = bbpsFieldColors(accent)
                            )

                            // Fetch bill (post-pay) or enter amount (pre-pay)
                            if (needsFetch) {
                                Label("Bill Amount")
                                // Rows exist only when the fetch returned more than one bill.
                                if (billRows.isNotEmpty()) {
                                    // With rows and no lock, each bill is a radio choice; a choice
                                    // copies its index-3 amount string into amount, and the row
                                    // matching that string is highlighted.
                                    if (!amountLocked) {
                                        // multiple bills → radio picker
                                        billRows.forEach { row ->
                                            Row(Modifier.fillMaxWidth()
                                                    .background(if (amount == row.getOrNull(3)) Color(0xFFEAF5F0) else Color.White, RoundedCornerShape(12.dp))
                                                    .padding(12.dp),
                                                verticalAlignment = Alignment.CenterVertically) {
                                                RadioButton(
                                                    selected = amount == row.getOrNull(3), onClick = { amount = row.getOrNull(3) ?: "" },
                                                    colors = RadioButtonDefaults.colors(selectedColor = primary))
                                                // Shows the row's first two entries; the customer
                                                // name at index 2 is not displayed.
                                                Text("📅 ${row.getOrNull(0)}   👤 ${row.getOrNull(1)}", color = accent, fontSize = 13.sp, modifier = Modifier.weight(1f))
                                                Text("₹${row.getOrNull(3) ?: "—"}", color = accent, fontWeight = FontWeight.SemiBold)
                                            }
                                        }
                                    } else {
                                        // Read-only: a locked bill amount cannot be edited.
                                        OutlinedTextField(amount, { amount = it }, singleLine = true, readOnly = true,
                                            modifier = Modifier.fillMaxWidth(), colors = bbpsFieldColors(accent))
                                    }
                                } else {
                                    // No rows: shows the single fetched amount, or stays empty
                                    // before a fetch.
                                    OutlinedTextField(amount, { amount = it }, singleLine = true, readOnly = true,
                                        modifier = Modifier.fillMaxWidth(), colors = bbpsFieldColors(accent))
                                }
                                // Local copy so the delegated state can be smart-cast for display.
                                val err = fetchErr
                                if (err != null) {
                                    Text(err, color = Color(0xFFE5484D), fontSize = 12.sp,
                                        modifier = Modifier.fillMaxWidth()
                                            .background(Color(0xFFFFE7E7), RoundedCornerShape(8.dp)).padding(10.dp))
                                }
                                // The fetch button is dimmed only when the first field is blank;
                                // it is also inert while a fetch is running.
                                Box(
                                    Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp))
                                        .background(if (number.isBlank()) accent.copy(alpha = 0.4f) else accent)
                                        .clickable(enabled = number.isNotBlank() && !fetching) {
                                            // Clears the old error and blocks repeat taps before
                                            // the request starts.
                                            fetchErr = null
                                            fetching = true
                                            // The inputs this fetch is for; a reply that comes after
                                            // either was edited belongs to the old ones and is dropped.
                                            val n = number; val x = extra
                                            scope.launch {
                                                try {
                                                    // biller!! holds here because this button only
                                                    // exists when needsFetch is true, and that requires
                                                    // a non-null biller. Both inputs are trimmed; the
                                                    // second one is sent as mobile.
                                                    val f = ApiClient.service.billFetch(mapOf(
                                                        "biller_id" to biller!!.code,
                                                        "account_number" to n.trim(),
                                                        "mobile" to x.trim(),
                                                        "mode" to "offline"))
                                                    if (number != n || extra != x) { fetching = false; return@launch }
                                                    val o = f.output_parsed
                                                    // A fetch counts only when the call succeeded,
                                                    // parsed output exists and fetch_status is
                                                    // "SUCCESS"; any other case shows the popup.
                                                    if (f.success && o != null && o.fetch_status == "SUCCESS") {
                                                        amountLocked = o.bill_cnt?.toIntOrNull() == 1
                                                        // The bill count comes from bill_cnt when it parses;
                                                        // otherwise it is 1 if a top-level amount exists and
                                                        // 0 if not. For example, bill_cnt "3" gives 3, and a
                                                        // null bill_cnt with an amount gives 1.
                                                        val bc = o.bill_cnt?.toIntOrNull() ?: (if (o.amount != null) 1 else 0)
                                                        if (bc <= 1) {
                                                            // The top-level amount is used first, else the first
                                                            // bill's amount, each divided by 100 with two
                                                            // decimals: 145000 becomes "1450.00". If neither
                                                            // exists, the amount stays empty.
                                                            amount = o.amount?.let { "%.2f".format(it / 100) }
                                                                ?: o.bill_details?.firstOrNull()?.bill_amount?.let { "%.2f".format(it / 100) } ?: ""
                                                            billRows = emptyList()
                                                        } else {
                                                            // Several bills become rows and the amount is
                                                            // cleared, so the user must pick one; a missing
                                                            // amount in a row formats as "0.00".
                                                            billRows = o.bill_details.orEmpty().map { listOf(it.bill_date ?: "", it.bill_period ?: "", it.customer_name ?: "", "%.2f".format((it.bill_amount ?: 0.0) / 100)) }
                                                            amount = ""
                                                        }
                                                        // A fetch with neither an amount nor rows is
                                                        // reported as not found; otherwise the bill counts
                                                        // as fetched.
                                                        if (amount.isBlank() && billRows.isEmpty()) fetchPopup = "Bill details not found." else fetched = true
                                                    } else fetchPopup = "Bill details not found."
                                                } catch (e: Exception) { fetchPopup = "Bill details not found." }
                                                // Runs after both success and any caught exception,
                                                // so the button always re-enables.
                                                fetching = false
                                            }
                                        }.padding(vertical = 14.dp),
                                    contentAlignment = Alignment.Center
                                ) { Text("🔍  Fetch Bill", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                            } else {
                                // Billers without a fetch take a freely typed amount; only the
                                // placeholder differs for LPG.
                                Label(if (isLpg) "Enter Amount (₹)" else "Amount (₹)")
                                OutlinedTextField(
                                    value = amount, onValueChange = { amount = it },
                                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                                    placeholder = { Text(if (isLpg) "e.g. 1450" else "Enter amount") },
                                    prefix = { Text("₹") }, colors = bbpsFieldColors(accent)
                                )
                            }

                            // Summary
                            if (biller != null && amt > 0) {
                                // Both amount lines repeat amt; the commission and service charge
                                // rows are fixed text.
                                Column(Modifier.fillMaxWidth().background(Color(0xFFF2F6F5), RoundedCornerShape(13.dp)).padding(14.dp)) {
                                    Summary("Bill Amount", "₹%.2f".format(amt), muted, accent)
                                    Summary("Commission (BBPS)", "included", muted, primary)
                                    Summary("Service Charge", "₹0.00", muted, accent)
                                    Text("Approximate final charges may vary.", color = muted, fontSize = 10.5.sp, modifier = Modifier.padding(top = 6.dp))
                                    Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                                        Text("You Pay", color = accent, fontSize = 13.5.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                        Text("₹%.2f".format(amt), color = accent, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                                    }
                                }
                            }

                            // Remembered inside the form branch, so the flag is dropped when the
                            // step leaves FORM and starts false on return.
                            var showConfirm by remember { mutableStateOf(false) }

                            // Closes the dialog, returns to the grid with the form cleared, then
                            // calls onDone; it is reached from the pay button or from the LPG
                            // dialog.
                            fun payAction() {
                                showConfirm = false
                                step = Step.CATEGORY; category = null; clearForm()
                                onDone()
                            }
                            // Enabled only when the required inputs are filled, an amount above 0
                            // is set and, for bill-fetch billers, a bill was fetched.
                            Box(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp))
                                    .background(if (canPay && payReady && amt > 0) primary else primary.copy(alpha = 0.4f))
                                    .clickable(enabled = canPay && payReady && amt > 0) {
                                        if (vm.me == null) { vm.loadMe() }
                                        // LPG billers go through the confirmation dialog first;
                                        // all others run payAction at once.
                                        if (isLpg) showConfirm = true else payAction()
                                    }
                                    .padding(vertical = 14.dp),
                                contentAlignment = Alignment.Center
                            ) { Text(if (isLpg && canPay) "★  Pay  ₹%.0f".format(amt) else "★  Proceed to Pay",
                                    color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                            // Shown under the button only for LPG billers; payReady is true for
                            // them once any biller is set, because they take a typed amount.
                            if (isLpg && payReady) Text("Average delivery time — 5 Days", color = muted,
                                fontSize = 12.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                            if (showConfirm) {
                                // Balance plus unsettled, each null read as 0, and 0 when no
                                // profile is loaded: balance 120.5 with unsettled 30 gives 150.5.
                                val refundable = vm.me?.let { (it.balance ?: 0.0) + (it.unsettled ?: 0.0) } ?: 0.0
                                // The confirm and dismiss slots hold empty boxes, so the dialog
                                // closes only by dismissal or proceeds through the text link
                                // below.
                                AlertDialog(
                                    onDismissRequest = { showConfirm = false },
                                    shape = RoundedCornerShape(18.dp),
                                    containerColor = Color.White,
                                    title = { Text("LPG Refund Policy", color = Color(0xFFE0A21E),
                                        fontSize = 16.sp, fontWeight = FontWeight.Bold) },
                                    text = {
                                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                            Text("Amount will be refunded within 26 hours, including a confirmation call from below 9494 on your status.",
                                                color = Color(0xFF2E3E40), fontSize = 14.sp)
                                            Text("More details:", color = Color(0xFF2E3E40), fontSize = 14.sp)
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Text("0000000000", color = Color(0xFF1E74D2), fontSize = 14.sp,
                                                    fontWeight = FontWeight.SemiBold)
                                                Spacer(Modifier.width(4.dp))
                                                Text("call for more info.", color = Color(0xFF2E3E40), fontSize = 14.sp)
                                            }
                                            // The raw Double goes into the template, so 150.5
                                            // prints as "150.5" and 0.0 as "0.0", not with two
                                            // decimals.
                                            Text("A total of ₹$refundable will be refunded within 26 hours of refund.",
                                                color = Color(0xFF2E3E40), fontSize = 14.sp)
                                            Text("HP Gas Bill Payment Amount: ₹0.00", color = Color(0xFF2E3E40), fontSize = 14.sp)
                                            Text("HP Gas Bill Payment Charge: ₹0.00", color = Color(0xFF2E3E40), fontSize = 14.sp)
                                            // Prints the typed amount as a raw Double: "1450"
                                            // prints as "1450.0".
                                            Text("UPI Amount with fee: ₹$amt", color = Color(0xFF2E3E40), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                            Spacer(Modifier.height(6.dp))
                                            // The only control in the dialog that continues to
                                            // payAction.
                                            Text("Say Thank You", color = Color(0xFF1E74D2), fontSize = 14.sp,
                                                fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.End).clickable { payAction() })
                                        }
                                    },
                                    confirmButton = { Box(Modifier) }, dismissButton = { Box(Modifier) })
                            }

                            Text("Please read \"Terms of Use\" before payment. Visit \"Frequently Asked Questions\" for more details.",
                                color = muted, fontSize = 11.sp, modifier = Modifier.fillMaxWidth())

                        }
                    }
                    // Bottom spacing so the last text is not flush with the edge when scrolled.
                    Spacer(Modifier.height(20.dp))
                }
            }
        }
    }

    // Operator list dialog
    if (billerOpen) {
        // Case-insensitive substring match on the name; billers with a null name never appear,
        // even with an empty query, and an empty query lists all named billers.
        val list = (category?.billers ?: emptyList()).filter { it.name?.contains(billerQuery, ignoreCase = true) == true }
        // Both dismissal paths also clear the query, so the next opening shows the full list.
        AlertDialog(onDismissRequest = { billerOpen = false; billerQuery = "" },
            confirmButton = {}, dismissButton = { TextButton(onClick = { billerOpen = false; billerQuery = "" }) { Text("Cancel") } },
            title = { Text("Select operator") },
            text = {
                Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedTextField(billerQuery, { billerQuery = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Search operator…") },
                        leadingIcon = { Icon(Icons.Default.Search, null, tint = muted) })
                    // Tapping a biller changes biller.code, which restarts the status check and,
                    // for "HPG", the states load.
                    list.forEach { op ->
                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                                .clickable {
                                    // A new operator clears both inputs and the whole LPG chain,
                                    // then drops any fetched bill; the cached states list is kept.
                                    biller = op; billerOpen = false; billerQuery = ""
                                    number = ""; extra = ""
                                    lpgState = ""; lpgDistrict = ""; lpgDealerName = ""
                                    lpgDistricts = emptyList(); lpgDealers = emptyList()
                                    invalidate()
                                }
                                .padding(horizontal = 10.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text("⚡", color = Color(0xFFFFC44B), modifier = Modifier.padding(end = 10.dp))
                            Text(op.name ?: op.code ?: "", color = accent, fontSize = 14.sp, modifier = Modifier.weight(1f))
                        }
                    }
                }
            })
    }

    // LPG dealer picker (dependent: state → district → dealer)
    lpgPick?.let { field ->
        var q by remember(field) { mutableStateOf("") }
        // Each item is a value paired with a label; states and districts use the name for both,
        // and a dealer uses its code and "name · code".
        val items: List<Pair<String, String>> = when (field) {
            "state" -> lpgStates.map { it to it }
            "district" -> lpgDistricts.map { it to it }
            else -> lpgDealers.map { (it.code ?: "") to "${it.name ?: ""}  ·  ${it.code ?: ""}" }
        }
        // The search matches the label, so dealers can be found by name or code; q is remembered
        // per level and starts empty when another level opens.
        val filtered = items.filter { it.second.contains(q, ignoreCase = true) }
        AlertDialog(
            onDismissRequest = { lpgPick = null }, confirmButton = {},
            dismissButton = { TextButton(onClick = { lpgPick = null }) { Text("Cancel") } },
            title = { Text(when (field) { "state" -> "Select state"; "district" -> "Select district"; else -> "Select dealer" }) },
            text = {
                Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    OutlinedTextField(q, { q = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Search…") }, leadingIcon = { Icon(Icons.Default.Search, null, tint = muted) })
                    // A dealer choice stores the label text before the separator as the name, or
                    // the code if that is blank, and puts the code into the second input; it then
                    // drops any fetched bill.
                    filtered.forEach { (code, label) ->
                        Text(label, color = accent, fontSize = 14.sp,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                                .clickable {
                                    // Each level clears the levels below it before its list is
                                    // requested, so a stale district or dealer cannot remain
                                    // selected.
                                    when (field) {
                                        "state" -> {
                                            lpgState = code; lpgDistrict = ""; lpgDealerName = ""; lpgDistricts = emptyList(); lpgDealers = emptyList(); lpgPick = null
                                            // Districts load in the background; a failure leaves
                                            // the list empty.
                                            scope.launch { try { lpgDistricts = ApiClient.service.lpgDistricts(code).data } catch (e: Exception) { } }
                                        }
                                        "district" -> {
                                            lpgDistrict = code; lpgDealerName = ""; lpgDealers = emptyList(); lpgPick = null
                                            // The district is normalised before the dealer call:
                                            // dots and apostrophes are removed and spaces become
                                            // underscores, so "New St. Ann's" becomes
                                            // "New_St_Anns".
                                            scope.launch { try { val d = code.replace(".","").replace("'","").replace(" ","_")
                                                // Reads lpgState when the coroutine runs, which is
                                                // the state that was set before this district was
                                                // chosen.
                                                lpgDealers = ApiClient.service.lpgDealers(lpgState, d).data } catch (e: Exception) { } }
                                        }
                                        else -> { lpgDealerName = label.substringBefore("  ·  ").ifBlank { code }; extra = code; invalidate(); lpgPick = null }
                                    }
                                }.padding(horizontal = 10.dp, vertical = 12.dp))
                    }
                }
            })
    }

    // Any fetch failure message opens this dialog; OK or dismissal clears it.
    fetchPopup?.let {
        AlertDialog(onDismissRequest = { fetchPopup = null },
            confirmButton = { TextButton(onClick = { fetchPopup = null }) { Text("OK") } },
            icon = { Icon(Icons.Default.Info, null, tint = Color(0xFF1A74C8)) }, title = { Text("Bill Fetch") },
            text = { Text(it) },
            shape = RoundedCornerShape(18.dp))
    }
    // OK also sends the flow back to the grid with the form cleared; dismissal only closes the
    // dialog.
    resultMsg?.let { msg ->
        AlertDialog(onDismissRequest = { resultMsg = null },
            confirmButton = { TextButton(onClick = { resultMsg = null; step = Step.CATEGORY; category = null; clearForm() }) { Text("OK") } },
            title = { Text("Bill Payment") }, text = { Text(msg) })
    }
}

/**
 * White fields with a light border that switches to the given colour on focus; every field in the
 * form uses it.
 */
@Composable internal fun bbpsFieldColors(focus: Color) = OutlinedTextFieldDefaults.colors(
    unfocusedContainerColor = Color.White, focusedContainerColor = Color.White,
    unfocusedBorderColor = Color(0xFFE9EDF3), focusedBorderColor = focus)

/**
 * Accepts a null category and then shows the default icon and an empty label.
 */
@Composable
internal fun CatHeader(c: BbpsCategory?) {
    val (icon, tint) = catStyle(c?.key)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(tint.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = tint, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(10.dp))
        Text(c?.label ?: "", color = Color(0xFF141A2E), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun Label(text: String) = Text(text, color = Color(0xFF64748B), fontSize = 11.5.sp,
    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))

/**
 * The whole row is clickable and calls onClick; active switches the border and text to the darker
 * colours.
 */
@Composable
internal fun LpgPickField(value: String, active: Boolean, accent: Color, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .border(1.5.dp, if (active) accent else Color(0xFFE2E8F0), RoundedCornerShape(12.dp))
            .clickable { onClick() }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(value, modifier = Modifier.weight(1f), color = if (active) Color(0xFF141A2E) else Color(0xFF64748B), fontSize = 14.sp)
        Icon(Icons.Default.ArrowDropDown, null, tint = Color(0xFF64748B))
    }
}

/**
 * One label and value row for the summary block, with the label taking the remaining width.
 */
@Composable
private fun Summary(k: String, v: String, muted: Color, accent: Color) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        Text(k, modifier = Modifier.weight(1f), color = muted, fontSize = 12.5.sp)
        Text(v, color = accent, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
    }
}
