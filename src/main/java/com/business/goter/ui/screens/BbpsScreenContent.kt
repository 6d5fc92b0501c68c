package com.business.goter.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.Biller
import com.business.goter.data.LpgDealer

/**
 * Renders a search field above a height-capped, scrollable list of billers. All state lives in the
 * caller's MutableState holders, so every write here goes back to the caller. The field only
 * updates billerQuery and never filters, so any narrowing of the list must already be done in the
 * filtered argument.
 */
@Composable
private fun BbpsScreenContent(
    filtered: List<Biller>,
    muted: Color,
    billerQuery: MutableState<String>,
    ink: Color,
    biller: MutableState<Biller?>,
    billerOpen: MutableState<Boolean>,
    number: MutableState<String>,
    extra: MutableState<String>,
    lpgState: MutableState<String>,
    lpgDistrict: MutableState<String>,
    lpgDealerName: MutableState<String>,
    lpgDistricts: MutableState<List<String>>,
    lpgDealers: MutableState<List<LpgDealer>>,
    fetched: MutableState<Boolean>,
    amount: MutableState<String>,
    billRows: MutableState<List<List<String>>>,
    fetchErr: MutableState<String>,
) {
    Column {
        // Reading billerQuery.value during composition subscribes this composable to it, so each
        // keystroke recomposes it with the new text.
        OutlinedTextField(
            value = billerQuery.value,
            onValueChange = { billerQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search biller") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        // An empty list, whether no billers exist or none match, shows a muted message in place of
        // the list.
        if (filtered.isEmpty()) {
            Text(
                text = "No biller found",
                modifier = Modifier.padding(vertical = 14.dp),
                color = muted,
                fontSize = 13.sp,
            )
        } else {
            // A LazyColumn inside a Column needs a bounded height; the 320 dp cap supplies it, and
            // rows past that height scroll inside the list.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 320.dp),
            ) {
                // Rows are keyed only by position. A biller with a null name shows as a blank row
                // that can still be clicked.
                items(filtered) { item ->
                    Text(
                        text = item.name ?: "",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Selecting a biller closes the picker and clears all entered and fetched data
                                biller.value = item
                                billerOpen.value = false
                                // Clearing the query means no old search text is left when the
                                // picker opens again.
                                billerQuery.value = ""
                                number.value = ""
                                extra.value = ""
                                lpgState.value = ""
                                lpgDistrict.value = ""
                                lpgDealerName.value = ""
                                // Emptying the district and dealer lists stops options loaded for
                                // the previous biller from appearing under the new one.
                                lpgDistricts.value = emptyList()
                                lpgDealers.value = emptyList()
                                // Resetting fetched together with amount, billRows and fetchErr
                                // returns the form to its pre-fetch state, so old bill details or
                                // errors are not shown for the new biller.
                                fetched.value = false
                                amount.value = ""
                                billRows.value = emptyList()
                                fetchErr.value = ""
                            }
                            .padding(vertical = 13.dp),
                        color = ink,
                        fontSize = 14.sp,
                    )
                    // A faint, mostly transparent black line separates the rows.
                    HorizontalDivider(color = Color(0x11000000))
                }
            }
        }
    }
}
