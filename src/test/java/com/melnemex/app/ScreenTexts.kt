package com.melnemex.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.test.StandardTestDispatcher

/** Texts and content descriptions in the semantics trees of an activity's Compose views. */
fun Activity.screenTexts(): List<String> {
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += it }
        node.children.forEach(::walk)
    }
    fun find(view: View) {
        if (view is RootForTest) walk(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))
    }
    find(window.decorView)
    return texts
}

/**
 * The compose rule for tests that start MainActivity. Its effects run on a standard test
 * dispatcher, on the main thread; on the default unconfined one, a coroutine that comes back from
 * an IO context goes on recomposing on the IO thread.
 */
@OptIn(ExperimentalTestApi::class)
fun mainThreadComposeRule() = createEmptyComposeRule(StandardTestDispatcher())

/** Waits until a node of the screen shows the text. */
fun ComposeTestRule.awaitText(text: String) = waitUntil(15_000) {
    onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
}

/** Waits until a node shows the text, then taps it. */
fun ComposeTestRule.tapText(text: String) {
    awaitText(text)
    onNodeWithText(text).performClick()
}
