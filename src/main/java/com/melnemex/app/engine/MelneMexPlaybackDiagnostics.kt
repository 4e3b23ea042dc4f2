/*
 * Keeps an in-memory ring of at most 200 timestamped event lines and forwards each recorded event
 * to an optional listener. recordOnce remembers the last 128 keys, drops a repeated key, and lets
 * an evicted key log again. The ring is exposed as a dump, a report string and a test copy, and
 * all state is guarded by this object's monitor.
 */
package com.melnemex.app.engine

import android.os.SystemClock

import com.melnemex.app.data.TechnicalReportSnapshot

import java.io.PrintWriter
import java.util.HashSet

import kotlin.collections.ArrayDeque

/**
 * Bounded local ring of playback diagnostic events.
 *
 * Each entry is stamped with both wall-clock and monotonic time.
 */
object MelneMexPlaybackDiagnostics {
    private const val MAX_EVENTS = 200
    private const val MAX_DEDUPLICATION_KEYS = 128
    private val events = ArrayDeque<String>()
    private val deduplicationKeys = ArrayDeque<String>()
    private val deduplicationKeySet = HashSet<String>()
    private var incidentListener: ((String, String) -> Unit)? = null

    fun setIncidentListener(listener: ((String, String) -> Unit)?) = synchronized(this) {
        incidentListener = listener
    }

    /**
     * The listener is called through runCatching, so its exceptions are swallowed; it runs while
     * this object's lock is still held.
     */
    @Synchronized
    fun record(event: String, detail: String = "") {
        val stamp = "wallMs=${System.currentTimeMillis()} monotonicMs=" +
                "${SystemClock.elapsedRealtime()}"
        // A blank detail adds nothing, so the line has no trailing space.
        val suffix = detail.takeIf(String::isNotBlank)?.let { " $it" }.orEmpty()
        synchronized(this) {
            // At 200 entries the oldest line goes before the new one is added.
            if (events.size >= MAX_EVENTS) events.removeFirst()
            events.addLast("$stamp $event$suffix")
            incidentListener
        }?.runCatching { invoke(event, detail) }
    }

    @Synchronized
    fun recordOnce(key: String, event: String, details: String = "") {
        // add returns false for a known key, so the duplicate is dropped before anything is
        // recorded.
        if (!deduplicationKeySet.add(key)) return
        if (deduplicationKeys.size >= MAX_DEDUPLICATION_KEYS) {
            // The evicted key is removed from both the deque and the set so the two stay in step.
            deduplicationKeySet.remove(deduplicationKeys.removeFirst())
        }
        deduplicationKeys.addLast(key)
        record(event, details)
    }

    @Synchronized
    internal fun snapshotForTests(): List<String> = events.toList()

    fun snapshotForTechnicalReport(): String {
        // Copies under the lock and formats outside it.
        val ring = synchronized(this) { events.toList() }
        return TechnicalReportSnapshot.fromRing(ring)
    }

    @Synchronized
    internal fun clearForTests() {
        events.clear()
        deduplicationKeys.clear()
        deduplicationKeySet.clear()
    }

    @Synchronized
    fun dump(writer: PrintWriter) {
        writer.println("ZUNO_PLAYBACK_DIAGNOSTICS events=${events.size}")
        events.forEach(writer::println)
    }

    /**
     * Null or blank input gives "unknown". Otherwise the result is the hex of the trimmed value's
     * 32-bit hashCode, so " a " and "a" match and different values can collide.
     */
    internal fun shortDiagnosticHash(value: String?): String {
        val normalized = value?.trim()?.takeIf(String::isNotEmpty) ?: return "unknown"
        return Integer.toHexString(normalized.hashCode())
    }
}
