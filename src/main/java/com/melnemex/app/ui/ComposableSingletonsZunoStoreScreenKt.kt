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
    internal val `lambda$763869191`: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    /**
     * Button label with no color argument, so it takes the button's default content color.
     */
    internal val `lambda$-1768066317`: @Composable RowScope.() -> Unit = {
        Text("Ver productos")
    }

    internal val `lambda$-1335402158`: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    internal val `lambda$-579127163`: @Composable RowScope.() -> Unit = {
        Text("\u2039 Store", color = StoreAccent)
    }

    /**
     * Section title in headlineMedium and bold. White is hardcoded, so it does not follow the
     * theme's colors.
     */
    internal val `lambda$-1415435509`: @Composable LazyItemScope.() -> Unit = {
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
    internal val `lambda$2064777455`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Movimientos recientes",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
    }

    internal val `lambda$1649698433`: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    internal val `lambda$1388531486`: @Composable RowScope.() -> Unit = {
        Text("\u2039 Store", color = StoreAccent)
    }

    /**
     * Both Texts sit in one item block, so they form a single list item and scroll together. The
     * subtitle keeps white's RGB but sets alpha to 0.65, which makes it 65 percent opaque.
     */
    internal val `lambda$1761382308`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Mis compras",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium
        )
        Text("Consulta tus pedidos y planes", color = Color.White.copy(alpha = 0.65f))
    }

    internal val `lambda$-1295761661`: @Composable LazyItemScope.() -> Unit = {
        Loading()
    }

    internal val `lambda$-203417437`: @Composable RowScope.() -> Unit = {
        Text("\u2039 Mis compras", color = StoreAccent)
    }

    /**
     * Same content as the field at 99, but they are separate instances, so each can change on its
     * own.
     */
    internal val `lambda$-1168391511`: @Composable LazyItemScope.() -> Unit = {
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
    internal val `lambda$846744700`: @Composable RowScope.() -> Unit = {
        Text("Reintentar pago")
    }

    internal val `lambda$-1188037338`: @Composable RowScope.() -> Unit = {
        Text("\u2039 Mis compras", color = StoreAccent)
    }

    internal val `lambda$-815186516`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Detalle de compra",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium
        )
    }

    internal val `lambda$-727639627`: @Composable RowScope.() -> Unit = {
        Text("\u2039 Store", color = StoreAccent)
    }

    internal val `lambda$-1645737683`: @Composable RowScope.() -> Unit = {
        Text("Reintentar")
    }

    internal val `lambda$-1110325597`: @Composable RowScope.() -> Unit = {
        Text("Agregar al carrito")
    }

    internal val `lambda$-1763075807`: @Composable RowScope.() -> Unit = {
        Text("Comprar ahora")
    }

    internal val `lambda$609694890`: @Composable RowScope.() -> Unit = {
        Text("\u2039", color = StoreAccent, style = MaterialTheme.typography.headlineMedium)
    }

    internal val `lambda$1169763156`: @Composable RowScope.() -> Unit = {
        Text("Continuar compra")
    }

    /**
     * White at alpha 0.62 makes this secondary action slightly dimmer than the 0.65 subtitles.
     */
    internal val `lambda$-167929823`: @Composable RowScope.() -> Unit = {
        Text("Vaciar carrito", color = Color.White.copy(alpha = 0.62f))
    }

    internal val `lambda$-221352649`: @Composable RowScope.() -> Unit = {
        Text("\u2039 Carrito", color = StoreAccent)
    }

    internal val `lambda$592058097`: @Composable LazyItemScope.() -> Unit = {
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
    internal val `lambda$1350367244`: @Composable LazyItemScope.() -> Unit = {
        Text("Calculando el total de tu compra...", color = Color.White.copy(alpha = 0.65f))
    }

    /**
     * Only calls SecurityNotice(), wrapped so it can be passed as a lazy list item.
     */
    internal val `lambda$-1785527051`: @Composable LazyItemScope.() -> Unit = {
        SecurityNotice()
    }

    internal val `lambda$1611494432`: @Composable RowScope.() -> Unit = {
        Text("\u2039", color = StoreAccent, style = MaterialTheme.typography.headlineMedium)
    }

    /**
     * Has no receiver, so it fits any slot typed () -> Unit, such as an icon parameter.
     */
    internal val `lambda$-1620334474`: @Composable () -> Unit = {
        StoreCheckIcon()
    }

    internal val `lambda$16685600`: @Composable RowScope.() -> Unit = {
        Text("Eliminar", color = Color.White.copy(alpha = 0.62f))
    }

    /**
     * Uses a fixed ARGB literal rather than StoreAccent or white, so changing the accent color
     * does not affect this message.
     */
    internal val `lambda$1819931922`: @Composable LazyItemScope.() -> Unit = {
        Text("Estamos esperando la confirmaci\u00f3n de Mercado Pago.", color = Color(0xFFFFC857))
    }

    internal val `lambda$619300067`: @Composable RowScope.() -> Unit = {
        Text("Volver al Store")
    }

    /**
     * Field label. The asterisk is only part of the text and does not make the input required by
     * itself. The labels down to the one at 201 follow the same pattern.
     */
    internal val `lambda$327727100`: @Composable () -> Unit = {
        Text("Nombres *")
    }

    internal val `lambda$-1288342299`: @Composable () -> Unit = {
        Text("Apellidos *")
    }

    internal val `lambda$1673825796`: @Composable () -> Unit = {
        Text("N\u00famero de documento *")
    }

    internal val `lambda$341026595`: @Composable () -> Unit = {
        Text("WhatsApp *")
    }

    internal val `lambda$-991772606`: @Composable () -> Unit = {
        Text("Direcci\u00f3n *")
    }

    internal val `lambda$1970395489`: @Composable () -> Unit = {
        Text("Ciudad *")
    }

    internal val `lambda$637596288`: @Composable () -> Unit = {
        Text("Barrio *")
    }

    /**
     * The only address label without an asterisk; its text marks it as optional.
     */
    internal val `lambda$-695202913`: @Composable () -> Unit = {
        Text("Referencia / instrucciones de entrega (opcional)")
    }

    internal val `lambda$441461637`: @Composable RowScope.() -> Unit = {
        Text("\u00d7", color = Color.White, style = MaterialTheme.typography.headlineMedium)
    }

    internal val `lambda$1489052786`: @Composable RowScope.() -> Unit = {
        Text("Agregar al carrito")
    }

    /**
     * A "+" glyph in StoreAccent using titleLarge, smaller than the headlineMedium glyphs used for
     * back and close.
     */
    internal val `lambda$360738274`: @Composable RowScope.() -> Unit = {
        Text("+", color = StoreAccent, style = MaterialTheme.typography.titleLarge)
    }

    // Secure payment information card content
    internal val `lambda$-1221725526`: @Composable () -> Unit = {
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
    internal val `lambda$-1831143922`: @Composable () -> Unit = {
        Text(
            "PROMO",
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
