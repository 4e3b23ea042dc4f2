/*
 * Serves as a printed start and not as a set of assertions. It waits up to twenty seconds for
 * "Inicio", prints each semantics root as an indented tree of texts with clickable nodes marked,
 * and draws the decor view into a PNG. NATIVE graphics mode makes the drawing real pixels, and the
 * qualifiers fix the screen at 360 by 640 dp at xhdpi, so every run renders the same layout size.
 */
package com.melnemex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (see README): MainActivity under Robolectric with the API stand-in on this machine and
 * the API setting pointed at it. It lets the first screen settle, prints its texts and buttons and
 * saves a screenshot to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ZunoStart {
    @get:Rule val compose = mainThreadComposeRule()

    @Test
    fun start() {
        println("API stand-in: ${StandIns.api.baseUrl}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Inicio")).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForIdle()
            println("SCREEN")
            // onAllNodes reads the merged tree by default, so texts merged into a clickable parent
            // print on that parent's line and not on separate lines.
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root -> print(root, "  ") }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // createBitmap rejects a zero width or height, so this step relies on the decor
                // view having been laid out before onActivity runs.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // mkdirs creates target/screenshots under the working directory when it is
                // missing, and the output stream overwrites any earlier start.png.
                val file = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("SCREENSHOT ${file.absolutePath} ${bitmap.width}x${bitmap.height}")
            }
        }
    }

    private fun print(node: SemanticsNode, indent: String) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        // A node counts as a button when it has a click action. A node with neither text nor
        // description prints nothing, but its children are still walked two spaces deeper.
        val button = hasClickAction().matches(node)
        if (texts.isNotEmpty()) println(indent + (if (button) "[button] " else "") + texts.joinToString(" / "))
        node.children.forEach { print(it, "$indent  ") }
    }
}
