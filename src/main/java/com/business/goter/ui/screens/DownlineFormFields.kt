/*
 * Lays out the input part of a downline balance form: a header with the member and balance, an
 * amount field, a masked PIN field, an optional note and an error line. The caller owns all four
 * MutableState holders. Each field writes its filtered text straight back into its holder, so the
 * caller reads cleaned values on submit. The caller sets err to show the red message. isAdd only
 * switches the header word between To and From.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.Member

/**
 * Amount is whole digits only. A paste of 1,250.50 is stored as 125050, and the 7-digit cap keeps
 * the largest value at 9999999.
 */
@Composable
private fun DownlineFormFields(
    isAdd: Boolean,
    member: Member,
    amount: MutableState<String>,
    pin: MutableState<String>,
    note: MutableState<String>,
    err: MutableState<String?>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null name shows as a dash. The balance is grouped and fixed to two decimals, so
        // 12345.5 prints as 12,345.50 under the default locale.
        Text("${if (isAdd) "To" else "From"}: ${member.name ?: "—"}  ·  Bal ₹${
            String.format("%,.2f", member.balance)
        }", color = Muted, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        // Digits only, at most 7 of them
        OutlinedTextField(
            value = amount.value, onValueChange = { v ->
                amount.value = v.filter(Char::isDigit).take(7)
            }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Amount") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true, shape = RoundedCornerShape(12.dp),
        )
        Spacer(Modifier.height(10.dp))
        // Digits only, at most 4 of them
        OutlinedTextField(
            value = pin.value, onValueChange = { v ->
                pin.value = v.filter(Char::isDigit).take(4)
            }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Admin PIN") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true, shape = RoundedCornerShape(12.dp),
        )
        Spacer(Modifier.height(10.dp))
        // Any characters are allowed, but typed or pasted text is cut to its first 120 characters.
        OutlinedTextField(
            value = note.value, onValueChange = { v ->
                note.value = v.take(120)
            }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Note (optional)") },
            singleLine = true, shape = RoundedCornerShape(12.dp),
        )
        // Copying the value into a local lets the null check smart-cast it for the Text below.
        // When there is no error, the spacer and message are left out entirely.
        val errVal = err.value
        if (errVal != null) {
            Spacer(Modifier.height(8.dp))
            Text(errVal, color = RedC, fontSize = 12.sp)
        }
    }
}
