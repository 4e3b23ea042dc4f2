/*
 * Keeps this device's Firebase messaging token registered with the Zuno backend for the stored
 * session. Each entry point except unregister first checks shouldSyncPushToken. Tokens are cached
 * in the "zuno_push" preferences before any server call. registerToken adds a session lookup and
 * then delegates to register, which does the network call. unregister sends the cached token and
 * then clears it.
 */
package com.melnemex.app.data

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.melnemex.app.BuildConfig
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.account.ZunoStoredSession
import com.melnemex.app.data.remote.ZunoApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ZunoPushTokenSync {
    private const val PREFS = "zuno_push"
    private const val TOKEN = "token"

    /**
     * The parameter defaults to the build flag, so callers get the flag unless they pass a value
     * directly.
     */
    internal fun shouldSyncPushToken(enabled: Boolean = BuildConfig.ZUNO_ENABLE_PUSH): Boolean = enabled
    fun syncCurrentToken(context: Context, scope: CoroutineScope) {
        if (!shouldSyncPushToken()) return
        // The token arrives asynchronously. Failed tasks and null or blank tokens are dropped
        // silently, so only a usable token is launched in the caller's scope.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                task.result?.takeIf { it.isNotBlank() }?.let { token ->
                    scope.launch { registerToken(context, token) }
                }
            }
        }
    }

    suspend fun registerLatest(context: Context): Unit = withContext(Dispatchers.IO) {
        if (!shouldSyncPushToken()) return@withContext
        val session = ZunoSessionStore.loadSession(context) ?: return@withContext
        // The cached token is re-sent before Firebase answers. If Firebase then returns the same
        // token, it is registered twice.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(TOKEN, null)
            ?.let { token -> register(context, session, token) }
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                task.result?.takeIf { it.isNotBlank() }?.let { token ->
                    CoroutineScope(Dispatchers.IO).launch { registerToken(context, token) }
                }
            }
        }
    }

    suspend fun register(context: Context, session: ZunoStoredSession, token: String) = withContext(Dispatchers.IO) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(TOKEN, token).apply()
        // A null versionName is sent as an empty string.
        val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        // runCatching swallows any failure, so the cached token stays stored and the caller gets a
        // Result instead of an exception.
        runCatching { ZunoApiClient.registerPushToken(session.accessToken, session.deviceId, token, appVersion) }
    }

    suspend fun registerToken(context: Context, token: String) = withContext(Dispatchers.IO) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(TOKEN, token).apply()
        // The token is cached before the session check, so without a session it is kept for
        // registerLatest and null is returned.
        val session = ZunoSessionStore.loadSession(context) ?: return@withContext null
        register(context, session, token)
    }

    suspend fun unregister(context: Context, session: ZunoStoredSession) = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // This is null when no token was cached, and it is passed on as null.
        val token = prefs.getString(TOKEN, null)
        // The stored token is dropped even when the server call fails.
        try {
            ZunoApiClient.unregisterPushToken(session.accessToken, session.deviceId, token)
        } finally {
            prefs.edit().remove(TOKEN).commit()
        }
    }
}
