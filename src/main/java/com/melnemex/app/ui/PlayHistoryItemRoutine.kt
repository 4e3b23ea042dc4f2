/*
 * Plays one history item in three steps spaced by frames: wait a frame, pass the item and all
 * shared navigation, search, progress and access states to playHistoryItem, then wait another
 * frame and clear the tap transition item. The constructor only stores references, so invoke must
 * run in a coroutine whose context has a frame clock, since withFrameNanos suspends on it.
 */
package com.melnemex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.remote.UserPlaybackProgressRecord
import com.melnemex.app.data.repository.PlaybackEntitlementGate
import com.melnemex.app.ui.search.SearchSuggestionState
import kotlinx.coroutines.CoroutineScope

internal class PlayHistoryItemRoutine(
private val item: PlaybackHistoryItem,
private val mergedPlaybackHistory: List<PlaybackHistoryItem>,
private val zunoSection: MutableState<String>,
private val showNativeHome: MutableState<Boolean>,
private val showNativeResults: MutableState<Boolean>,
private val searchMode: MutableState<Boolean>,
private val searchText: MutableState<String>,
private val suggestionState: MutableState<SearchSuggestionState>,
private val remotePlaybackProgress: MutableState<List<UserPlaybackProgressRecord>>,
private val scope: CoroutineScope,
private val playbackEntitlementGate: PlaybackEntitlementGate,
private val context: Context,
private val profileAccessNotice: MutableState<String?>,
private val expiredAccessDialog: MutableState<Boolean>,
private val zunoTapTransitionItem: MutableState<PlaybackHistoryItem?>,
) {
suspend operator fun invoke() {
    // Suspends until the next frame, so the state present at the tap is drawn first.
    withFrameNanos { }
    playHistoryItem(
        mergedPlaybackHistory,
        zunoSection,
        showNativeHome,
        showNativeResults,
        searchMode,
        searchText,
        suggestionState,
        remotePlaybackProgress,
        scope,
        playbackEntitlementGate,
        context,
        profileAccessNotice,
        expiredAccessDialog,
        item,
    )
    withFrameNanos { }
    // Cleared only after one more frame, so the transition item stays set for the frame after
    // playHistoryItem returns.
    zunoTapTransitionItem.value = null
}
}
