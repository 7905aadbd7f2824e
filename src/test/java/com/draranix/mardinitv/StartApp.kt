/*
 * Sets the screen qualifiers before launching, so the activity starts on the chosen screen, then
 * polls the compose tree for the tagged card before reading anything. Texts come from a recursive
 * walk over each root's unmerged semantics tree, and the picture comes from drawing the activity's
 * decor view onto an ARGB bitmap of the same size.
 */
package com.draranix.mardinitv

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidkeystore.AndroidKeyStoreStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: opens the app as a user would (a phone, or a television with
 * -Dtelevision=true), waits for the catalogue, prints the texts on screen and writes a PNG of the
 * window to target/. Left out of the plain test run.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Registers the in-memory AndroidKeyStore provider before launch, since Robolectric has
        // none and a lookup of that provider during start-up would otherwise throw.
        AndroidKeyStoreStub.install()
        val tv = System.getProperty("television").toBoolean()
        // The leading + adds these qualifiers to the current configuration; the television variant
        // also sets the television UI mode.
        RuntimeEnvironment.setQualifiers(if (tv) "+w960dp-h540dp-land-television" else "+w411dp-h891dp-port")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("card-noticias")).fetchSemanticsNodes().isNotEmpty() }
            Thread.sleep(1500)
            compose.waitForIdle()
            println("=== Artin TV (${if (tv) "televisión" else "teléfono"}) ===")
            // The unmerged tree is used so that texts merged into a parent node are still visited
            // node by node.
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::printTexts)
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/start-${if (tv) "tv" else "phone"}.png")
                // The quality argument has no effect on lossless PNG.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("PNG: ${file.absolutePath}")
            }
        }
    }

    /**
     * Prints a node's texts before those of its children, depth first.
     */
    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach(::printTexts)
    }
}
