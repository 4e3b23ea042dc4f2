/*
 * Tests support under Robolectric: tickets and technical reports through the Perfil and Soporte
 * screens, and push messages through ZunoFirebaseMessagingService built directly. Each test signs
 * in through StandIns first. The ticket and notification tests also read the server through their
 * repositories to check what the screens did. The push test sends three payload variants and
 * checks which ones post a notification. It then launches MainActivity with the posted
 * notification's content intent to show that opening it marks the notification read on the server.
 */
package com.melnemex.app.ui

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.melnemex.app.MainActivity
import com.melnemex.app.StandIns
import com.melnemex.app.awaitText
import com.melnemex.app.tapText
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.repository.ZunoNotificationsRepository
import com.melnemex.app.data.repository.ZunoSupportRepository
import com.melnemex.app.mainThreadComposeRule
import com.melnemex.app.notifications.ZunoFirebaseMessagingService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Support from the profile, technical reports and push messages, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)

class ZunoSupportScreenTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun openSupport() {
        compose.tapText("Perfil")
        compose.tapText("Soporte")
        // A zero unread count shows that the support screen has loaded its counts.
        compose.awaitText("0 sin leer")
    }

    @Test
    fun aTicketNeedsItsSubjectThenShowsInTheListAndTakesAReply() {
        StandIns.signIn(context, "irene@example.com", "Irene")
        // Built with the signed-in access token; !! throws if sign-in stored no session.
        val support = ZunoSupportRepository(ZunoSessionStore.loadSession(context)!!.accessToken)
        ActivityScenario.launch(MainActivity::class.java).use {
            openSupport()
            compose.onNodeWithText("Nuevo ticket").performClick()
            compose.onNode(hasSetTextAction() and hasText("Mensaje")).performTextInput("El video no suena.")
            // Two clickable nodes read Nuevo ticket: the button that opened the form and, at index
            // 1, the form's own submit.
            compose.onAllNodes(hasText("Nuevo ticket") and hasClickAction())[1].performClick()
            // With the subject still empty, the ticket is not created and this error shows.
            compose.awaitText("No pudimos crear la solicitud. Intenta nuevamente.")
            compose.onNode(hasSetTextAction() and hasText("Asunto")).performTextInput("Sin sonido")
            compose.onAllNodes(hasText("Nuevo ticket") and hasClickAction())[1].performClick()
            compose.awaitText("Cerrar")
            // Only one ticket exists, so the failed attempt left nothing on the server.
            assertEquals(listOf("Sin sonido"), runBlocking { support.list() }.map { it.subject })
            compose.onNode(hasSetTextAction() and hasText("Tu respuesta")).performTextInput("Ya probé reiniciar.")
            compose.onNodeWithText("Responder").performClick()
            // The reply appears in the open ticket's thread.
            compose.awaitText("Ya probé reiniciar.")
            compose.onNodeWithText("Cerrar").performClick()
            compose.awaitText("Sin sonido")
        }
    }

    @Test
    fun aTechnicalReportReachesTheServer() {
        StandIns.signIn(context, "hector@example.com", "Héctor")
        ActivityScenario.launch(MainActivity::class.java).use {
            openSupport()
            compose.onNodeWithText("Enviar reporte técnico").performClick()
            compose.onNode(hasSetTextAction() and hasText("Descripción opcional")).performTextInput("Se congela al adelantar.")
            compose.onNodeWithText("Enviar").performClick()
            compose.waitUntil(15_000) {
                compose.onAllNodes(hasText("Id de Soporte", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            // Exactly one logged call, so the report was sent once; the server logs the method,
            // the path after /api/v1/ and the status.
            assertEquals(1, StandIns.api.log.count { it == "POST support/me/technical-reports -> 200" })
        }
    }

    @Test
    fun aPushMessageShowsANotificationWhoseTapMarksItRead() {
        StandIns.signIn(context, "olga@example.com", "Olga")
        val repository = ZunoNotificationsRepository(context)
        // A new account's only notification is the welcome one, so single() holds; its id, title
        // and body feed the push payload.
        val welcome = runBlocking { repository.list() }.items.single()
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(ZunoFirebaseMessagingService::class.java).create().get()
        // The base payload addresses the signed-in user on the general channel with the welcome
        // notification's id; each variant below is built on Bundle(data), a copy, so data reaches
        // the third send unchanged.
        val data = Bundle().apply {
            putString("type", "GENERAL")
            putString("channel", "ZUNO_GENERAL")
            putString("recipientUserId", ZunoSessionStore.loadSession(context)!!.userId)
            putString("notificationId", welcome.id)
            putString("actionKey", "NOTIFICATIONS")
            putString("title", welcome.title)
            putString("body", welcome.body)
        }
        // A store order reaches the user on the store channel; a general message for someone else posts nothing.
        service.onMessageReceived(RemoteMessage(Bundle(data).apply { putString("type", "STORE_ORDER"); putString("channel", "ZUNO_STORE"); putString("notificationId", "order-1") }))
        service.onMessageReceived(RemoteMessage(Bundle(data).apply { putString("recipientUserId", "someone-else"); putString("notificationId", "other") }))
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Only the store message was posted.
        assertEquals(listOf("ZUNO_STORE"), manager.allNotifications.map { it.channelId })
        service.onMessageReceived(RemoteMessage(data))
        // The original payload now posts on the general channel.
        val posted = manager.allNotifications.single { it.channelId == "ZUNO_GENERAL" }
        assertEquals(welcome.title, shadowOf(posted).contentTitle)
        // Launching with the intent saved in the notification's PendingIntent acts as a tap on it.
        ActivityScenario.launch<MainActivity>(shadowOf(posted.contentIntent).savedIntent).use {
            // Polls the server until the notification has a readAt, which shows the app marked it
            // read.
            compose.waitUntil(15_000) { runBlocking { repository.list() }.items.single().readAt != null }
            compose.awaitText(welcome.title)
        }
    }
}
