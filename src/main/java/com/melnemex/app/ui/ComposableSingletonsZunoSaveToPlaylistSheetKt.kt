/*
 * Keeps single shared composable lambdas, each rendering one fixed Spanish text label, so callers
 * reuse the same instances.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("unused")
object ComposableSingletonsZunoSaveToPlaylistSheet {
  /**
   * The RowScope receiver fits row-laid slots, but the lambda ignores the scope.
   */
  internal val `lambda$228615659`: @Composable RowScope.() -> Unit = {
    Text(text = "+ Crear nueva lista")
  }

  internal val `lambda$506499796`: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
  }

  internal val `lambda$-1387834090`: @Composable RowScope.() -> Unit = {
    Text(text = "Crear")
  }

  /**
   * With no receiver, this fits plain composable slots.
   */
  internal val `lambda$1452683439`: @Composable () -> Unit = {
    Text(text = "Nueva lista")
  }

  internal val `lambda$1528436404`: @Composable () -> Unit = {
    Text(text = "Nombre")
  }
}
