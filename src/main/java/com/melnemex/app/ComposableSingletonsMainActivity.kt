/*
 * Keeps composable lambdas as single shared values, so each is built once instead of on every
 * recomposition.
 */
package com.melnemex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melnemex.app.engine.GeckoPlayerView

/** Composable lambdas shared by MainActivity. */
internal object ComposableSingletonsMainActivity {
   /**
    * The RowScope receiver lets this label fill row-scoped content slots.
    */
   internal val retryLabel: @Composable RowScope.() -> Unit = {
      Text("Reintentar")
   }

   internal val playerView: @Composable () -> Unit = {
      GeckoPlayerView()
   }

   /**
    * Same RowScope shape as retryLabel.
    */
   internal val laterLabel: @Composable RowScope.() -> Unit = {
      Text("Más tarde")
   }
}
