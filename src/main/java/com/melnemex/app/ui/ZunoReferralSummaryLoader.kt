/*
 * Binds a coroutine scope, a context and three state holders into a no-argument callback, so that
 * a caller can start loadSummary without holding those references itself.
 */
package com.melnemex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoReferralSummary
import kotlinx.coroutines.CoroutineScope

class ZunoReferralSummaryLoader(
    private val scope: CoroutineScope,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val summary: MutableState<ZunoReferralSummary?>,
) : () -> Unit {

    override fun invoke() {
        // Every invocation passes the same loading, error and summary holders.
        loadSummary(scope, context, loading, error, summary)
    }
}
