/*
 * Tests the profile screen under Robolectric on a tall screen. Each test signs in through
 * StandIns, launches MainActivity, opens Perfil and acts on the Compose tree. It then checks the
 * text on screen together with the stored session, pending payment, preference and cache stores.
 * The first test goes through the e-mail code flow from a cleared session. The second leaves for a
 * checkout link and resumes, the third restarts the activity to show that two switches persist,
 * and the last writes and reads the offline caches without a screen.
 */
package com.melnemex.app.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melnemex.app.MainActivity
import com.melnemex.app.StandIns
import com.melnemex.app.awaitText
import com.melnemex.app.tapText
import com.melnemex.app.data.account.ZunoDeviceLicenseCacheStore
import com.melnemex.app.data.account.ZunoEntitlementCacheStore
import com.melnemex.app.data.account.ZunoPendingPaymentStore
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.remote.ZunoDeviceInfo
import com.melnemex.app.data.remote.ZunoEntitlementResponse
import com.melnemex.app.data.remote.ZunoLicenseInfo
import com.melnemex.app.data.remote.ZunoSubscriptionSummary
import com.melnemex.app.data.repository.ZunoAuthRepository
import com.melnemex.app.mainThreadComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The profile in the shell against the API stand-in, on a screen tall enough for the whole page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class ZunoProfileScreenTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun openProfile() {
        compose.tapText("Perfil")
    }

    @Test
    fun aReturningUserSignsInByCodeSeesTheAccountAndLogsOut() {
        // The account exists on the server, but clearing the stored session makes the app start
        // signed out.
        StandIns.signIn(context, "sara@example.com", "Sara")
        ZunoSessionStore.clearSession(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            // Pressed first with the field still empty, which must bring up the e-mail prompt.
            compose.onNodeWithText("Enviar código").performClick()
            compose.awaitText("Escribe tu correo electrónico.")
            compose.onNode(hasSetTextAction()).performTextInput("sara@example.com")
            compose.onNodeWithText("Enviar código").performClick()
            compose.awaitText("Código de 6 dígitos")
            // The code just issued for this address, read through StandIns.
            val right = StandIns.lastCode("sara@example.com")
            val code = compose.onNode(hasSetTextAction() and hasText("Código de 6 dígitos"))
            // A wrong code sure to differ: 111111 when the right one is 000000, else 000000.
            code.performTextInput(if (right == "000000") "111111" else "000000")
            compose.onNodeWithText("Verificar").performClick()
            compose.awaitText("El código no es correcto.")
            // The field still holds the wrong input, so it is cleared before the right code is
            // typed.
            code.performTextClearance()
            code.performTextInput(right)
            compose.onNodeWithText("Verificar").performClick()
            compose.awaitText("sara@example.com")
            compose.awaitText("Sin membresía activa")
            compose.waitUntil(15_000) {
                // Substring match, since this suffix is part of a longer device line.
                compose.onAllNodes(hasText("(este dispositivo)", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNodeWithText("Cerrar sesión").performClick()
            compose.awaitText("Enviar código")
            // Logging out also removed the stored session.
            assertEquals(null, ZunoSessionStore.loadSession(context))
        }
    }

    @Test
    fun aPlanPaymentOpensItsLinkAndStaysPendingOnReturn() {
        StandIns.signIn(context, "pablo@example.com", "Pablo")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openProfile()
            compose.awaitText("Sin membresía activa")
            compose.onNodeWithText("Ver planes").performClick()
            compose.awaitText("Plan mensual")
            // The first Comprar button on the plans page.
            compose.onAllNodes(hasText("Comprar"))[0].performClick()
            val application = context as Application
            // Waits for the purchase to start a view intent; peek leaves it in place for
            // nextStartedActivity below to take.
            compose.waitUntil(15_000) { shadowOf(application).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            val payment = shadowOf(application).nextStartedActivity.data.toString()
            assertTrue(payment, payment.startsWith("https://127.0.0.1:${StandIns.api.port}/checkout/"))
            // The pending payment is stored with its planId by the time the link opens.
            assertEquals("plan-mensual", ZunoPendingPaymentStore.load(context)?.planId)
            // STARTED pauses the activity and RESUMED brings it back, as when returning from the
            // payment page; on return the app shows the payment as still pending.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.awaitText("Tu pago está pendiente de confirmación.")
            // Still no membership, since the server keeps every checkout payment PENDING.
            compose.awaitText("Sin membresía activa")
        }
    }

    @Test
    fun theNewsPreferenceAndTheIncidentConsentHoldAfterARestart() {
        StandIns.signIn(context, "alba@example.com", "Alba")
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            compose.awaitText("Recibir novedades y recompensas")
            // The account, devices and referral load around the switches and can move them mid-tap,
            // so each switch is toggled through its click action.
            compose.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
            compose.onAllNodes(isToggleable())[1].performSemanticsAction(SemanticsActions.OnClick)
            // Waits until the news preference has been saved as false before the activity closes.
            compose.waitUntil(15_000) { !runBlocking { ZunoAuthRepository(context).getReceiveNewsPreference() } }
        }
        // A second launch reads both switches back.
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            compose.awaitText("Recibir novedades y recompensas")
            // Each switch was toggled once, so switch 0 started on and switch 1 started off.
            compose.onAllNodes(isToggleable())[0].assertIsOff()
            compose.onAllNodes(isToggleable())[1].assertIsOn()
        }
        // Checked again after the activity has closed.
        assertFalse(runBlocking { ZunoAuthRepository(context).getReceiveNewsPreference() })
    }

    @Test
    fun offlineDevicesAndMembershipReadBackWhatTheServerLeftOut() {
        // assertEquals compares with equals, so every field, the nulls included, must come back
        // unchanged from the cache.
        val device = ZunoDeviceInfo("d1", "PHONE", "ANDROID", "ACTIVE", true, null, "1.0", "1", "2026-01-01", null, null,
            ZunoLicenseInfo(null, "TRIAL", "ACTIVE", "Prueba", "trial", "2026-01-01", "2026-01-08", 0))
        // Keyed by the user id u1; this test launches no activity.
        ZunoDeviceLicenseCacheStore.save(context, "u1", listOf(device))
        assertEquals(listOf(device), ZunoDeviceLicenseCacheStore.load(context, "u1")!!.devices)
        val membership = ZunoEntitlementResponse(false, null, null, null, null, "NO_ACTIVE_ENTITLEMENT",
            ZunoSubscriptionSummary(false, null, null, null, null, null, null, null, 0))
        ZunoEntitlementCacheStore.save(context, "u1", membership)
        assertEquals(membership, ZunoEntitlementCacheStore.load(context, "u1"))
    }
}
