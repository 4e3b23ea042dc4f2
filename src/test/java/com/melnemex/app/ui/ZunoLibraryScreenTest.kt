/*
 * Launches MainActivity signed in through StandIns and drives the library screen through Compose.
 * After each action it reads the server's library through ZunoApiClient to check that the action
 * reached it. The first test covers liked items stored on the device being uploaded, saving a
 * history item and the membership prompt when playing; the second covers creating a playlist,
 * adding and removing an item, renaming it (including rejecting an empty name) and deleting it.
 */
package com.melnemex.app.ui

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melnemex.app.MainActivity
import com.melnemex.app.StandIns
import com.melnemex.app.awaitText
import com.melnemex.app.tapText
import com.melnemex.app.mainThreadComposeRule
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoLibraryStore
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.repository.ZunoRepositoryProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library in the shell against the API stand-in, signed in. */
@RunWith(RobolectricTestRunner::class)
class ZunoLibraryScreenTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Items carry a 200 000 ms duration and the current time, so they behave like fresh history
     * entries.
     */
    private fun item(id: String, title: String) =
        PlaybackHistoryItem(id, title, "Artista", "", "https://www.youtube.com/watch?v=$id", 200_000, 0, System.currentTimeMillis())


    /**
     * Blocks on a fresh library read with the stored access token each time it's called, which is
     * why the waitUntil checks below poll through it.
     */
    private fun server() = runBlocking { ZunoApiClient.getLibrary(ZunoSessionStore.loadSession(context)!!.accessToken) }

    private fun openLibrary() {
        compose.tapText("Biblioteca")
    }

    @Test
    fun localLikesReachTheServerAndHistoryItemsCanBeSavedAndPlayed() {
        StandIns.api
        StandIns.signIn(context, "tomas@example.com", "Tomás")
        val userId = ZunoSessionStore.loadSession(context)!!.userId
        // Before launch, one like exists only on the device and one item exists only in history.
        ZunoLibraryStore.replaceLiked(context, userId, listOf(item("zv000000003", "Acordeón del río")))
        ZunoRepositoryProvider.history(context).upsert(item("zv000000009", "Salsa en el malecón"))
        ActivityScenario.launch(MainActivity::class.java).use {
            openLibrary()
            compose.awaitText("Salsa en el malecón")
            // onNodeWithText needs a single match, so the history item is the only one on screen
            // with this button.
            compose.onNodeWithText("Guardar").performClick()
            compose.waitUntil(15_000) { server().saved.any { it.videoId == "zv000000009" } }
            // The like written only on the device is now on the server, so launching the shell
            // uploads liked items stored on the device.
            assertEquals(listOf("zv000000003"), server().likes.map { it.videoId })
            compose.onNodeWithText("Me gusta").performClick()
            compose.awaitText("Acordeón del río")
            compose.onNodeWithText("Guardados").performClick()
            compose.tapText("Salsa en el malecón")
            // Tapping a saved item shows the membership prompt instead of playing it.
            compose.awaitText("Membresía requerida")
        }
    }

    @Test
    fun aPlaylistIsCreatedRenamedEmptiedAndDeleted() {
        StandIns.api
        StandIns.signIn(context, "ivonne@example.com", "Ivonne")
        ActivityScenario.launch(MainActivity::class.java).use {
            openLibrary()
            compose.onNodeWithText("Listas").performClick()
            compose.onNodeWithText("+ Crear nueva lista").performClick()
            // onNode also needs a single match: the name field must be the only text input on
            // screen.
            compose.onNode(hasSetTextAction()).performTextInput("Viaje")
            compose.onNodeWithText("Crear").performClick()
            compose.awaitText("0 elementos")
            // single() also checks that the server holds exactly one playlist.
            val playlist = server().playlists.single()
            // What the player's save sheet does for an item.
            runBlocking {
                ZunoRepositoryProvider.userPlaylists(context).addItemToPlaylistAsync(playlist.id, item("zv000000011", "Merengue de la playa"))
            }
            // Leaving the library and coming back reloads it, which is how the count becomes 1.
            compose.onNodeWithText("Inicio").performClick()
            openLibrary()
            compose.onNodeWithText("Listas").performClick()
            compose.awaitText("1 elementos")
            compose.onNodeWithText("Viaje").performClick()
            compose.awaitText("Merengue de la playa")
            // Opens the item's menu, which again must be the only ⋮ on the screen.
            compose.onNodeWithText("⋮").performClick()
            compose.onNodeWithText("Quitar de esta lista").performClick()
            compose.awaitText("Esta lista está vacía.")
            assertEquals(0, server().playlists.single().items.size)
            compose.onNodeWithText("Volver").performClick()

            compose.onNodeWithText("⋮").performClick()
            compose.onNodeWithText("Renombrar").performClick()
            val name = compose.onNode(hasSetTextAction())
            name.performTextClearance()
            compose.onNodeWithText("Renombrar").performClick()
            // An empty name is rejected, and the same field stays open for a second try.
            compose.awaitText("Escribe un nombre para la lista.")
            name.performTextInput("Viaje largo")
            compose.onNodeWithText("Renombrar").performClick()
            compose.waitUntil(15_000) { server().playlists.single().name == "Viaje largo" }
            // The dialog has closed once no text input is left.
            compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
            compose.awaitText("Viaje largo")

            compose.onNodeWithText("⋮").performClick()
            compose.onNodeWithText("Eliminar").performClick()
            // The first Eliminar opens a confirmation and the second confirms it; a single match
            // means the menu entry has closed by then.
            compose.onNodeWithText("Eliminar").performClick()
            compose.waitUntil(15_000) { server().playlists.isEmpty() }
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Viaje largo")).fetchSemanticsNodes().isEmpty() }
        }
    }
}
