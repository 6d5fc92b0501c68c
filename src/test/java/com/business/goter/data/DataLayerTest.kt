/*
 * Calls LicenseCheck and ApiClient directly, with runBlocking and no UI, against fresh stubs that
 * refuse the licence. The tests check that check returns true when the licence is refused and that
 * the lock persists. They also check that answers are reused until forced, that an unreachable
 * server also locks, and that an inactive-licence reply reaches ApiClient.onLicenseInactive. The
 * last one checks that AppViewModel.api surfaces the server's refusal message.
 */
package com.business.goter.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.business.goter.stubs.StubServers
import com.business.goter.ui.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun refusedLicenceLocksAndIsStoredForTheNextStart() {
        StubServers.fresh()
        assertFalse(LicenseCheck.locked(context))
        assertTrue(runBlocking { LicenseCheck.check(context) })
        assertTrue(LicenseCheck.locked(context))
    }

    @Test fun aCheckReusesTheLastAnswerUnlessForced() {
        StubServers.fresh()
        val asked = StubServers.license.requestCount
        // Two checks send only one request, because the second reuses the stored answer.
        runBlocking { LicenseCheck.check(context); LicenseCheck.check(context) }
        assertEquals(asked + 1, StubServers.license.requestCount)
        runBlocking { LicenseCheck.check(context, force = true) }
        assertEquals(asked + 2, StubServers.license.requestCount)
    }

    @Test fun noAnswerFromTheLicenceServerLocks() {
        StubServers.fresh()
        val url = System.getProperty("goter.license_server")
        // Nothing listens on port 1, so the connection fails. The finally block restores the
        // property so later tests reach the stubs again.
        System.setProperty("goter.license_server", "http://127.0.0.1:1/api/license")
        try { assertTrue(runBlocking { LicenseCheck.check(context) }) } finally { System.setProperty("goter.license_server", url) }
    }

    @Test fun licenceInactiveAnswerReachesOnLicenseInactive() {
        StubServers.fresh().licenseActive = false
        var called = false
        ApiClient.onLicenseInactive = { called = true }
        // runCatching swallows any error the refused call raises, since only the callback matters.
        // Resetting the callback to null keeps it from firing in later tests.
        runCatching { runBlocking { ApiClient.service.bbpsBillers() } }
        ApiClient.onLicenseInactive = null
        assertTrue(called)
    }

    @Test fun aRefusedCallCarriesTheServersMessage() {
        StubServers.fresh()
        val e = runCatching { runBlocking { AppViewModel().api { it.login(LoginReq("9876543210", "wrong", null)) } } }.exceptionOrNull()
        assertEquals("Invalid mobile or password", e?.message)
    }
}
