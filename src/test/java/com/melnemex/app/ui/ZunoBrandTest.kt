/*
 * Composes ZunoBrand in bare activities and reads the texts on screen: by default "ZUNO" shows up
 * twice, and with showName = false it shows up once. Each variant gets its own activity, so the
 * first composition doesn't affect the second.
 */
package com.melnemex.app.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.melnemex.app.screenTexts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ZunoBrandTest {
    @Test
    fun brandShowsIconAndNameOnlyWhenAsked() {
        // Each case gets its own activity, whose first composition needs no frame.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ZunoBrand() }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("ZUNO", "ZUNO"), activity.screenTexts())
        val iconOnly = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        iconOnly.setContent { ZunoBrand(showName = false) }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("ZUNO"), iconOnly.screenTexts())
    }
}
