/*
 * Tests the store screens under Robolectric on a tall screen. Each test signs in through StandIns,
 * launches MainActivity and taps through the Compose tree. It then checks the server's state
 * through ZunoStoreRepository and StandIns.api.log. A cart paid partly in cash ends on a checkout
 * link and a pending order, while a cart covered wholly by coins is confirmed with no link opened.
 * A push extra opens a product directly. openStore must run before product taps, and
 * fillTheDeliveryForm ends by confirming the purchase.
 */
package com.melnemex.app.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melnemex.app.MainActivity
import com.melnemex.app.StandIns
import com.melnemex.app.awaitText
import com.melnemex.app.tapText
import com.melnemex.app.data.repository.ZunoStoreRepository
import com.melnemex.app.mainThreadComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The store in the shell against the API stand-in, signed in, on a screen tall enough for a whole page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class ZunoStoreScreenTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so it is built on first use, which in every test here comes after sign-in.
     */
    private val repo by lazy { ZunoStoreRepository(context) }

    private fun openStore() {
        compose.tapText("Tienda")
        // This product's title shows that the product list has loaded.
        compose.awaitText("Audífonos inalámbricos")
    }

    private fun fillTheDeliveryForm(name: String) {
        // Seven required fields, each found by its label together with a text-input action.
        listOf("Nombres *" to name, "Apellidos *" to "Ríos", "Número de documento *" to "1020304050",
            "WhatsApp *" to "3001234567", "Dirección *" to "Calle 1 # 2-3", "Ciudad *" to "Bogotá", "Barrio *" to "Chapinero",
        ).forEach { (label, value) ->
            compose.awaitText(label)
            compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
        }
        // Ends by confirming, so callers go on to wait for the purchase result.
        compose.tapText("Confirmar compra")
    }

    @Test
    fun aFavouriteAndARatingStickAndTheProductShowsItsGallery() {
        StandIns.signIn(context, "lucia@example.com", "Lucía")
        ActivityScenario.launch(MainActivity::class.java).use {
            openStore()
            // The heart inside the Audífonos inalámbricos card, not another card's heart.
            compose.onNode(hasText("♡") and hasAnyAncestor(hasText("Audífonos inalámbricos"))).performClick()
            compose.waitUntil(15_000) { runBlocking { repo.favorites() }.map { it.id } == listOf("p-audifonos") }
            compose.tapText("Parlante portátil")
            // The server logs each image it serves; the second gallery image, p-parlante-2.png,
            // shows that the product page loaded its gallery.
            compose.waitUntil(15_000) { StandIns.api.log.any { it == "ASSET p-parlante-2.png" } }
            compose.awaitText("★")
            // Index 3 is the fourth star, so the saved rating must become 4.
            compose.onAllNodesWithText("★")[3].performClick()
            compose.waitUntil(15_000) { runBlocking { repo.product("p-parlante") }.myRating == 4 }
            compose.tapText("‹ Store")
            compose.tapText("Favoritos")
            compose.awaitText("Audífonos inalámbricos")
        }
    }

    @Test
    fun twoProductsAreQuotedAndTheOrderWaitsForItsPaymentInMisCompras() {
        StandIns.signIn(context, "marta@example.com", "Marta")
        ActivityScenario.launch(MainActivity::class.java).use {
            openStore()
            compose.onNodeWithText("Audífonos inalámbricos").performClick()
            compose.awaitText("Agregar al carrito")
            // Raises the quantity to 2 before adding, so with one Parlante portátil the cart
            // counts 3.
            compose.onNodeWithText("+").performClick()
            compose.onNodeWithText("Agregar al carrito").performClick()
            compose.tapText("‹ Store")
            compose.tapText("Parlante portátil")
            compose.tapText("Agregar al carrito")
            compose.tapText("‹ Store")
            compose.tapText("Carrito (3)")
            // Confirms that the server cart agrees: 2 + 1 = 3.
            compose.waitUntil(15_000) { runBlocking { repo.cart() }.items.sumOf { it.quantity } == 3 }
            compose.tapText("Continuar compra")
            compose.awaitText("Total a pagar: $397000 COP")
            compose.tapText("Confirmar compra")
            // Confirming before the delivery form is filled brings up this error.
            compose.awaitText("Completa los datos de entrega marcados con *.")

            fillTheDeliveryForm("Marta")
            val application = context as Application
            compose.waitUntil(15_000) { shadowOf(application).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            // nextStartedActivity takes the intent that peek only looked at.
            val payment = shadowOf(application).nextStartedActivity.data.toString()
            assertTrue(payment, payment.startsWith("https://127.0.0.1:${StandIns.api.port}/checkout/"))
            compose.awaitText("Estamos esperando la confirmación de Mercado Pago.")
            // Cash is still due, so the server's order is PENDING_PAYMENT.
            assertEquals(listOf("PENDING_PAYMENT"), runBlocking { repo.orders() }.map { it.paymentStatus })

            compose.tapText("Volver al Store")
            compose.tapText("Mis compras")
            compose.awaitText("Tu pago está pendiente. Te avisaremos cuando Mercado Pago lo confirme.")
        }
    }

    @Test
    fun anOrderThatCoinsPayWholeIsConfirmedAtOnce() {
        StandIns.signIn(context, "tomas@example.com", "Tomás")
        ActivityScenario.launch(MainActivity::class.java).use {
            openStore()
            compose.tapText("Camiseta ZUNO")
            compose.tapText("Agregar al carrito")
            compose.tapText("‹ Store")
            compose.tapText("Carrito (1)")
            compose.tapText("Continuar compra")
            // The coins cover this product, so no cash remains and the order needs no payment.
            compose.awaitText("Zumi Coins del canje: 600")
            fillTheDeliveryForm("Tomás")
            compose.awaitText("¡Listo! Tu compra está confirmada.")
            compose.awaitText("✓")
            assertTrue(compose.onAllNodes(hasText("Estamos esperando", substring = true)).fetchSemanticsNodes().isEmpty())
            // No checkout link was opened.
            assertEquals(null, shadowOf(context as Application).peekNextStartedActivity())
            // With nothing left to pay, the server confirms the order at once.
            assertEquals(listOf("CONFIRMED"), runBlocking { repo.orders() }.map { it.status })
            compose.tapText("Volver al Store")
            compose.tapText("Mis compras")
            compose.awaitText("¡Listo! Tu compra está confirmada.")
        }
    }

    @Test
    fun aStoreProductActionOpensThatProduct() {
        StandIns.signIn(context, "nico@example.com", "Nico")
        // The push action is store_product: followed by the id of the product to open.
        val push = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_PUSH_ACTION, "store_product:p-concierto")
        ActivityScenario.launch<MainActivity>(push).use {
            compose.awaitText("Entrada a concierto")
            compose.awaitText("Comprar ahora")
        }
    }
}
