/*
 * Runs the Compose UI behind a license lock flag kept in AppViewModel. On first composition it
 * connects ApiClient's inactive-license callback to that flag, applies any stored lock, loads
 * branding, then rechecks the license every ten minutes while the effect runs. When locked, a lock
 * screen with a retry action replaces the app; otherwise navigation runs inside UpdateGate.
 */
package com.business.goter

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.business.goter.data.ApiClient
import com.business.goter.data.LicenseCheck
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.GoterTheme
import com.business.goter.ui.screens.LicenseLockScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val vm: AppViewModel = viewModel()
            val scope = rememberCoroutineScope()

            LaunchedEffect(Unit) {
                // The callback captures this vm, so ApiClient can lock the UI from outside
                // composition.
                ApiClient.onLicenseInactive = { vm.licenseLocked = true }
                if (LicenseCheck.locked(applicationContext)) vm.licenseLocked = true
                vm.loadBranding()
                // Re-vérifie périodiquement (toutes les 10 min) le statut de licence
                while (true) {
                    // The first check runs immediately and the next comes 600_000 ms (ten minutes)
                    // later; this loop only ever sets the lock, never clears it.
                    if (LicenseCheck.check(applicationContext)) vm.licenseLocked = true
                    delay(600_000)
                }
            }

            GoterTheme(vm.primaryColor) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    if (vm.licenseLocked) {
                        // The title prefers the branding app_name and falls back to vm.appName
                        // when branding is null.
                        LicenseLockScreen(
                            vm.branding?.app_name ?: vm.appName,
                            {
                                scope.launch {
                                    // Here the check's result is assigned directly, so this retry
                                    // path is the only one in this code that clears the lock, and
                                    // branding is reloaded only then.
                                    val stillLocked = LicenseCheck.check(applicationContext, true)
                                    vm.licenseLocked = stillLocked
                                    if (!stillLocked) vm.loadBranding()
                                }
                            }
                        )
                    } else {
                        UpdateGate(vm) {
                            AppNav(vm)
                        }
                    }
                }
            }
        }
    }
}
