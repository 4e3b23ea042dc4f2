/*
 * Launches MainActivity under Robolectric and prints the screen texts twice: once when idle, and
 * again after nine seconds on the compose clock. The test passes when the later texts include
 * "Inicio".
 */
package com.melnemex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallShowsSplashThenShell() {
        compose.waitForIdle()
        println("SPLASH ${compose.activity.screenTexts()}")
        // Advances the compose main clock, not wall time, so the timed splash can end without the
        // test really waiting.
        compose.mainClock.advanceTimeBy(9_000)
        compose.waitForIdle()
        val shell = compose.activity.screenTexts()
        println("SHELL $shell")
        assertTrue(shell.toString(), "Inicio" in shell)
    }
}
