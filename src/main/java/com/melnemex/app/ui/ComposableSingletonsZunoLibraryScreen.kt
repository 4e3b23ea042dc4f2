/*
 * Holds fixed composable lambdas for a playlist library screen: Spanish labels, a rename dialog's
 * title and field texts, edit and delete icons, overflow-menu glyphs and end-of-list spacers. Each
 * lambda is stored once as a property of a singleton object. None takes parameters, so each one
 * reads only theme values and drawable resources when it composes.
 */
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

internal object ComposableSingletonsZunoLibraryScreen {
    /**
     * The LazyItemScope receiver lets this serve directly as item content in a lazy list.
     */
    val emptyListText: @Composable LazyItemScope.() -> Unit = {
        Text("Esta lista está vacía.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * This spacer is 32dp, while the two playlist spacers below are 24dp.
     */
    val sectionListEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(32.dp))
    }

    val playlistListEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    val playlistItemsEndSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    val renameDialogTitle: @Composable () -> Unit = {
        Text("Renombrar lista")
    }

    val nameFieldLabel: @Composable () -> Unit = {
        Text("Nombre")
    }

    /**
     * Only displays the 1-to-120 rule; nothing here checks the name's length.
     */
    val nameLengthHint: @Composable () -> Unit = {
        Text("1 a 120 caracteres")
    }

    /**
     * Unlike the other labels, this one has a RowScope receiver, so it fits content slots that lay
     * out in a row.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    val renameLabel: @Composable () -> Unit = {
        Text("Renombrar")
    }

    /**
     * With a null contentDescription, accessibility services announce nothing for this icon.
     */
    val editIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(R.drawable.ic_zuno_edit), contentDescription = null)
    }

    val deleteLabel: @Composable () -> Unit = {
        Text("Eliminar")
    }

    val deleteIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(R.drawable.ic_zuno_delete), contentDescription = null)
    }

    val playlistMenuGlyph: @Composable () -> Unit = {
        Text("⋮", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    val removeFromListLabel: @Composable () -> Unit = {
        Text("Quitar de esta lista")
    }

    /**
     * The Box fills its given size and centers the smaller titleMedium glyph. The playlist glyph
     * instead uses titleLarge with no Box.
     */
    val videoMenuGlyph: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("⋮", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
