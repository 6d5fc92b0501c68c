/*
 * Pieces shared by the screens: the licence lock screen, the branded top-bar scaffold, a full-screen
 * spinner, the initial-letter avatar and the rupee formatter.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A stateless lock screen: lock icon, the given title, a fixed inactive-licence message and a
 * Retry button whose only action is calling onRetry. Whether the lock ever lifts therefore rests
 * wholly on the caller re-checking the licence and composing something else.
 */
@Composable
fun LicenseLockScreen(title: String, onRetry: () -> Unit) {
    // spacedBy with CenterVertically does two things: it keeps 16 dp between the children and
    // centres the whole group in the available height.
    Column(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Default.Lock, null, Modifier.size(56.dp), tint = RedC)
        Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("This app's licence is inactive. Please contact your provider.", color = Muted, textAlign = TextAlign.Center)
        Button(onClick = onRetry) { Text("Retry") }
    }
}

/** A top bar with back, title and actions; the content is laid out below the bar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrandScaffold(title: String, onBack: (() -> Unit)?, actions: @Composable RowScope.() -> Unit = {},
                  content: @Composable (PaddingValues) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        // The navigation slot stays empty when onBack is null, so a root screen shows no arrow.
        // The arrow's "Back" content description is what the UI tests click.
        TopAppBar(title = { Text(title, fontWeight = FontWeight.Bold) }, actions = actions, navigationIcon = {
            if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
        })
        // weight(1f) gives the content all the height left under the bar. The bar sits above the
        // content rather than over it, so the content receives zero padding.
        Box(Modifier.weight(1f)) { content(PaddingValues(0.dp)) }
    }
}

@Composable
fun FullScreenLoading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun Avatar(name: String, color: Color, sizeDp: Int) {
    // The circle uses the colour at 15% alpha and the letter uses the full colour, so one colour
    // gives both shades.
    Box(Modifier.size(sizeDp.dp).background(color.copy(alpha = 0.15f), CircleShape), contentAlignment = Alignment.Center) {
        // Shows the first character after trimming, upper-cased; an empty or all-blank name gives
        // "#". The font is 40% of the size, so sizeDp 40 draws the letter at 16 sp, and "  asha"
        // shows "A".
        Text(name.trim().take(1).uppercase().ifEmpty { "#" }, color = color, fontWeight = FontWeight.Bold, fontSize = (sizeDp * 0.4).sp)
    }
}

/** A rupee amount with grouping and two decimals: 1234.5 gives "₹1,234.50". */
fun inr(amount: Double): String = "₹%,.2f".format(amount)
