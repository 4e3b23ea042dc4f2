/*
 * Counter that each logout bumps by one; Compose readers of generation recompose on every change.
 */
package com.melnemex.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ZunoAccountResetState {
    var generation by mutableStateOf(0)
        private set

    fun markLoggedOut() {
        generation += 1
    }
}
