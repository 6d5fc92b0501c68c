/*
 * Uses the Retry button as the sign that the lock screen is up, then lists every text in the
 * unmerged semantics tree. It then renders the activity's decor view into an ARGB bitmap and
 * writes it as a PNG. Nothing is asserted beyond the 15 second wait; the run only reports what it
 * finds.
 */
package com.business.goter

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.business.goter.stubs.StubServers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start (not part of the test run: `mvn -q test -Dtest=StartApp`): starts the stub
 * servers on 127.0.0.1, runs MainActivity under Robolectric, prints the text the screen shows and
 * saves target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        StubServers.fresh()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Retry").fetchSemanticsNodes().isNotEmpty() }
            // The unmerged tree lists each text separately instead of folding labels into their
            // button. Each node's Text is a list, so the lists are flattened.
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
            println("---- MainActivity shows ----\n" + texts.joinToString("\n") + "\n----------------------------")
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                // The wait above means the decor view has been laid out, so its width and height
                // are non-zero, as createBitmap requires.
                val img = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(img))
                val out = File("target/screenshots").apply { mkdirs() }
                // PNG is lossless, so the quality argument of 100 has no effect.
                File(out, "start.png").outputStream().use { img.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Saved ${File(out, "start.png").absolutePath}")
            }
        }
    }
}
