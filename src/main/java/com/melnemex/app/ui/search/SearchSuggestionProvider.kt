/*
 * Fetches autocomplete suggestions for a typed query from a suggestion service over HTTP.
 * fetchSuggestions builds the request, reads the body with the charset chosen by resolveCharset,
 * and hands the text to parseSuggestions. No exception reaches the caller: short queries, non-2xx
 * responses, network errors and malformed JSON all come back as an empty list. The calls block for
 * up to the configured timeouts.
 */
package com.melnemex.app.ui.search

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import org.json.JSONArray

object SearchSuggestionProvider {
    /** The setting zuno.suggest.origin (a system property) replaces the service's origin. */
    private val ORIGIN: String
        get() = System.getProperty("zuno.suggest.origin") ?: "https://suggestqueries.google.com"

    fun fetchSuggestions(query: String): List<String> {
        val cleanQuery = query.trim()
        // Trimming comes first, so " a " becomes "a" with length 1 and returns without any network
        // request.
        if (cleanQuery.length < 2) return emptyList()

        val encoded = URLEncoder.encode(cleanQuery, Charsets.UTF_8.name())
        // ORIGIN is read again on every call, so a changed system property applies to the next
        // request. The query is URL-encoded because it is pasted into the query string.
        val connection = URL("$ORIGIN/complete/search?client=firefox&ds=yt&hl=es&gl=CO&q=$encoded")
            .openConnection() as HttpURLConnection

        connection.apply {
            requestMethod = "GET"
            // Both timeouts are in milliseconds, so connecting and reading may each block for up
            // to 2.5 seconds.
            connectTimeout = 2_500
            readTimeout = 2_500
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "MelneMex/1.0")
        }

        return try {
            val responseCode = connection.responseCode
            // The early return still runs the finally block, so the connection is disconnected on
            // this path as well.
            if (responseCode !in 200..299) return emptyList()

            val charset = resolveCharset(connection.contentType)
            val body = BufferedReader(InputStreamReader(connection.inputStream, charset)).use { it.readText() }
            parseSuggestions(body)
        } catch (e: Exception) {
            emptyList()
        } finally {
            connection.disconnect()
        }
    }

    // Falls back to ISO-8859-1 when the Content-Type header names no usable charset.
    private fun resolveCharset(contentType: String?): Charset {
        if (contentType.isNullOrBlank()) return Charsets.ISO_8859_1
        // The quotes are optional, so both "text/javascript; charset=UTF-8" and charset="UTF-8"
        // capture UTF-8.
        val regex = Regex("charset\\s*=\\s*[\"']?([^;\"'\\s]+)", RegexOption.IGNORE_CASE)
        val charsetName = regex.find(contentType)?.groupValues?.getOrNull(1)
        if (charsetName.isNullOrBlank()) return Charsets.ISO_8859_1
        return try {
            // An unknown or malformed name throws here, and the catch then falls back to
            // ISO-8859-1.
            Charset.forName(charsetName)
        } catch (e: Exception) {
            Charsets.ISO_8859_1
        }
    }

    private fun parseSuggestions(response: String): List<String> {
        return try {
            val root = JSONArray(response)
            // The response must be an array whose element 1 is the suggestion list, as in
            // ["cat",["cats","cat videos"]].
            if (root.length() < 2) return emptyList()
            val suggestionsArray = root.optJSONArray(1) ?: return emptyList()
            // Entries are trimmed and blank ones dropped. Duplicates are then removed, keeping the
            // first occurrence, and at most 8 are returned.
            buildList {
                for (index in 0 until suggestionsArray.length()) {
                    val value = suggestionsArray.optString(index).trim()
                    if (value.isNotBlank()) add(value)
                }
            }.distinct().take(8)
        } catch (e: Exception) {
            emptyList()
        }
    }
}
