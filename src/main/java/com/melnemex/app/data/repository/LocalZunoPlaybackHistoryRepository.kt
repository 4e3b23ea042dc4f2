/*
 * Implements ZunoPlaybackHistoryRepository by handing every call to the MelneMexPlaybackHistory
 * object together with the application context, so all history state lives in that store.
 */
package com.melnemex.app.data.repository

import android.content.Context
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.MelneMexPlaybackHistory

/**
 * Pass-through to MelneMexPlaybackHistory. Each mutating call except clearHistory returns the
 * list exactly as that store returns it.
 */
class LocalZunoPlaybackHistoryRepository(context: Context) : ZunoPlaybackHistoryRepository {
    /**
     * The application context is kept so that no Activity is retained.
     */
    private val appContext = context.applicationContext

    override fun getHistory(): List<PlaybackHistoryItem> = MelneMexPlaybackHistory.getHistory(appContext)

    override fun upsert(item: PlaybackHistoryItem): List<PlaybackHistoryItem> =
        MelneMexPlaybackHistory.upsert(appContext, item)

    /**
     * Position and duration are passed on in milliseconds, unchanged; no clamping or validation
     * happens here.
     */
    override fun updatePosition(videoId: String, positionMs: Long, durationMs: Long): List<PlaybackHistoryItem> =
        MelneMexPlaybackHistory.updatePosition(appContext, videoId, positionMs, durationMs)

    /**
     * The result is nullable and comes straight from the store, so callers must handle a null
     * before using it.
     */
    override fun getItem(videoId: String): PlaybackHistoryItem? =
        MelneMexPlaybackHistory.getItem(appContext, videoId)

    override fun remove(videoId: String): List<PlaybackHistoryItem> =
        MelneMexPlaybackHistory.remove(appContext, videoId)

    override fun clearHistory() {
        MelneMexPlaybackHistory.clearHistory(appContext)
    }
}
