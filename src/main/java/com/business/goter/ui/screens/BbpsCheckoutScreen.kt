/*
 * A two-step bill-payment screen. First a grid of category tiles, then a form where the user picks
 * a biller and enters a number, an optional registration value and an amount. Every value lives in
 * remembered local state, and the derived flags recompute from cat.key on each recomposition.
 * Choosing a tile calls clearForm, sets cat and switches to the form step. Submit packs the
 * entered values into a PendingPayment on the view model and then calls onCheckout, so the
 * checkout flow reads vm.pending only after it has been filled.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.business.goter.data.BbpsBillersResponse
import com.business.goter.data.BbpsCategory
import com.business.goter.data.Biller
import com.business.goter.data.LpgDealer
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.PendingPayment
import com.business.goter.ui.theme.LocalAccent

/**
 * Shows either the category grid or the form, depending on step. Step.CATEGORY is the starting
 * state, and only a tile click moves to Step.FORM.
 */
@Composable
private fun BbpsScreen(vm: AppViewModel, onBack: () -> Unit, onOpen: (String) -> Unit, onCheckout: () -> Unit, ink: Color) {
    val primary = LocalAccent.current
    val muted = Color(0xFF9AA3B2)
    var step by remember { mutableStateOf(Step.CATEGORY) }
    // Starts as a category with an empty key and no billers, so every key-derived flag below is
    // false until a tile is chosen.
    var cat by remember { mutableStateOf(BbpsCategory("", "", emptyList())) }
    var biller by remember { mutableStateOf<Biller?>(null) }
    var number by remember { mutableStateOf("") }
    var extra by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var fetched by remember { mutableStateOf(false) }
    var amountLocked by remember { mutableStateOf(false) }
    var billRows by remember { mutableStateOf<List<List<String>>>(emptyList()) }
    var fetchErr by remember { mutableStateOf("") }
    var lpgState by remember { mutableStateOf("") }    // LPG state → district → dealer cascade
    var lpgDistrict by remember { mutableStateOf("") }
    var lpgDealerName by remember { mutableStateOf("") }
    var lpgDistricts by remember { mutableStateOf<List<String>>(emptyList()) }
    var lpgDealers by remember { mutableStateOf<List<LpgDealer>>(emptyList()) }
    var data by remember { mutableStateOf<BbpsBillersResponse?>(null) }
    var billRefid by remember { mutableStateOf("") }
    var downReason by remember { mutableStateOf<String?>(null) }
    // The same label is used for the number field and as the key of that value in the submitted
    // fields list.
    val numLabel = categoryFieldLabel(cat.key)
    // Categories such as "dth", "fastag" and "wallet" hide the second input field.
    val noNumberMeta = cat.key == "dth" || cat.key == "fastag" || cat.key == "wallet"
    // Gas cylinder categories carry no registration field.
    val isLpg = cat.key == "lpg_pipe" || cat.key == "lpggas" || cat.key.startsWith("bkt_") ||
                cat.key.endsWith("_gas") || cat.key == "commercial_gases"
    // Shown only when neither exclusion applies. For example, "dth" sets noNumberMeta and
    // "piped_gas" ends with "_gas" so it is LPG, and both give false.
    val hasExtra = !noNumberMeta && !isLpg
    val extraLabel = registrationLabel(cat.key)
    val bankComplaintCat = cat.key == "bank_complaints"
    // Controls whether a fetched bill card can appear. For example, "bankloan_x" matches the
    // prefix and gives true, while "loan" matches exactly.
    val useFetch = cat.key == "credit_emi" || cat.key == "loan" ||
        cat.key.startsWith("bankloan_") || cat.key.startsWith("loan_") || bankComplaintCat
    val showAmount = biller != null
    // An empty or unparsable amount becomes 0.0, which keeps Submit disabled because the button
    // needs at least 1.0.
    val amt = amount.toDoubleOrNull() ?: 0.0

    // Resets every per-biller value. It leaves cat, step, data, billRefid and downReason
    // unchanged.
    fun clearForm() { biller = null; number = ""; extra = ""; amount = ""; fetched = false; amountLocked = false; billRows = emptyList(); fetchErr = ""; lpgState = ""; lpgDistrict = ""; lpgDealerName = ""; lpgDistricts = emptyList(); lpgDealers = emptyList() }

    Scaffold { pad ->
    Column(Modifier.padding(pad).fillMaxSize().background(Color(0xFFF4F6FA)).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        when (step) {
            Step.CATEGORY -> {
                Text("Select bill category", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(14.dp))
                // Splits the tiles into rows of three. Ten categories, for example, give rows of
                // 3, 3, 3 and 1.
                BBPS_CATEGORIES.chunked(3).forEach { row ->
                    Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { (key, label) ->
                            val (icon, c) = catStyle(key)
                            // Each tile takes weight 1, so the three slots in a row share the
                            // width equally.
                            Surface(Modifier.weight(1f).clickable {
                                // Google Play Card is its own full flow, not a generic bill-pay form.
                                if (key == "playcode") { onOpen("googleplay"); return@clickable }
                                // Clearing runs before cat changes, so values typed under an
                                // earlier category are not carried into the new form.
                                clearForm()
                                // Resolve from the live dynamic data when present, else the static tile.
                                cat = data?.categories?.find { it.key == key } ?: BbpsCategory(key, label, emptyList())
                                step = Step.FORM
                            }, shape = RoundedCornerShape(16.dp), color = Color.White, shadowElevation = 2.dp) {
                                Column(Modifier.padding(vertical = 16.dp, horizontal = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                    Box(Modifier.size(44.dp).clip(CircleShape).background(c.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) { Icon(icon, null, tint = c, modifier = Modifier.size(22.dp)) }
                                    Spacer(Modifier.height(8.dp))
                                    Text(label, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                                }
                            }
                        }
                        // Pads short rows with empty weighted slots. A last row of one tile gets
                        // two spacers, so that tile keeps the same width as the tiles above it.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
            Step.FORM -> {
                CatHeader(cat)
                Spacer(Modifier.height(14.dp))
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color.White, shadowElevation = 2.dp) {
                    Column(Modifier.padding(16.dp)) {
                      Text("Enter details", color = ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                      Spacer(Modifier.height(12.dp))

                      // Picking a different biller clears the number, extra, amount and any
                      // fetched result, so values entered for one biller are never submitted with
                      // another.
                      BillerPicker(ink, cat.billers, biller, onSelect = { b -> biller = b; number = ""; extra = ""; amount = ""; fetched = false; billRows = emptyList(); fetchErr = "" })

                      if (biller != null) {
                        Spacer(Modifier.height(12.dp))
                        // The keyboard depends on the category: "lpg_pipe" gets a text keyboard,
                        // "postpaid_mobile" a phone keyboard, and every other category a numeric
                        // one.
                        FancyBillField(number, { number = it }, numLabel, primary,
                            keyboardType = when {
                                cat.key == "lpg_pipe" -> KeyboardType.Text
                                cat.key == "postpaid_mobile" -> KeyboardType.Phone
                                else -> KeyboardType.Number
                            },
                            story = lpgNumberStory(cat.key))
                        if (hasExtra) {
                            Spacer(Modifier.height(10.dp))
                            FieldBox(ink, extraLabel, extra, { extra = it }, KeyboardType.Text)
                        }

                        // Keeps only digits and the decimal point, so "₹12.50" becomes "12.50",
                        // which parses to 12.5.
                        if (showAmount) { Spacer(Modifier.height(12.dp)); FieldBox(ink, "Amount", amount, { amount = it.filter { c -> c.isDigit() || c == '.' } }, KeyboardType.Number) }

                        // Only a fetch that succeeded shows its result card.
                        if (fetchErr.isNotBlank()) { Spacer(Modifier.height(8.dp)); Text(fetchErr, color = Color(0xFFC62828), fontSize = 12.sp) }
                        // The card appears only for fetch-type categories after a fetch has been
                        // marked done and has returned at least one row.
                        if (useFetch && fetched && billRows.isNotEmpty()) {
                            Spacer(Modifier.height(10.dp))
                            // Each row is read as a label and value pair. getOrNull means a row
                            // with one entry shows its label and a blank value, and an empty row
                            // shows nothing in either column.
                            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = Color(0xFFF0F7F0)) { Column(Modifier.padding(10.dp)) { billRows.forEach { r -> Row { Text(r.getOrNull(0).orEmpty(), color = muted, fontSize = 12.sp, modifier = Modifier.weight(1f)); Text(r.getOrNull(1).orEmpty(), color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) } } } }
                        }
                      } // end: biller selected
                    }
                }

                // Reason the biller can't be paid right now, if any.
                downReason?.let { reason ->
                    Spacer(Modifier.height(14.dp))
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFFEECEC)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.ErrorOutline, null, Modifier.size(18.dp), tint = Color(0xFFDC2626))
                        Spacer(Modifier.width(8.dp))
                        Text(reason, color = Color(0xFFB91C1C), fontSize = 12.5.sp)
                    }
                }

                // Submit appears only after a biller has been chosen, the same condition that
                // reveals the input fields.
                if (showAmount) {
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = {
                        val fields = buildList {
                            add("Biller" to (biller?.name ?: ""))
                            add(numLabel to number)
                            if (hasExtra) add(extraLabel to extra)
                            billRows.forEach { add(it.getOrNull(0).orEmpty() to it.getOrNull(1).orEmpty()) }
                        }
                        vm.pending = PendingPayment("bbps", "Bill Payment", biller?.name ?: "", fields, biller!!.code ?: "", number, amt, extra = extra.ifBlank { null }, refid = billRefid, downReason = downReason, needsPin = vm.me?.has_pin == true)
                        onCheckout()
                    }, Modifier.fillMaxWidth().height(52.dp), enabled = amt >= 1.0, shape = RoundedCornerShape(14.dp)) { Text("Submit") }
                }
            }
        }
    }
    }
}
