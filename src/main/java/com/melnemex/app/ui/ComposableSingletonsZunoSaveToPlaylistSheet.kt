/*
 * Keeps single shared composable lambdas, each rendering one fixed Spanish text label, so callers
 * reuse the same instances.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsZunoSaveToPlaylistSheet {
  /**
   * The RowScope receiver fits row-laid slots, but the lambda ignores the scope.
   */
  internal val createNewListLabel: @Composable RowScope.() -> Unit = {
    Text(text = "+ Crear nueva lista")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
  }

  internal val createLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Crear")
  }

  /**
   * With no receiver, this fits plain composable slots.
   */
  internal val newListTitle: @Composable () -> Unit = {
    Text(text = "Nueva lista")
  }

  internal val nameFieldLabel: @Composable () -> Unit = {
    Text(text = "Nombre")
  }
}
