/*
 * Launches MainActivity in different account and server states and checks where the start leads.
 * The states are an offered update, onboarding for a new account, the one-time welcome, a push
 * that opens notifications, an unreachable server with retry, the cached branded splash, and a
 * mark-read that fails. zuno.api.base_url is a JVM-wide system property, so every test that
 * changes it sets it back in a finally block; otherwise later tests in the same process would
 * reach the wrong address. The local signIn stops after code verification and leaves onboarding
 * undone, unlike StandIns.signIn.
 */
package com.melnemex.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melnemex.app.data.ZunoBrandingStore
import com.melnemex.app.data.remote.zunoPositiveGreetingMessages
import com.melnemex.app.data.repository.ZunoAuthRepository
import com.melnemex.app.data.repository.ZunoNotificationsRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ZunoStartupGateTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Verifies the code on a fresh ZunoAuthRepository for this test's application, so the account
     * signs in but still needs onboarding.
     */
    private fun signIn(email: String) = runBlocking {
        val auth = ZunoAuthRepository(context)
        StandIns.api
        val challenge = auth.requestEmailOtp(email)
        auth.verifyEmailOtp(challenge.challengeId, StandIns.lastCode(email))
    }


    @Test
    fun anOfferedUpdateCanWaitOrBeDownloadedAndInstalled() {
        StandIns.api
        // A 4096-byte file whose bytes repeat the sequence 0 to 255 as signed values. It is
        // offered with required = false, so the dialog offers "Más tarde".
        val apk = File.createTempFile("zuno-update", ".apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        StandIns.api.offerUpdate(apk, "1.1", 2, required = false)
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.awaitText("Actualización disponible")
                compose.onNodeWithText("Actualizar").performClick()
                // The install intent can come some time after the tap, so the test polls
                // Robolectric's record of started activities instead of checking at once.
                compose.waitUntil(15_000) { shadowOf(context as android.app.Application).peekNextStartedActivity() != null }
                val install = shadowOf(context as android.app.Application).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, install.action)
                assertEquals("application/vnd.android.package-archive", install.type)
                // An authority means the APK is handed to the installer as a content URI, not as a
                // file path.
                assertEquals("com.melnemex.app.updates", install.data!!.authority)
                // The dialog is still up after the installer was started, and "Más tarde"
                // dismisses it into the shell.
                compose.onNodeWithText("Más tarde").performClick()
                compose.awaitText("Inicio")
                assertTrue(compose.onAllNodes(hasText("Actualización disponible")).fetchSemanticsNodes().isEmpty())
            }
        } finally {
            // Withdrawn in finally because StandIns.api is shared by every test in the process,
            // and a leftover offer would open the dialog on later starts.
            StandIns.api.withdrawUpdate()
        }
    }

    @Test
    fun aNewAccountCompletesOnboardingAndReachesTheShell() {
        signIn("nora@example.com")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Guardar y continuar")
            compose.onNodeWithText("¿Cómo te llamas?").performTextInput("Nora")
            // performSemanticsAction calls the click handler directly with no touch input, so the
            // node does not have to be within the visible bounds.
            compose.onNodeWithContentDescription("Seleccionar fecha de nacimiento").performSemanticsAction(SemanticsActions.OnClick)
            // The first day of the shown month is never in the future.
            compose.onNode(hasText(" 1, ", substring = true) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("OK").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Guardar y continuar").performSemanticsAction(SemanticsActions.OnClick)
            compose.awaitText("Hola, Nora!")
        }
    }

    @Test
    fun aSignedInStartIsWelcomedOnceAndATapClosesTheWelcome() {
        StandIns.signIn(context, "rosa@example.com", "Rosa")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("¡Hola, Rosa!")
            // Whichever greeting the app picked, exactly one entry of zunoPositiveGreetingMessages
            // is on screen.
            assertEquals(1, zunoPositiveGreetingMessages.count { compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() })
            compose.onNodeWithText("¡Hola, Rosa!").performClick()
            // The wait covers any delay before the closed welcome leaves the semantics tree.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("¡Hola, Rosa!")).fetchSemanticsNodes().isEmpty() }
            // Going to Tienda and back to Inicio brings the plain greeting, without the opening ¡,
            // and the welcome does not return within the same launch.
            compose.tapText("Tienda")
            compose.tapText("Inicio")
            compose.awaitText("Hola, Rosa!")
            assertTrue(compose.onAllNodes(hasText("¡Hola, Rosa!")).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun aPushOpensNotificationsMarksItReadAndItsActionOpensTheStore() {
        signIn("paula@example.com")
        // Onboarding is completed through the repository so that the push lands in the shell. The
        // new account holds only its welcome notification, which single() requires.
        runBlocking { ZunoAuthRepository(context).completeCurrentOnboarding("Paula", "1990-05-01", "FEMALE") }
        val repository = ZunoNotificationsRepository(context)
        val welcome = runBlocking { repository.list() }.items.single()
        // The extras name the notifications screen and the id of that welcome, in the form a
        // notification tap delivers to MainActivity.
        val push = Intent(context, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_PUSH_ACTION, "notifications")
            .putExtra(MainActivity.EXTRA_PUSH_NOTIFICATION_ID, welcome.id)
        ActivityScenario.launch<MainActivity>(push).use {
            compose.awaitText("Bienvenido a ZUNO")
            // Opening from the push must mark the notification read on the server, which is
            // checked through the repository and not on the screen.
            compose.waitUntil(15_000) { runBlocking { repository.list() }.items.single().readAt != null }
            compose.onNodeWithText("Bienvenido a ZUNO").performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Ir a Store").performSemanticsAction(SemanticsActions.OnClick)
            compose.awaitText("Tienda ZUNO")
        }
    }

    @Test
    fun anUnreachableServerShowsTheErrorAndRetryRecovers() {
        signIn("omar@example.com")
        // Points the API at an address the test treats as unreachable, so loading the account
        // fails and the start shows "Reintentar".
        System.setProperty("zuno.api.base_url", "https://127.0.0.1:9/api/v1/")
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.awaitText("Reintentar")
                // Only the property changes before the tap, so the retry succeeds only if the app
                // reads the setting again. The account without onboarding then lands on "Guardar y
                // continuar".
                System.setProperty("zuno.api.base_url", StandIns.api.baseUrl)
                compose.onNodeWithText("Reintentar").performClick()
                compose.awaitText("Guardar y continuar")
            }
        } finally {
            System.setProperty("zuno.api.base_url", StandIns.api.baseUrl)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aStartWithTheBrandingCachedShowsTheBrandedSplash() {
        StandIns.api
        // Fetches and caches the branding before the launch, and getOrThrow makes a failed refresh
        // fail the test here.
        runBlocking { ZunoBrandingStore.refresh(context).getOrThrow() }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The branded splash is one image; the bundled brand adds the name beside its icon.
            compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("ZUNO")).fetchSemanticsNodes().size == 1 }
            assertTrue(compose.onAllNodes(hasText("ZUNO")).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun tappingANotificationMarksItReadAndAFailedMarkPutsItBack() {
        signIn("lina@example.com")
        runBlocking { ZunoAuthRepository(context).completeCurrentOnboarding("Lina", "1991-02-03", "FEMALE") }
        val repository = ZunoNotificationsRepository(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tapText("Avisos")
            compose.awaitText("Bienvenido a ZUNO")
            // The server can't be reached: the row goes back to unread, so the next tap asks again.
            System.setProperty("zuno.api.base_url", "https://127.0.0.1:9/api/v1/")
            try {
                compose.onNodeWithText("Bienvenido a ZUNO").performClick()
                // "Leída" appears before the failed call returns, so the screen marks the row read
                // ahead of the server's answer.
                compose.awaitText("Leída")
                // The refused call fails at once; give it time before the server is back.
                Thread.sleep(1_000)
                compose.onNodeWithText("Volver").performClick()
                compose.waitForIdle()
            } finally {
                // Restored in finally so that a failing step cannot leave the address unreachable
                // for the rest of the test or for later tests.
                System.setProperty("zuno.api.base_url", StandIns.api.baseUrl)
            }
            assertEquals(null, runBlocking { repository.list() }.items.single().readAt)
            compose.onNodeWithText("Bienvenido a ZUNO").performClick()
            compose.awaitText("Leída")
            // The server is reachable now, so this mark lands. The list is polled because the call
            // can finish after "Leída" is shown.
            compose.waitUntil(15_000) { runBlocking { repository.list() }.items.single().readAt != null }
        }
    }
}
