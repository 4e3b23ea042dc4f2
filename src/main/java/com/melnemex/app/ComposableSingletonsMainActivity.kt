package com.melnemex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.melnemex.app.engine.GeckoPlayerView

/** Composable lambdas shared by MainActivity. */
internal object ComposableSingletonsMainActivity {
   /**
    * Stored once in this object, so callers reuse one lambda instance across recompositions.
    */
   internal val `lambda$_29245251`: @Composable RowScope.() -> Unit = {
      Text("Reintentar")
   }

   internal val `lambda$783656124`: @Composable () -> Unit = {
      GeckoPlayerView()
   }

   /**
    * The RowScope receiver matches row-content slots.
    */
   internal val `lambda$134142049`: @Composable RowScope.() -> Unit = {
      Text("Más tarde")
   }
}
