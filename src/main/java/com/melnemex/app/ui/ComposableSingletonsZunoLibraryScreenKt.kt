package com.melnemex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.melnemex.app.R

/**
 * Each value is a composable with no captured state, built once when this object loads and reused
 * on every use.
 */
internal object ComposableSingletonsZunoLibraryScreen {
    /**
     * Receives LazyItemScope, so it can only be emitted as an item of a lazy list.
     */
    val `lambda$_40728580`: @Composable LazyItemScope.() -> Unit = {
        Text("Esta lista está vacía.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    val `lambda$_496607328`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(32.dp))
    }

    val `lambda$30676682`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    val `lambda$173945166`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    val `lambda$336553048`: @Composable () -> Unit = {
        Text("Renombrar lista")
    }

    val `lambda$1293247849`: @Composable () -> Unit = {
        Text("Nombre")
    }

    /**
     * This text only states the 1 to 120 character range; nothing here enforces it.
     */
    val `lambda$1049708086`: @Composable () -> Unit = {
        Text("1 a 120 caracteres")
    }

    val `lambda$_1820705965`: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    val `lambda$_2110067535`: @Composable () -> Unit = {
        Text("Renombrar")
    }

    /**
     * A null contentDescription makes accessibility services skip the icon.
     */
    val `lambda$1001688244`: @Composable () -> Unit = {
        Icon(painter = painterResource(R.drawable.ic_zuno_edit), contentDescription = null)
    }

    val `lambda$_272495768`: @Composable () -> Unit = {
        Text("Eliminar")
    }

    val `lambda$827569835`: @Composable () -> Unit = {
        Icon(painter = painterResource(R.drawable.ic_zuno_delete), contentDescription = null)
    }

    val `lambda$_184538492`: @Composable () -> Unit = {
        Text("⋮", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    val `lambda$1502470121`: @Composable () -> Unit = {
        Text("Quitar de esta lista")
    }

    /**
     * Fills whatever size its parent gives and centres the glyph, unlike the titleLarge version,
     * which takes only its own size.
     */
    val `lambda$_1424975611`: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("⋮", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
