/*
 * Helpers of the other bill-payment screen versions (BbpsCheckoutScreen.kt, BbpsFormContent.kt):
 * field labels by category key, the biller picker, the two text fields, and the label/value rows of
 * a fetched bill.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import com.business.goter.data.Biller
import org.json.JSONArray

/**
 * The branches are checked in order and the first match wins. For example, "bankloan_x" gives
 * "Loan Account Number", "piped_gas" gives "LPG / Consumer ID", and an unlisted key such as
 * "wallet" gives "Customer ID". The checkout screen also uses this label as the key of the number
 * in its submitted fields.
 */
internal fun categoryFieldLabel(key: String): String = when {
    key == "postpaid" || key == "postpaid_mobile" -> "Mobile Number"
    key == "landline" -> "Landline Number"
    key == "fastag" -> "Vehicle Number"
    key == "dth" -> "Subscriber ID"
    key == "insurance" -> "Policy Number"
    key == "loan" || key == "credit_emi" || key.startsWith("loan_") || key.startsWith("bankloan_") -> "Loan Account Number"
    key == "lpg" || key == "lpggas" || key == "lpg_pipe" || key.endsWith("_gas") -> "LPG / Consumer ID"
    key == "electricity" || key == "water" -> "Consumer Number"
    else -> "Customer ID"
}

/**
 * Only "insurance" asks for a date of birth. Every other key gets the mobile label.
 */
internal fun registrationLabel(key: String): String =
    if (key == "insurance") "Date of Birth (DD-MM-YYYY)" else "Registered Mobile Number"

/** A hint under the number field for gas categories; null elsewhere. */
internal fun lpgNumberStory(key: String): String? =
    if (key == "lpg" || key == "lpggas" || key == "lpg_pipe" || key.endsWith("_gas")) "The ID is printed on your gas book and on the last cylinder bill." else null

/** Each object of the bill's data becomes label/value rows, one per field. */
internal fun rowsFromBill(data: JSONArray?): List<List<String>> = buildList {
    // A null array gives zero iterations and an empty list, and entries that are not objects are
    // skipped.
    for (i in 0 until (data?.length() ?: 0)) {
        val o = data?.optJSONObject(i) ?: continue
        // Underscores become spaces and only the first letter is capitalised, so "bill_amount"
        // becomes "Bill amount". optString turns a number such as 450.5 into "450.5". The rows
        // follow the order of keys().
        o.keys().forEach { k -> add(listOf(k.replace('_', ' ').replaceFirstChar { it.uppercase() }, o.optString(k))) }
    }
}

/**
 * Each entry shows the biller's name, or else its code, or else nothing. A tap closes the menu
 * before calling onSelect. An empty billers list opens an empty menu.
 */
@Composable
internal fun BillerPicker(ink: Color, billers: List<Biller>, selected: Biller?, onSelect: (Biller) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        // "Select biller" is the placeholder until a biller is chosen. The boolean passed
        // alongside tells LpgPickField whether a real value is shown.
        LpgPickField(selected?.name ?: "Select biller", selected != null, ink) { open = true }
        DropdownMenu(open, { open = false }) {
            billers.forEach { b -> DropdownMenuItem(text = { Text(b.name ?: b.code.orEmpty()) }, onClick = { open = false; onSelect(b) }) }
        }
    }
}

@Composable
internal fun FancyBillField(value: String, onValueChange: (String) -> Unit, label: String, accent: Color,
                            keyboardType: KeyboardType, story: String?) {
    // A null story passes null as supportingText, so no helper line is reserved under the field.
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), singleLine = true, label = { Text(label) },
        supportingText = story?.let { { Text(it) } }, colors = bbpsFieldColors(accent),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType))
}

@Composable
internal fun FieldBox(ink: Color, label: String, value: String, onValueChange: (String) -> Unit, keyboardType: KeyboardType) {
    // This field has the same single-line form as FancyBillField but takes its colours from ink
    // and has no supporting text.
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(label) }, colors = bbpsFieldColors(ink), keyboardOptions = KeyboardOptions(keyboardType = keyboardType))
}
