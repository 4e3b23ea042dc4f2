/*
 * Turns the newest 200 ring-buffer log lines into a versioned JSON snapshot string. Each line
 * needs wallMs and monotonicMs tokens plus an uppercase event token. The key=value tokens after
 * the event are read: allowlisted keys are copied, identifier keys become short hashes, and
 * safeString filters every string value first.
 */
package com.melnemex.app.data

import org.json.JSONArray
import org.json.JSONObject

object TechnicalReportSnapshot {
    const val SCHEMA_VERSION = 1

    private val allowedStringKeys = setOf("reason", "status", "result", "source", "httpStatus", "readyDecision")
    private val allowedNumberKeys = setOf("generation", "operationId", "transitionGeneration", "bindingCycle", "loadCycle")

    fun fromRing(lines: List<String>, capturedAt: Long = System.currentTimeMillis()): String {
        val events = JSONArray()
        lines.takeLast(200).forEach { line ->
            val parts = line.split(' ').filter { it.isNotBlank() }
            // A line missing either timestamp, or with a non-numeric one, is dropped entirely and
            // is not counted in eventCount.
            val wallMs = parts.firstOrNull { it.startsWith("wallMs=") }?.substringAfter('=')?.toLongOrNull() ?: return@forEach
            val monotonicMs = parts.firstOrNull { it.startsWith("monotonicMs=") }?.substringAfter('=')?.toLongOrNull() ?: return@forEach
            // The event is the first token of two or more uppercase letters, digits or underscores
            // that starts with a letter, e.g. PLAYER_READY; timestamp tokens never match because
            // they start lowercase.
            val eventName = parts.firstOrNull { it.matches(Regex("[A-Z][A-Z0-9_]+")) } ?: return@forEach
            val item = JSONObject()
                .put("wallMs", wallMs)
                .put("monotonicMs", monotonicMs)
                .put("event", eventName)
            // Identifier values are only reported as hashes.
            parts.dropWhile { it != eventName }.drop(1).forEach { part ->
                val index = part.indexOf('=')
                // Skips tokens with no '=' or with an empty key.
                if (index <= 0) return@forEach
                val key = part.substring(0, index)
                val rawValue = part.substring(index + 1)
                when {
                    key in allowedNumberKeys -> rawValue.toLongOrNull()?.let { item.put(key, it) }
                    key in allowedStringKeys -> safeString(rawValue)?.let { item.put(key, it) }
                    // Several source keys share one output key, so a later token on the same line
                    // overwrites an earlier hash.
                    key == "mediaId" || key == "requestedMediaId" || key == "videoId" || key == "contentId" ->
                        safeString(rawValue)?.let { item.put("mediaIdHash", shortHash(it)) }
                    key == "episodeToken" || key == "episode" ->
                        safeString(rawValue)?.let { item.put("episodeHash", shortHash(it)) }
                    key == "document" || key == "documentEpoch" ->
                        safeString(rawValue)?.let { item.put("documentHash", shortHash(it)) }
                }
            }
            events.put(item)
        }
        return JSONObject()
            .put("schemaVersion", SCHEMA_VERSION)
            .put("capturedAt", capturedAt)
            .put("eventCount", events.length())
            .put("events", events)
            .toString()
    }

    /**
     * Accepts 1 to 128 characters with no slash, question mark, ampersand, equals sign or space; a
     * failing value leaves the field out.
     */
    private fun safeString(value: String): String? =
        value.takeIf { it.length in 1..128 && it.none { ch -> ch == '/' || ch == '?' || ch == '&' || ch == '=' || ch == ' ' } }

    /**
     * String.hashCode rendered as unpadded hex, so at most 8 characters.
     */
    private fun shortHash(value: String): String =
        Integer.toHexString(value.hashCode())
}
