/*
 * Renders the bill-payment form for one category. While the category has no billers it shows
 * either a spinner or an empty message. Otherwise it shows a biller picker, the number field, then
 * either the LPG State → District → Dealer pickers or a second input, a fetch button and the
 * amount field. Every value lives in MutableState holders owned by the caller, and this composable
 * only reads and writes them. Pickers are requested by setting billerOpen or lpgPick rather than
 * being drawn here. Editing an input clears the fetched bill, and a fetch fills billRows,
 * billRefid, amount and amountLocked from the response.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.business.goter.data.BbpsBillersResponse
import com.business.goter.data.BbpsCategory
import com.business.goter.data.ApiClient
import com.business.goter.data.Biller

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The flags isHpGas, hasExtra, useFetch, inputsReady and showAmount arrive precomputed and are
 * never derived here, so changing when a section appears means changing what the caller passes.
 */
@Composable
internal fun BbpsFormContent(
    cat: MutableState<BbpsCategory?>, data: MutableState<BbpsBillersResponse?>, biller: MutableState<Biller?>,
    lpgState: MutableState<String>, lpgDistrict: MutableState<String>, number: MutableState<String>,
    extra: MutableState<String>, billerQuery: MutableState<String>, billerOpen: MutableState<Boolean>,
    billRows: MutableState<List<List<String>>>, billRefid: MutableState<String>, amountLocked: MutableState<Boolean>,
    fetched: MutableState<Boolean>, fetching: MutableState<Boolean>, fetchErr: MutableState<String?>,
    fetchPopup: MutableState<String?>, amount: MutableState<String>, lpgDealerName: MutableState<String>,
    lpgPick: MutableState<String?>, ink: Color, muted: Color, primary: Color,
    numLabel: String, extraLabel: String, isHpGas: Boolean, hasExtra: Boolean,
    useFetch: Boolean, inputsReady: Boolean, showAmount: Boolean, scope: CoroutineScope,
) {
    Column(Modifier.padding(18.dp)) {
        // A null category is treated the same as one with no billers.
        val billers = cat.value?.billers ?: emptyList()
        if (billers.isEmpty()) {
            // A null data means the billers response has not arrived yet, which separates "still
            // loading" from a genuinely empty list.
            if (data.value == null) Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp)); Text("Loading billers…", color = Color(0xFF8A94A6), fontSize = 13.sp)
            } else Text("No billers available for this category.", color = Color(0xFF8A94A6), fontSize = 13.sp)
        } else {
            // ── Biller ──
            Label("Biller")
            // Tapping only clears the search text and raises billerOpen. No list is drawn here,
            // and the chosen biller comes back through biller.
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFF7F9FC))
                    .border(1.dp, Color(0xFFE9EDF3), RoundedCornerShape(12.dp))
                    .clickable { billerQuery.value = ""; billerOpen.value = true }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight pushes the dropdown arrow to the right edge, and maxLines = 1 keeps
                // long biller names from wrapping.
                Text(biller.value?.name ?: "Select biller", modifier = Modifier.weight(1f),
                    color = if (biller.value != null) ink else Color(0xFF94A3B8), fontSize = 15.sp, maxLines = 1)
                Icon(Icons.Default.ArrowDropDown, null, tint = muted)
            }

            // ── Number ──
            if (biller.value != null) {
                Spacer(Modifier.height(12.dp))
                Label(numLabel)
                // When opt_input_type is "number", only digits are kept, so "12 34-5" becomes
                // "12345". Otherwise leading and trailing spaces are trimmed. Any edit also clears
                // the earlier fetch result so a stale bill cannot be paid against a new number.
                OutlinedTextField(
                    value = number.value,
                    onValueChange = {
                        number.value = if (biller.value?.opt_input_type == "number") it.filter { c -> c.isDigit() } else it.trim()
                        // editing the number invalidates any previously fetched bill → force a fresh Fetch
                        fetched.value = false; amount.value = ""; billRows.value = emptyList(); fetchErr.value = null
                    },
                    placeholder = { Text("Enter $numLabel", fontSize = 14.sp, color = Color(0xFF94A3B8)) },
                    leadingIcon = { Icon(Icons.Default.Person, null, tint = primary) },
                    keyboardOptions = KeyboardOptions(keyboardType = if (biller.value?.opt_input_type == "number") KeyboardType.Number else KeyboardType.Text),
                    singleLine = true, shape = RoundedCornerShape(12.dp), colors = bbpsFieldColors(primary), modifier = Modifier.fillMaxWidth(),
                )

                // ── LPG gas: State → District → Dealer ──
                if (isHpGas) {
                    Spacer(Modifier.height(12.dp))
                    Label("State")
                    // Each LPG step appears only after the previous one has a value: district
                    // after state, dealer after district.
                    val stName = lpgState.value
                    // The Boolean marks whether a real value is shown, as opposed to the
                    // placeholder. The click only records which list to open through lpgPick.
                    LpgPickField(stName.ifBlank { "Select state" }, stName.isNotBlank(), primary) { lpgPick.value = "state" }

                    if (stName.isNotBlank()) {
                        Spacer(Modifier.height(12.dp))
                        Label("District")
                        val distName = lpgDistrict.value
                        LpgPickField(distName.ifBlank { "Select district" }, distName.isNotBlank(), primary) { lpgPick.value = "district" }
                    }

                    // The dealer row is gated on the district alone, not nested inside the state
                    // check.
                    if (lpgDistrict.value.isNotBlank()) {
                        Spacer(Modifier.height(12.dp))
                        Label("Gas Agency Code (Dealer)")
                        // The dealer code is stored in extra, the same holder the second input
                        // uses for other billers, so it becomes the third argument of the fetch.
                        // It is shown as "Name  ·  code".
                        val da = extra.value
                        LpgPickField(if (da.isNotBlank()) "${lpgDealerName.value}  ·  $da" else "Select dealer", da.isNotBlank(), primary) { lpgPick.value = "dealer" }
                    }
                } else if (hasExtra) {
                    Spacer(Modifier.height(12.dp))
                    Label(extraLabel)
                    // This mirrors the number field, using opt_input2_type for the digits-only
                    // rule, and it also forces a fresh fetch.
                    OutlinedTextField(
                        value = extra.value,
                        onValueChange = {
                            extra.value = if (biller.value?.opt_input2_type == "number") it.filter { c -> c.isDigit() } else it.trim()
                            fetched.value = false; amount.value = ""; billRows.value = emptyList(); fetchErr.value = null
                        },
                        placeholder = { Text(extraLabel, fontSize = 14.sp, color = Color(0xFF94A3B8)) },
                        keyboardOptions = KeyboardOptions(keyboardType = if (biller.value?.opt_input2_type == "number") KeyboardType.Number else KeyboardType.Text),
                        singleLine = true, shape = RoundedCornerShape(12.dp), colors = bbpsFieldColors(primary), modifier = Modifier.fillMaxWidth(),
                    )
                }

                // ── Fetch bill details ──
                if (useFetch && !fetched.value) {
                    Spacer(Modifier.height(16.dp))
                    // The button is disabled while a request runs or the inputs are incomplete.
                    // The whole block disappears once fetched is true, and only an edit brings it
                    // back.
                    Button(
                        enabled = !fetching.value && inputsReady,
                        onClick = {
                            scope.launch {
                                // Results are reset before the request so that rows, refid or a
                                // locked amount from an earlier bill cannot survive a failed
                                // fetch.
                                fetching.value = true; fetchErr.value = null; billRows.value = emptyList(); billRefid.value = ""; amountLocked.value = false
                                // The biller is read when the click happens, so the request uses
                                // whichever biller is selected at that moment.
                                val b = biller.value!!
                                // The inputs this fetch is for; a reply that comes after either
                                // was edited belongs to the old ones and is dropped.
                                val n = number.value; val x = extra.value
                                try {
                                    val j = ApiClient.bbpsFetchBill(b.biller_id, n, x)
                                    if (number.value != n || extra.value != x) { fetching.value = false; return@launch }
                                    // A "NEGATIVE" status shows the first remark, or a fallback
                                    // text if it is blank. In that case fetched stays false and
                                    // the button remains available.
                                    if (j?.optString("status") == "NEGATIVE")
                                        fetchErr.value = (j.optJSONArray("remarks")?.optString(0).orEmpty())
                                            .ifBlank { "Unable to fetch the bill details." }
                                    else {
                                        // Bill rows come from the response's "data" array, and the
                                        // refid defaults to an empty string when it is absent.
                                        billRows.value = rowsFromBill(j?.optJSONArray("data"))
                                        billRefid.value = j?.optString("refid").orEmpty()
                                        // The amount is locked only when billAmount parses as a
                                        // number. If it is missing or non-numeric, the field stays
                                        // editable and amount keeps its current value.
                                        amountLocked.value = j?.optString("billAmount")?.toDoubleOrNull() != null
                                        // Shown with two decimals, so "1499.75" stays "1499.75".
                                        j?.optString("billAmount")?.toDoubleOrNull()?.let { amount.value = "%.2f".format(it) }
                                        fetched.value = true
                                    }
                                } catch (e: Exception) { fetchErr.value = e.message }
                                // This runs after both success and a caught exception, so the
                                // spinner always stops. An exception's message becomes the error
                                // text.
                                fetching.value = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        shape = RoundedCornerShape(13.dp),
                    ) {
                        // While a request runs, the button label is replaced by a small white
                        // spinner.
                        if (fetching.value) Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
                            Spacer(Modifier.width(8.dp)); Text("Fetching…")
                        } else Text("FETCH BILL DETAILS", fontWeight = FontWeight.SemiBold)
                    }
                    // The error sits inside the fetch block, so it disappears together with the
                    // button once a fetch succeeds.
                    fetchErr.value?.let { Spacer(Modifier.height(10.dp)); Text(it, color = Color(0xFFDC2626), fontSize = 12.sp) }
                }

                // ── Bill details + amount ──
                if (showAmount) {
                    // Each row is a label/value pair, and a missing entry renders as an empty
                    // string rather than failing.
                    if (billRows.value.isNotEmpty()) {
                        Spacer(Modifier.height(14.dp))
                        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFF0FDF4)).padding(12.dp)) {
                            billRows.value.forEach { row ->
                                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                                    Text(row.getOrNull(0) ?: "", color = Color(0xFF15803D), fontSize = 12.sp, modifier = Modifier.weight(1f))
                                    Text(row.getOrNull(1) ?: "", color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    // The label tells the user when the amount came from the bill and cannot be
                    // changed.
                    Label(if (amountLocked.value) "Bill amount (fixed)" else "Amount")
                    // Input is reduced to digits and the decimal point and capped at ten
                    // characters (seven rupee digits, the point and paise), so "1,000.50" becomes
                    // "1000.50". When amountLocked is true the field is read-only and keeps the
                    // fetched amount.
                    OutlinedTextField(
                        value = amount.value, onValueChange = {
                            amount.value = it.filter { c -> c.isDigit() || c == '.' }.take(10)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = amountLocked.value,
                        singleLine = true,
                        placeholder = { Text("0", fontSize = 15.sp, color = Color(0xFF94A3B8)) },
                        prefix = { Text("₹ ", fontSize = 15.sp) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        shape = RoundedCornerShape(12.dp), colors = bbpsFieldColors(primary),
                    )
                }
            }
        }
    }
}
