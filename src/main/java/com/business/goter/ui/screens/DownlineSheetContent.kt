/*
 * Renders the sheet body for one downline member: a letter avatar, the member's name and formatted
 * balance, then buttons to add or debit funds and to activate or deactivate the account. The class
 * keeps no state of its own. Each button writes the member into one of the MutableState holders it
 * was given, then sets sheetMember to null. Whatever observes those holders decides what happens
 * next.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.Member

/**
 * fundDir and fundMember are always written together by the fund buttons, so a reader of both sees
 * the direction and member from the same click.
 */
class DownlineSheetContent(private val member: Member, private val primary: Color, private val fundDir: MutableState<String>, private val fundMember: MutableState<Member?>, private val sheetMember: MutableState<Member?>, private val toggleMember: MutableState<Member?>) {

    @Composable
    operator fun invoke(modalScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(primary.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center
                ) {
                    // First letter of the name, or '#' when there is none
                    val initial = member.name?.trim()?.firstOrNull() ?: '#'
                    Text(initial.toString().uppercase(), fontSize = 18.sp, fontWeight = FontWeight.Black, color = primary)
                }
                Spacer(Modifier.width(12.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(member.name ?: "—", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Ink)
                    // The pattern groups thousands and keeps two decimals using the default
                    // locale, so 1234567.5 shows as 1,234,567.50 under comma grouping.
                    val balance = "%,.2f".format(member.balance)
                    Text("Balance ₹$balance", fontSize = 12.sp, color = Muted)
                }
            }
            Spacer(Modifier.height(18.dp))
            // Keying remember on member keeps one lambda across recompositions but rebuilds it
            // when a different member is shown, since the lambda captures member. sheetMember is
            // cleared last, after the fund target is set.
            val onAdd = remember(member) { { fundDir.value = "add"; fundMember.value = member; sheetMember.value = null } }
            ActionButton(Icons.Default.AccountBalanceWallet, "Add balance", GreenC, onAdd)
            Spacer(Modifier.height(10.dp))
            // Same handoff as adding, except fundDir is set to "debit".
            val onDebit = remember(member) { { fundDir.value = "debit"; fundMember.value = member; sheetMember.value = null } }
            ActionButton(Icons.Default.RemoveCircleOutline, "Debit balance", OrangeC, onDebit)
            Spacer(Modifier.height(10.dp))
            // Both branches write the same toggleMember and clear sheetMember; only the icon,
            // label and color follow member.active.
            if (member.active) {
                val onDeactivate = remember(member) { { toggleMember.value = member; sheetMember.value = null } }
                ActionButton(Icons.Default.Block, "Deactivate account", RedC, onDeactivate)
            } else {
                val onActivate = remember(member) { { toggleMember.value = member; sheetMember.value = null } }
                ActionButton(Icons.Default.CheckCircle, "Activate account", GreenC, onActivate)
            }
        }
    }
}
