/*
 * Launches the real MainActivity against fresh stubs, whose licence answer is a refusal. The first
 * test checks that the app opens on the lock screen under the server's name and colour, that Retry
 * asks the licence server again yet stays locked, and that the lock is stored. A second test walks
 * the committed R class by reflection and compares each id with the packaged resources.
 */
package com.business.goter

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.business.goter.data.LicenseCheck
import com.business.goter.stubs.StubServers
import com.business.goter.ui.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule, because ActivityScenario supplies the content rather than setContent.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** The refused licence locks the app under the server's branding; Retry re-asks and stays locked. */
    @Test fun startsLockedUnderBrandingAndRetryStaysLocked() {
        StubServers.fresh()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Retry").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Demo Recharge").assertExists()
            // ViewModelProvider on the activity yields the AppViewModel kept in the activity's
            // store, so the colour read here is the one held there.
            scenario.onActivity { assertEquals(Color(0xFF0F766E), ViewModelProvider(it)[AppViewModel::class.java].primaryColor) }
            // Taking the count first lets the wait below detect the new request that Retry
            // triggers.
            val asked = StubServers.license.requestCount
            compose.onNodeWithText("Retry").performClick()
            compose.waitUntil(10_000) { StubServers.license.requestCount > asked }
            compose.waitForIdle()
            compose.onNodeWithText("Retry").assertExists()
            assertTrue(LicenseCheck.locked(ApplicationProvider.getApplicationContext<Context>()))
        }
    }

    /** The committed R.java and the ids in the packaged resources (pinned by res/values/public.xml) agree. */
    @Test fun committedRMatchesThePackagedResources() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        for (type in R::class.java.declaredClasses) for (f in type.fields) {
            val id = f.getInt(null)
            assertEquals(type.simpleName, res.getResourceTypeName(id))
            // R field names use underscores where resource names may have dots, so dots are turned
            // into underscores before comparing: an entry "a.b" must match the field a_b.
            assertEquals(f.name, res.getResourceEntryName(id).replace('.', '_'))
        }
    }
}
