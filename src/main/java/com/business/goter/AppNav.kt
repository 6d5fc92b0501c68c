/*
 * UpdateGate puts an update notice in place of the app while the payments server requires a newer
 * version than this build. AppNav leads from login to a plain home, and from home to bill payment
 * and team management; each screen's back returns home.
 */
package com.business.goter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.screens.BbpsScreen
import com.business.goter.ui.screens.BrandScaffold
import com.business.goter.ui.screens.DownlineScreen
import com.business.goter.ui.screens.LoginScreen

/**
 * Shows content unless the server's min_version_code is strictly greater than this build's
 * VERSION_CODE. A missing branding or a missing min_version_code counts as 0, so content shows
 * while branding is loading. For example, 12 against a build of 10 shows the notice, and 10
 * against 10 shows content. Because branding is Compose state, the gate recomposes when it
 * arrives.
 */
@Composable
fun UpdateGate(vm: AppViewModel, content: @Composable () -> Unit) {
    // Runs once each time the gate enters composition, and skips the request when branding is
    // already held. loadBranding swallows errors, so a failed load leaves branding null and the
    // app usable.
    LaunchedEffect(Unit) { if (vm.branding == null) vm.loadBranding() }
    val b = vm.branding
    if ((b?.min_version_code ?: 0) > BuildConfig.VERSION_CODE) {
        Column(Modifier.fillMaxSize().padding(32.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
            Text("Update required", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Falls back to a fixed text when the server sends no update_message.
            Text(b?.update_message ?: "Please update the app to continue.", textAlign = TextAlign.Center)
        }
    } else content()
}

@Composable
fun AppNav(vm: AppViewModel) {
    // rememberSaveable keeps the current screen across configuration changes and saved-state
    // restore. Any value other than "login", "bbps" or "team", including "home", falls to the else
    // branch and shows the home screen.
    var screen by rememberSaveable { mutableStateOf("login") }
    when (screen) {
        "login" -> LoginScreen(vm) { screen = "home" }
        "bbps" -> BbpsScreen(vm, onBack = { screen = "home" })
        "team" -> DownlineScreen(vm, onBack = { screen = "home" })
        else -> BrandScaffold(vm.appName, onBack = null) { _ ->
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both home buttons only change screen, so the target screen is composed fresh and
                // its remembered state starts over.
                Button(onClick = { screen = "bbps" }, Modifier.fillMaxWidth()) { Text("Bill Payment") }
                Button(onClick = { screen = "team" }, Modifier.fillMaxWidth()) { Text("Manage Team") }
            }
        }
    }
}
