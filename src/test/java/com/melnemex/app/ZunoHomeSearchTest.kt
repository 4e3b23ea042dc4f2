/*
 * Drives MainActivity through home and search and checks only what reaches the screen and the
 * video site's request log. It covers a discovery card search that pages on scroll, typed
 * suggestions, a query with no matches, recent searches, and the membership dialog for a signed-in
 * account without one. Each test touches StandIns.api before launching, which lazily starts both
 * servers and sets the system properties the app's settings come from. The rule from
 * mainThreadComposeRule keeps recomposition on the main thread while the network calls return.
 */
package com.melnemex.app

import android.content.Context
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melnemex.app.engine.MelneMexPlaybackContext
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home and search in the shell, against the API and video-site stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ZunoHomeSearchTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aDiscoveryCardSearchesAndTheEndOfTheResultsLoadsTheNextPage() {
        // This has to happen before the launch, so that the settings already point at the servers
        // when the activity starts.
        StandIns.api
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Descubre")
            compose.onNodeWithText("Top Colombia").performClick()
            compose.awaitText("Luna de arena")
            // Polls the video site's request log until the thumbnail of the first result has been
            // fetched, so images load from the results and not just titles.
            compose.waitUntil(15_000) { "/vi/zv000000001/hqdefault.jpg" in StandIns.videoSite.requests }
            // The first page and its continuation hold 10 of the 13 matches; the end of the list
            // asks for the rest, the playlist among them.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(9)
            // Index 12 exists only once the next page has arrived, so the scroll is retried until
            // it stops throwing. Thirteen matches give indices 0 to 12.
            compose.waitUntil(15_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(12) }.isSuccess }
            compose.awaitText("Vallenato de siempre")
            compose.awaitText("Lista • 3 videos")
        }
    }

    @Test
    fun typingSuggestsASuggestionSearchesAndAQueryWithoutMatchesSaysSo() {
        StandIns.api
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Descubre")
            val field = compose.onNode(hasSetTextAction())
            field.performTextInput("bacha")
            compose.tapText("bachata del puerto")
            compose.awaitText("Rafa Almonte")
            // The same field node is reused: clearing it removes the suggestion before the query
            // with no matches is sent through the IME action.
            field.performTextClearance()
            field.performTextInput("polka")
            field.performImeAction()
            compose.awaitText("No encontramos resultados para \"polka\".")
            compose.onNodeWithText("Cancelar").performClick()
            compose.awaitText("Descubre")
            // Focusing the field again lists recent searches, and the suggestion tapped earlier is
            // expected among them.
            field.performClick()
            compose.awaitText("Búsquedas recientes")
            compose.awaitText("bachata del puerto")
        }
    }

    @Test
    fun aResultTappedWithoutMembershipShowsTheAccessDialogAndLoadsNothing() {
        StandIns.api
        // StandIns.signIn also finishes onboarding, so the launch goes straight to the shell's
        // greeting.
        StandIns.signIn(context, "rosa@example.com", "Rosa")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Hola, Rosa!")
            compose.onNodeWithText("Global").performClick()
            compose.tapText("Brilla otra vez")
            compose.awaitText("Membresía requerida")
            // The tapped video must not have become the current playback context, which shows the
            // dialog came before any load.
            assertNotEquals("zv000000002", MelneMexPlaybackContext.current?.videoId)
            compose.onNodeWithText("Ahora no").performClick()
            compose.waitForIdle()
            // After "Ahora no" the dialog's title must be gone from every node, not just hidden.
            assertTrue(compose.onAllNodes(hasText("Membresía requerida")).fetchSemanticsNodes().isEmpty())
        }
    }
}
