/*
 * Sends a playback analytics event in the background: record returns at once, and a coroutine on
 * the IO dispatcher posts the event with the stored access token.
 */
package com.melnemex.app.data

import android.content.Context

import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.remote.ZunoApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ZunoPlaybackAnalytics {
    fun record(
        context: Context,
        event: String,
        metadata: Map<String, String> = emptyMap(),
        idempotencyKey: String? = null
    ) {
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                // With no stored session nothing is sent; this case and any API failure are
                // swallowed by runCatching.
                val session = ZunoSessionStore.loadSession(appContext) ?: return@runCatching null
                ZunoApiClient.recordAnalytics(session.accessToken, event, metadata, idempotencyKey)
            }
        }
    }
}
