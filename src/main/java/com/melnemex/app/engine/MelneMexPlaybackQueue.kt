/*
 * Keeps one process-wide playback queue: an ordered list of items, the index of the current item,
 * the ids added through playNext that have not yet become current, and a shuffle flag. Every
 * public mutator takes the object's monitor, changes the list and index together, and then calls
 * notifyChanged. Listeners therefore run on the caller's thread while the lock is still held, and
 * they can read the queue back because the monitor is reentrant. The manual-next ids are kept
 * ahead of shuffled items and are dropped once their item becomes current, through selection, next
 * or advanceAfter.
 */
package com.melnemex.app.engine

import android.util.Log
import com.melnemex.app.data.PlaybackHistoryItem
import java.util.concurrent.CopyOnWriteArraySet

object MelneMexPlaybackQueue {
    private const val TAG = "MelneMexPlaybackQueue"
    fun interface Listener {
        fun onQueueChanged()
    }

    /**
     * A copy-on-write set lets notifyChanged iterate while listeners add or remove themselves
     * during a callback, and adding the same listener twice has no effect.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    fun addListener(listener: Listener) {
        listeners += listener
        // A new listener is called at once, so it can render the current queue without waiting for
        // the next change.
        listener.onQueueChanged()
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    private fun notifyChanged() {
        listeners.forEach { it.onQueueChanged() }
    }


    /**
     * The list is only ever replaced, never mutated in place, so the copies returned by getItems
     * stay stable.
     */
    private var items: List<PlaybackHistoryItem> = emptyList()
    /**
     * A value of -1, or any other value outside items.indices, means there is no current item.
     */
    private var currentIndex: Int = -1
    private val manualNextIds = linkedSetOf<String>()
    private var shuffleEnabled = false

    val isShuffleEnabled: Boolean
        @Synchronized get() = shuffleEnabled

    @Synchronized
    fun setQueue(newItems: List<PlaybackHistoryItem>, currentVideoId: String, preserveManualNext: Boolean = false) {
        val targetId = currentVideoId.trim()
        // Manual-next items are carried over only when the caller asks for it and the reload keeps
        // the same video current.
        val keepManualNext = preserveManualNext && current()?.videoId == targetId
        // Items queued via playNext survive a reload while the same video stays current.
        val preserved = if (keepManualNext) items.filter { it.videoId in manualNextIds } else emptyList()
        // Blank ids are dropped, and when an id repeats, the first occurrence wins.
        items = newItems
            .filter { it.videoId.isNotBlank() }
            .distinctBy { it.videoId }
        manualNextIds.clear()
        if (preserved.isNotEmpty()) {
            val preservedIds = preserved.map { it.videoId }.toSet()
            val mutable = items.filter { it.videoId !in preservedIds }.toMutableList()
            val targetIndex = mutable.indexOfFirst { it.videoId == targetId }
            // For example, new items [A, B, C] with target A and preserved [X] become [A, X, B,
            // C]. If the target is missing, the preserved items go at the end.
            val insertAt = if (targetIndex >= 0) targetIndex + 1 else mutable.size
            mutable.addAll(insertAt.coerceAtMost(mutable.size), preserved)
            items = mutable
            preserved.forEach { manualNextIds.add(it.videoId) }
        }
        currentIndex = items.indexOfFirst { it.videoId == targetId }
        // When the target id is not found, the first item becomes current.
        if (currentIndex < 0 && items.isNotEmpty()) currentIndex = 0
        // Shuffle survives only a preserving reload, where the new pending items are reshuffled.
        // Any other reload turns shuffle off.
        if (keepManualNext) {
            if (shuffleEnabled) shufflePendingInternal()
        } else {
            shuffleEnabled = false
        }
        notifyChanged()
    }

    @Synchronized
    fun getItems(): List<PlaybackHistoryItem> = items.toList()

    fun current(): PlaybackHistoryItem? {
        synchronized(this) {
            // This check covers both the -1 sentinel and an index left out of range.
            if (currentIndex !in items.indices) return null
            return items[currentIndex]
        }
    }

    @Synchronized
    fun selectVideo(videoId: String): PlaybackHistoryItem? {
        val targetId = videoId.trim()
        if (targetId.isEmpty()) return null
        val targetIndex = items.indexOfFirst { it.videoId == targetId }
        if (targetIndex < 0) return null
        currentIndex = targetIndex
        // An item that becomes current no longer counts as queued to play next.
        manualNextIds.remove(targetId)
        notifyChanged()
        return items[currentIndex]
    }

    @Synchronized
    fun ensureCurrent(item: PlaybackHistoryItem): PlaybackHistoryItem? {
        val id = item.videoId.trim()
        if (id.isEmpty()) return null
        val existing = items.indexOfFirst { it.videoId == id }
        // For an id not yet in the queue, the item is appended and made current if there is a
        // valid current item. Otherwise it is prepended at index 0.
        val action = when {
            existing >= 0 && currentIndex == existing -> "UNCHANGED"
            existing >= 0 -> {
                currentIndex = existing
                manualNextIds.remove(id)
                "SELECTED_EXISTING"
            }
            currentIndex in items.indices -> {
                items = items + item
                currentIndex = items.lastIndex
                "INSERTED"
            }
            else -> {
                items = listOf(item) + items
                currentIndex = 0
                "INSERTED"
            }
        }
        val result = current()
        Log.d(TAG, "PLAYBACK_QUEUE_CURRENT_ENSURED action=$action size=${items.size} index=$currentIndex currentId=${result?.videoId}")
        // Re-ensuring the item that is already current does not wake listeners.
        if (action != "UNCHANGED") notifyChanged()
        return result
    }

    @Synchronized
    fun syncToVideoId(videoId: String): PlaybackHistoryItem? = selectVideo(videoId)

    @Synchronized
    fun findByVideoId(videoId: String): PlaybackHistoryItem? {
        val id = videoId.trim()
        if (id.isEmpty()) return null
        return items.firstOrNull { it.videoId == id }
    }

    @Synchronized
    fun appendItems(newItems: List<PlaybackHistoryItem>): Int {
        if (newItems.isEmpty()) return 0
        // Ids already in the queue and repeats within the batch are skipped. The return value is
        // the number of items actually added.
        val existing = items.map { it.videoId }.toHashSet()
        val distinctNew = newItems
            .filter { it.videoId.isNotBlank() && it.videoId !in existing }
            .distinctBy { it.videoId }
        if (distinctNew.isEmpty()) return 0
        // In shuffle mode only the new batch is shuffled before it is appended, so the existing
        // order is kept.
        items = items + if (shuffleEnabled) distinctNew.shuffled() else distinctNew
        notifyChanged()
        return distinctNew.size
    }

    @Synchronized
    fun playNext(item: PlaybackHistoryItem): Boolean {
        val id = item.videoId.trim()
        if (id.isEmpty()) return false
        if (currentIndex in items.indices && items[currentIndex].videoId == id) return true
        // With no valid current item, the whole list is replaced by this single item.
        if (currentIndex !in items.indices) {
            items = listOf(item)
            currentIndex = 0
            notifyChanged()
            return true
        }
        val mutable = items.toMutableList()
        val existingIndex = mutable.indexOfFirst { it.videoId == id }
        // This call is a no-op when the item is already the next entry and is already marked as
        // queued next.
        if (existingIndex == currentIndex + 1 && id in manualNextIds) return true
        if (existingIndex >= 0) {
            mutable.removeAt(existingIndex)
            // Removing an entry that sits before the current one shifts the current item down by
            // one position.
            if (existingIndex < currentIndex) currentIndex -= 1
        }
        // Insert after any items already queued to play next.
        var insertIndex = (currentIndex + 1).coerceAtMost(mutable.size)
        // For example, with current 2 and manual-next items at 3 and 4, the insert lands at 5.
        // Repeated playNext calls therefore play in the order they were made.
        while (insertIndex < mutable.size && manualNextIds.contains(mutable[insertIndex].videoId)) insertIndex += 1
        mutable.add(insertIndex, item)
        items = mutable
        manualNextIds.remove(id)
        // Removing the id and adding it again moves it to the end of the linked set's order.
        manualNextIds.add(id)
        notifyChanged()
        return true
    }

    @Synchronized
    fun shufflePending(): Boolean {
        // Shuffle mode is switched on even when there are too few pending items to reorder. The
        // result reports whether a reorder happened.
        shuffleEnabled = true
        val result = shufflePendingInternal()
        notifyChanged()
        return result
    }

    @Synchronized
    fun toggleShuffle(): Boolean {
        // Turning shuffle off does not restore the earlier order.
        shuffleEnabled = !shuffleEnabled
        if (shuffleEnabled) shufflePendingInternal()
        notifyChanged()
        return shuffleEnabled
    }

    // Shuffles the items after the current one, keeping manually queued items first in their order.
    private fun shufflePendingInternal(): Boolean {
        if (currentIndex !in items.indices) return false
        // This returns false when at most one item follows the current one. For example, with size
        // 5 and current 3, only one item is pending.
        if (currentIndex >= items.lastIndex - 1) return false
        val head = items.take(currentIndex + 1)
        val pending = items.drop(currentIndex + 1)
        val shuffled = pending.shuffled()
        val manual = pending.filter { it.videoId in manualNextIds }
        // Manual-next items keep their relative list order ahead of the shuffled rest, so
        // shuffling never jumps past them.
        items = head + manual + shuffled.filter { it.videoId !in manualNextIds }
        return true
    }

    @Synchronized
    fun addToEnd(item: PlaybackHistoryItem): Boolean {
        val id = item.videoId.trim()
        if (id.isEmpty()) return false
        // Sending an item to the end cancels its play-next status.
        manualNextIds.remove(id)
        if (items.isEmpty()) {
            items = listOf(item)
            currentIndex = 0
            notifyChanged()
            return true
        }
        val mutable = items.toMutableList()
        val existingIndex = mutable.indexOfFirst { it.videoId == id }
        // The current item is left in place and is reported as success.
        if (existingIndex == currentIndex) return true
        if (existingIndex >= 0) {
            val existing = mutable.removeAt(existingIndex)
            // For example, moving the item at 0 while current is 2 puts the current item at 1
            // before the moved item is appended.
            if (existingIndex < currentIndex) currentIndex -= 1
            mutable.add(existing)
            items = mutable
            notifyChanged()
            return true
        }
        mutable.add(item)
        items = mutable
        // A non-empty list with no valid current item gets index 0 here.
        if (currentIndex < 0) currentIndex = 0
        notifyChanged()
        return true
    }

    @Synchronized
    fun adoptCurrent(item: PlaybackHistoryItem): PlaybackHistoryItem {
        val id = item.videoId.trim()
        // A blank id leaves the queue untouched and returns the given item.
        if (id.isEmpty()) return item
        val existingIndex = items.indexOfFirst { it.videoId == id }
        if (existingIndex >= 0) {
            currentIndex = existingIndex
            manualNextIds.remove(id)
            notifyChanged()
            return items[currentIndex]
        }
        if (currentIndex !in items.indices) {
            items = listOf(item)
            currentIndex = 0
            notifyChanged()
            return item
        }
        // A new item is placed right after the current one and takes over as current, so the old
        // current item stays reachable through previous.
        val insertAt = (currentIndex + 1).coerceAtMost(items.size)
        val mutable = items.toMutableList().apply { add(insertAt, item) }
        items = mutable
        currentIndex = insertAt
        notifyChanged()
        return items[currentIndex]
    }

    @Synchronized
    fun remainingAfterCurrent(): Int =
        if (currentIndex in items.indices) (items.lastIndex - currentIndex).coerceAtLeast(0) else 0

    @Synchronized
    fun hasNext(): Boolean = currentIndex in items.indices && currentIndex < items.lastIndex

    fun next(): PlaybackHistoryItem? {
        synchronized(this) {
            if (!hasNext()) return null
            currentIndex += 1
            // Advancing onto a manual-next item consumes its play-next status.
            manualNextIds.remove(items[currentIndex].videoId)
            notifyChanged()
            return items[currentIndex]
        }
    }

    @Synchronized
    fun advanceAfter(completedVideoId: String): PlaybackHistoryItem? {
        val current = current() ?: return null
        // A completion for an id other than the current one is ignored, so a late or repeated
        // completion report cannot advance the queue twice.
        if (current.videoId != completedVideoId || !hasNext()) return null
        val nextItem = items[currentIndex + 1]
        if (nextItem.videoId == completedVideoId) return null
        currentIndex += 1
        manualNextIds.remove(nextItem.videoId)
        notifyChanged()
        return nextItem
    }

    @Synchronized
    fun hasPrevious(): Boolean = currentIndex > 0 && currentIndex <= items.lastIndex

    fun previous(): PlaybackHistoryItem? {
        synchronized(this) {
            if (!hasPrevious()) return null
            // Stepping back leaves the manual-next ids unchanged.
            currentIndex -= 1
            notifyChanged()
            return items[currentIndex]
        }
    }

    @Synchronized
    fun size(): Int = items.size

    @Synchronized
    fun index(): Int = currentIndex

    @Synchronized
    fun clear() {
        // This resets the list, the index, the manual-next ids and the shuffle flag together, back
        // to the same state as a fresh object.
        items = emptyList()
        currentIndex = -1
        manualNextIds.clear()
        shuffleEnabled = false
        notifyChanged()
    }
}
