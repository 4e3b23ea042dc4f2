/*
 * Holds fixed pieces of the store UI as composable lambdas stored in fields of one object, so each
 * piece is built once and every caller gets the same reference. Because the reference is the same
 * each time, Compose can compare it as equal across recompositions. None of the lambdas reads
 * state or takes parameters; each only emits Text, a Column of Texts, or calls Loading(),
 * SecurityNotice() or StoreCheckIcon(). The receiver type decides where a field fits:
 * LazyItemScope for a lazy list's item block, RowScope for a Material button's content slot, and a
 * plain lambda for slots such as labels, icons or card content.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Stateless composable lambdas shared by the store screens.
 */
internal object ComposableSingletonsZunoStoreScreen {

    /**
     * Only calls Loading(). Several fields below do exactly the same, but each is its own
     * instance, so editing one leaves the others unchanged.
     */
    internal val storeLoading: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    /**
     * Button label with no color argument, so it takes the button's default content color.
     */
    internal val viewProductsLabel: @Composable RowScope.() -> Unit = {
        Text("Ver productos")
    }

    internal val productLoading: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    internal val walletBackLabel: @Composable RowScope.() -> Unit = {
        Text("\u2039 Store", color = StoreAccent)
    }

    /**
     * Section title in headlineMedium and bold. White is hardcoded, so it does not follow the
     * theme's colors.
     */
    internal val walletHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Mis Zumi Coins",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium
        )
    }

    /**
     * Uses the smaller titleLarge style, which ranks it below the headlineMedium page titles.
     */
    internal val recentMovementsHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Movimientos recientes",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
    }

    internal val purchasesLoading: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    internal val purchasesBackLabel: @Composable RowScope.() -> Unit = {
        Text("\u2039 Store", color = StoreAccent)
    }

    /**
     * Both Texts sit in one item block, so they form a single list item and scroll together. The
     * subtitle keeps white's RGB but sets alpha to 0.65, which makes it 65 percent opaque.
     */
    internal val purchasesHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Mis compras",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium
        )
        Text("Consulta tus pedidos y planes", color = Color.White.copy(alpha = 0.65f))
    }

    internal val orderLoading: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    internal val orderBackLabel: @Composable RowScope.() -> Unit = {
        Text("\u2039 Mis compras", color = StoreAccent)
    }

    /**
     * Same content as planHeading, but they are separate instances, so each can change on its
     * own.
     */
    internal val orderHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Detalle de compra",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium
        )
    }

    /**
     * Button label for retrying a payment. It holds no retry logic; the click handler belongs to
     * whichever button uses this slot.
     */
    internal val retryPaymentLabel: @Composable RowScope.() -> Unit = {
        Text("Reintentar pago")
    }

    internal val planBackLabel: @Composable RowScope.() -> Unit = {
        Text("\u2039 Mis compras", color = StoreAccent)
    }

    internal val planHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Detalle de compra",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium
        )
    }

    internal val productBackLabel: @Composable RowScope.() -> Unit = {
        Text("\u2039 Store", color = StoreAccent)
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Reintentar")
    }

    internal val addToCartButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Agregar al carrito")
    }

    internal val buyNowLabel: @Composable RowScope.() -> Unit = {
        Text("Comprar ahora")
    }

    internal val cartBackGlyph: @Composable RowScope.() -> Unit = {
        Text("\u2039", color = StoreAccent, style = MaterialTheme.typography.headlineMedium)
    }

    internal val continuePurchaseLabel: @Composable RowScope.() -> Unit = {
        Text("Continuar compra")
    }

    /**
     * White at alpha 0.62 makes this secondary action slightly dimmer than the 0.65 subtitles.
     */
    internal val emptyCartLabel: @Composable RowScope.() -> Unit = {
        Text("Vaciar carrito", color = Color.White.copy(alpha = 0.62f))
    }

    internal val checkoutBackLabel: @Composable RowScope.() -> Unit = {
        Text("\u2039 Carrito", color = StoreAccent)
    }

    internal val checkoutHeading: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Finalizar compra",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium
        )
    }

    /**
     * Fixed text with no progress state of its own. Whatever shows it also decides when to replace
     * it.
     */
    internal val quoteLoadingText: @Composable LazyItemScope.() -> Unit = {
        Text("Calculando el total de tu compra...", color = Color.White.copy(alpha = 0.65f))
    }

    /**
     * Only calls SecurityNotice(), wrapped so it can be passed as a lazy list item.
     */
    internal val securityNoticeItem: @Composable LazyItemScope.() -> Unit = {
        SecurityNotice()
    }

    internal val favoritesBackGlyph: @Composable RowScope.() -> Unit = {
        Text("\u2039", color = StoreAccent, style = MaterialTheme.typography.headlineMedium)
    }

    /**
     * Has no receiver, so it fits any slot typed () -> Unit, such as an icon parameter.
     */
    internal val checkIcon: @Composable () -> Unit = {
        StoreCheckIcon()
    }

    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text("Eliminar", color = Color.White.copy(alpha = 0.62f))
    }

    /**
     * Uses a fixed ARGB literal rather than StoreAccent or white, so changing the accent color
     * does not affect this message.
     */
    internal val awaitingPaymentText: @Composable LazyItemScope.() -> Unit = {
        Text("Estamos esperando la confirmaci\u00f3n de Mercado Pago.", color = Color(0xFFFFC857))
    }

    internal val backToStoreLabel: @Composable RowScope.() -> Unit = {
        Text("Volver al Store")
    }

    /**
     * Field label. The asterisk is only part of the text and does not make the input required by
     * itself. The labels down to neighborhoodLabel follow the same pattern.
     */
    internal val firstNameLabel: @Composable () -> Unit = {
        Text("Nombres *")
    }

    internal val lastNameLabel: @Composable () -> Unit = {
        Text("Apellidos *")
    }

    internal val documentNumberLabel: @Composable () -> Unit = {
        Text("N\u00famero de documento *")
    }

    internal val whatsappLabel: @Composable () -> Unit = {
        Text("WhatsApp *")
    }

    internal val addressLabel: @Composable () -> Unit = {
        Text("Direcci\u00f3n *")
    }

    internal val cityLabel: @Composable () -> Unit = {
        Text("Ciudad *")
    }

    internal val neighborhoodLabel: @Composable () -> Unit = {
        Text("Barrio *")
    }

    /**
     * The only address label without an asterisk; its text marks it as optional.
     */
    internal val deliveryReferenceLabel: @Composable () -> Unit = {
        Text("Referencia / instrucciones de entrega (opcional)")
    }

    internal val closeGlyph: @Composable RowScope.() -> Unit = {
        Text("\u00d7", color = Color.White, style = MaterialTheme.typography.headlineMedium)
    }

    internal val addToCartLabel: @Composable RowScope.() -> Unit = {
        Text("Agregar al carrito")
    }

    /**
     * A "+" glyph in StoreAccent using titleLarge, smaller than the headlineMedium glyphs used for
     * back and close.
     */
    internal val plusGlyph: @Composable RowScope.() -> Unit = {
        Text("+", color = StoreAccent, style = MaterialTheme.typography.titleLarge)
    }

    // Secure payment information card content
    internal val securityNoticeContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Padding of 16 dp surrounds the Column, and spacedBy(8.dp) puts 8 dp between each
            // pair of the four Texts. That adds up to 24 dp of gaps. This first Text is the bold
            // heading.
            Text(
                "\u25a3  Compra segura",
                color = Color(0xFF17131D),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // Subtitle in bodySmall with its own hardcoded color.
            Text(
                "Paga de forma segura con Mercado Pago",
                color = Color(0xFF514957),
                style = MaterialTheme.typography.bodySmall
            )
            // SemiBold labelMedium makes the payment-methods line stand out from the body text
            // around it.
            Text(
                "Tarjetas, PSE y otros medios disponibles.",
                color = Color(0xFF28222F),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium
            )
            // Closing line in bodySmall. Every color in this card is a fixed literal, so theme
            // changes do not reach it.
            Text(
                "\u25a3 Tus datos y pagos se procesan de forma segura.",
                color = Color(0xFF68606D),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * The padding adds 7 dp on the left and right and 3 dp on the top and bottom. The badge is
     * therefore 14 dp wider and 6 dp taller than the labelSmall text it holds.
     */
    internal val promoBadge: @Composable () -> Unit = {
        Text(
            "PROMO",
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
