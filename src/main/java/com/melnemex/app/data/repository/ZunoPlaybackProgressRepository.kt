/*
 * Reads and writes playback progress on the server for the stored session. Each call loads the
 * session itself. Without a session, the reads return an empty list and sync returns false, and no
 * request is sent. API errors are not caught and reach the caller.
 */
package com.melnemex.app.data.repository

import android.content.Context
import com.melnemex.app.data.account.ZunoDeviceIdentityStore
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.remote.UserPlaybackProgress
import com.melnemex.app.data.remote.UserPlaybackProgressRecord
import com.melnemex.app.data.remote.ZunoApiClient
import java.time.Instant

class ZunoPlaybackProgressRepository(
    context: Context,
) {
    private val appContext = context.applicationContext

    suspend fun getProgress(): List<UserPlaybackProgressRecord> {
        // An empty list here can mean either that no session exists or that there are no records,
        // and callers cannot tell the two apart.
        val session = ZunoSessionStore.loadSession(appContext) ?: return emptyList()
        return ZunoApiClient.getPlaybackProgress(session.accessToken)
    }

    suspend fun getHistory(): List<UserPlaybackProgressRecord> {
        val session = ZunoSessionStore.loadSession(appContext) ?: return emptyList()
        return ZunoApiClient.getPlaybackHistory(session.accessToken)
    }

    suspend fun sync(
        contentId: String,
        lastPositionMs: Long,
        durationMs: Long,
        completed: Boolean,
        title: String? = null,
        thumbnailUrl: String? = null,
    ): Boolean {
        // false means only that no session was stored. true means the update call returned without
        // throwing.
        val session = ZunoSessionStore.loadSession(appContext) ?: return false
        // versionName may be null, so appVersion falls back to "unknown". eventAt is the device
        // clock at send time, as an ISO-8601 UTC instant.
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)

        ZunoApiClient.updatePlaybackProgress(
            accessToken = session.accessToken,
            progress = UserPlaybackProgress(
                contentId = contentId,
                lastPositionMs = lastPositionMs,
                durationMs = durationMs,
                completed = completed,
                surface = "MOBILE",
                lastDeviceId = ZunoDeviceIdentityStore.getOrCreateDeviceId(appContext),
                lastAppVersion = packageInfo.versionName ?: "unknown",
                eventAt = Instant.now().toString(),
                title = title,
                thumbnailUrl = thumbnailUrl,
            ),
        )

        return true
    }
}
