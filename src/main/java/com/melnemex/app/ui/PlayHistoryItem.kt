package com.melnemex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.remote.UserPlaybackProgressRecord
import com.melnemex.app.data.remote.resolvePlaybackStartPositionMs
import com.melnemex.app.data.repository.PlaybackEntitlementGate
import com.melnemex.app.data.repository.PlaybackEntitlementResult
import com.melnemex.app.data.repository.ZunoPlaybackProgressRepository
import com.melnemex.app.engine.GeckoEngine
import com.melnemex.app.engine.MelneMexPlaybackContext
import com.melnemex.app.engine.MelneMexPlaybackProgressTracker
import com.melnemex.app.engine.MelneMexPlaybackQueue
import com.melnemex.app.ui.search.SearchSuggestionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plays a result, a history item or a playlist item. The entitlement gate decides first and a
 * refusal loads nothing: without a membership the access dialog shows, without a session the
 * profile opens to sign in. Allowed, it leaves search, makes the item the playback context, resumes
 * it where the remote record or, lacking one, the local history left it, and opens the player.
 */
internal suspend fun playHistoryItem(
    mergedPlaybackHistory: List<PlaybackHistoryItem>,
    zunoSection: MutableState<String>,
    showNativeHome: MutableState<Boolean>,
    showNativeResults: MutableState<Boolean>,
    searchMode: MutableState<Boolean>,
    searchText: MutableState<String>,
    suggestionState: MutableState<SearchSuggestionState>,
    remotePlaybackProgress: MutableState<List<UserPlaybackProgressRecord>>,
    scope: CoroutineScope,
    playbackEntitlementGate: PlaybackEntitlementGate,
    context: Context,
    profileAccessNotice: MutableState<String?>,
    expiredAccessDialog: MutableState<Boolean>,
    item: PlaybackHistoryItem,
) {
    when (playbackEntitlementGate.evaluate()) {
        PlaybackEntitlementResult.Allowed -> Unit
        PlaybackEntitlementResult.AccessDenied, PlaybackEntitlementResult.AccessExpired -> {
            expiredAccessDialog.value = true
            return
        }
        PlaybackEntitlementResult.AuthenticationRequired -> {
            profileAccessNotice.value = "Inicia sesión para reproducir."
            zunoSection.value = "PROFILE"
            return
        }
        PlaybackEntitlementResult.NetworkError -> {
            profileAccessNotice.value = "No pudimos verificar tu acceso. Revisa tu conexión e inténtalo nuevamente."
            return
        }
    }
    searchMode.value = false
    searchText.value = ""
    suggestionState.value = SearchSuggestionState()
    showNativeResults.value = false
    showNativeHome.value = true
    val local = mergedPlaybackHistory.firstOrNull { it.videoId == item.videoId }
    val remote = remotePlaybackProgress.value.firstOrNull { it.contentId == item.videoId }
    val startMs = resolvePlaybackStartPositionMs(remote, local?.positionMs ?: 0L, local?.durationMs ?: 0L)
    // An item of the current queue (a library list, a playlist) keeps that queue; any other starts one.
    if (MelneMexPlaybackQueue.selectVideo(item.videoId) == null) MelneMexPlaybackQueue.setQueue(listOf(item), item.videoId)
    // As the engine's next and previous do: the outgoing video's progress is flushed while the
    // context still names it, and the tracker is retargeted after the switch.
    MelneMexPlaybackProgressTracker.flush()
    MelneMexPlaybackContext.setCurrent(item.copy(positionMs = startMs, lastPlayedAt = System.currentTimeMillis()))
    MelneMexPlaybackProgressTracker.resetInterval()
    GeckoEngine.setResumePositionMs(startMs)
    GeckoEngine.createSession(context)
    GeckoEngine.loadVideo(item.videoUrl)
    zunoSection.value = "PLAYER"
    scope.launch {
        runCatching { ZunoPlaybackProgressRepository(context).getProgress() }.onSuccess { remotePlaybackProgress.value = it }
    }
}
