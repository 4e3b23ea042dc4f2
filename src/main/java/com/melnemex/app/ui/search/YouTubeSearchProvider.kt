/*
 * Turns a text query into a list of up to 50 SearchResult items by fetching the site's HTML
 * results page, cutting the embedded ytInitialData JSON out of it and walking that tree for video
 * and playlist nodes. When the page also carries the innertube key, the client version and a
 * continuation token, search makes one extra POST for the next page at once, merges it with the
 * first, and stores the following token per trimmed query so that hasMore and loadMore can keep
 * paging. Finished searches are kept in a 20-entry access-ordered cache keyed by a normalized
 * query, while paging tokens live in a separate concurrent map keyed by the trimmed query. Every
 * network call here blocks the calling thread.
 */
package com.melnemex.app.ui.search

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * As a Kotlin object, the cache, the continuation map and the debug flag are shared by every
 * caller in the process.
 */
object YouTubeSearchProvider {
    private const val TAG = "MelneMexSearch"
    /**
     * Caps both the tree walk and the merged list, so one search returns at most 50 items even
     * after the continuation page is added.
     */
    private const val MAX_RESULTS = 50

    /**
     * Also used as the map's initial capacity; eviction starts when a 21st entry is inserted.
     */
    private const val CACHE_SIZE = 20

    /** The setting zuno.search.origin (a system property) replaces the site's origin. */
    private val ORIGIN: String
        get() = System.getProperty("zuno.search.origin") ?: "https://www.youtube.com"

    // Caché LRU (orden de acceso) de las búsquedas más recientes.
    private val cache = object : LinkedHashMap<String, List<SearchResult>>(
        CACHE_SIZE,
        0.75f,
        true
    ) {
        // LinkedHashMap calls this after each insert, and because the map was built with
        // accessOrder true, the eldest entry is the one read or written longest ago; with 20
        // entries stored, adding a new query drops that entry.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<SearchResult>>?): Boolean {
            return size > CACHE_SIZE
        }
    }

    /**
     * An access-ordered LinkedHashMap reorders its entries on get, so reads need the same lock as
     * writes; both helpers lock the object's monitor.
     */
    @Synchronized
    private fun getCached(query: String): List<SearchResult>? {
        return cache[buildCacheKey(query)]
    }

    @Synchronized
    private fun putCached(query: String, results: List<SearchResult>) {
        cache[buildCacheKey(query)] = results
    }

    /**
     * Folds case, accents and runs of whitespace so that variants share one entry: "  Canción
     * Nueva " is trimmed and lowercased, NFD splits ó into o plus a combining mark, \p{M}+ removes
     * the mark, and the spaces collapse, giving "cancion nueva". Paging state uses only the
     * trimmed query, so two queries with the same key can still hold different tokens.
     */
    private fun buildCacheKey(query: String): String {
        return query
            .trim()
            .lowercase(Locale.ROOT)
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Serves a cached list when the normalized query was seen before; otherwise fetches, parses
     * and caches. Any failure is logged and ends in an empty list, never an exception.
     */
    fun search(query: String): List<SearchResult> {
        val totalStartTime = System.currentTimeMillis()

        val cleanQuery = query.trim()
        // Blank and one-character queries return empty before the cache or the network is touched.
        if (cleanQuery.length < 2) return emptyList()

        // A hit returns before any request and leaves this query's continuation state as it was.
        getCached(cleanQuery)?.let { cachedResults ->
            val totalTime = System.currentTimeMillis() - totalStartTime

            Log.d(TAG, "SEARCH_CACHE_HIT query=$cleanQuery results=${cachedResults.size} totalMs=$totalTime")

            return cachedResults
        }

        // URLEncoder produces form encoding, so a space becomes "+". The language and region
        // parameters are fixed and are repeated in the continuation request body.
        val encodedQuery = URLEncoder.encode(cleanQuery, StandardCharsets.UTF_8.name())
        val url = URL("$ORIGIN/results?search_query=$encodedQuery&hl=es&gl=CO")

        // Creating the connection does not send anything; the request goes out when responseCode
        // is first read inside the try.
        val connection = url.openConnection() as HttpURLConnection

        connection.requestMethod = "GET"
        connection.instanceFollowRedirects = true

        // Each limit is 4.5 s, and a search that also loads a continuation page can wait through
        // both of them for two requests.
        connection.connectTimeout = 4500
        connection.readTimeout = 4500

        connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
        )

        connection.setRequestProperty("Accept", "text/html,application/xhtml+xml")
        connection.setRequestProperty("Accept-Language", "es-CO,es;q=0.9,en;q=0.8")

        return try {
            val networkStartTime = System.currentTimeMillis()

            // A non-2xx status returns empty from inside the try, so finally still disconnects,
            // and since nothing is cached the next call tries again.
            val statusCode = connection.responseCode
            if (statusCode !in 200..299) {
                Log.d(TAG, "SEARCH_HTTP_ERROR code=$statusCode")
                return emptyList()
            }

            // The whole page is read into memory as UTF-8, whatever charset the response declares.
            val html = connection.inputStream
                .bufferedReader(StandardCharsets.UTF_8)
                .use { it.readText() }

            val networkTime = System.currentTimeMillis() - networkStartTime

            val parseStartTime = System.currentTimeMillis()

            // Null when no marker yields parseable JSON; the search then goes on with an empty
            // first page and no continuation.
            val initialDataJson = extractInitialData(html)
            // The scan runs on every search until one page contains a matching playlist lockup;
            // after that the flag stays true for the life of the process and the scan is skipped.
            if (!playlistDebugLogged && initialDataJson != null) {
                playlistDebugLogged = debugFindPlaylistNode(initialDataJson)
            }

            // Null unless both the key and the client version are present, which turns off
            // continuation loading for this search.
            val innertubeConfig = extractInnertubeConfig(html)

            Log.d(
                TAG,
                "SEARCH_INNERTUBE_CONFIG query=$cleanQuery apiKeyFound=${!innertubeConfig?.apiKey.isNullOrBlank()} clientVersion=${innertubeConfig?.clientVersion ?: "null"}"
            )

            // The first continuationCommand token found depth-first in the initial data.
            val continuationToken = initialDataJson?.let {
                findContinuationToken(it)
            }

            // Clears any token from an earlier search of the same query before new paging state is
            // decided below.
            if (continuationToken == null || innertubeConfig == null) {
                continuationStates.remove(cleanQuery)
            }

            // The second page is fetched eagerly, so one search costs up to two requests; a failed
            // fetch comes back as an empty page with a null token.
            val continuationPage = if (
                continuationToken != null && innertubeConfig != null
            ) {
                loadContinuation(
                    token = continuationToken,
                    config = innertubeConfig
                )
            } else {
                ContinuationPage(
                    results = emptyList(),
                    nextToken = null
                )
            }

            // The stored token points past the page just merged, so loadMore goes on from the
            // third page; with no next token the entry is removed and hasMore turns false.
            if (continuationPage.nextToken != null && innertubeConfig != null) {
                continuationStates[cleanQuery] = SearchContinuationState(
                    token = continuationPage.nextToken,
                    config = innertubeConfig
                )
            } else {
                continuationStates.remove(cleanQuery)
            }

            if (continuationPage.nextToken != null && innertubeConfig != null) {
                continuationStates[cleanQuery] = SearchContinuationState(
                    token = continuationPage.nextToken,
                    config = innertubeConfig
                )
            } else {
                continuationStates.remove(cleanQuery)
            }

            Log.d(
                TAG,
                "SEARCH_CONTINUATION query=$cleanQuery found=${continuationToken != null} tokenLength=${continuationToken?.length ?: 0}"
            )

            // parseInitialData already removes duplicate ids and stops at MAX_RESULTS.
            val initialResults = initialDataJson
                ?.let { parseInitialData(it) }
                ?: emptyList()

            // Page-one items come first, and distinctBy keeps the first occurrence, so an id on
            // both pages keeps its page-one version. For example, 40 initial and 20 continuation
            // items with 5 shared ids give 55 distinct items, cut to 50.
            val mixedResults = (initialResults + continuationPage.results)
                .distinctBy { result -> result.videoId }
                .take(MAX_RESULTS)

            val parseTime = System.currentTimeMillis() - parseStartTime
            val totalTime = System.currentTimeMillis() - totalStartTime

            Log.d(TAG, "SEARCH_NETWORK_MS query=$cleanQuery value=$networkTime")
            Log.d(TAG, "SEARCH_PARSE_MS query=$cleanQuery value=$parseTime")
            Log.d(TAG, "SEARCH_TOTAL_MS query=$cleanQuery value=$totalTime results=${mixedResults.size}")

            // An empty list is cached as well, so repeating a query that found nothing returns
            // empty without a request until that entry is evicted.
            putCached(cleanQuery, mixedResults)

            mixedResults
        } catch (error: Exception) {
            Log.e(TAG, "SEARCH_ERROR query=$cleanQuery", error)
            emptyList()
        } finally {
            // Runs after the early return for an error status as well.
            connection.disconnect()
        }
    }

    /**
     * Tries the markers in order and returns the first whose brace-balanced text parses. The
     * second marker is contained in the first, so it also finds the usual form and covers other
     * prefixes.
     */
    private fun extractInitialData(html: String): JSONObject? {
        val markers = listOf(
            "var ytInitialData = ",
            "ytInitialData = ",
            "window[\"ytInitialData\"] = "
        )

        for (marker in markers) {
            val markerIndex = html.indexOf(marker)
            if (markerIndex < 0) continue

            // Takes the first '{' after the marker, skipping whatever lies between.
            val startIndex = html.indexOf('{', markerIndex + marker.length)
            if (startIndex < 0) continue

            val endIndex = findJsonObjectEnd(html, startIndex)
            // Also rejects -1, which means the object never closed.
            if (endIndex <= startIndex) continue

            // endIndex points at the closing brace itself, hence the +1.
            val jsonText = html.substring(startIndex, endIndex + 1)

            try {
                return JSONObject(jsonText)
            } catch (error: Exception) {
                // Probamos el siguiente marcador si este JSON no sirve.
            }
        }

        return null
    }

    // Devuelve el índice de la llave que cierra el objeto, ignorando llaves dentro de cadenas.
    private fun findJsonObjectEnd(text: String, startIndex: Int): Int {
        // Only braces outside strings count. For {"a":"}"}, the quoted brace is skipped and the
        // index of the final brace is returned. The caller must pass the index of an opening
        // brace.
        var depth = 0
        var inString = false
        var escaping = false

        for (index in startIndex until text.length) {
            val char = text[index]

            // Inside a string a backslash marks the next character as escaped, so \" does not end
            // the string, and in "a\\" the second backslash is consumed and the following quote
            // closes it.
            if (inString) {
                if (escaping) {
                    escaping = false
                } else if (char == '\\') {
                    escaping = true
                } else if (char == '"') {
                    inString = false
                }

                continue
            }

            when (char) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> {
                    depth--

                    if (depth == 0) {
                        return index
                    }
                }
            }
        }

        // -1 when the text ends before the depth returns to zero.
        return -1
    }

    /**
     * The walk fills the list depth-first in the JSON key order, so results keep the order in
     * which they appear in the tree.
     */
    private fun parseInitialData(root: JSONObject): List<SearchResult> {
        val results = mutableListOf<SearchResult>()

        collectVideoRenderers(root, results)

        return results
            .distinctBy { it.videoId }
            .take(MAX_RESULTS)
    }

    /**
     * Both values come from the HTML page and are reused for every continuation request of that
     * query.
     */
    private data class InnertubeConfig(
        val apiKey: String,
        val clientVersion: String
    )

    /**
     * A null nextToken means either no further page or a failed request; callers drop the paging
     * state in both cases.
     */
    private data class ContinuationPage(
        val results: List<SearchResult>,
        val nextToken: String?
    )

    /**
     * Set once debugFindPlaylistNode reports a match; it is read and written without
     * synchronization.
     */
    private var playlistDebugLogged = false

    /**
     * Pairs a token with the config taken from the first page, so loadMore can page without
     * fetching the HTML again.
     */
    private data class SearchContinuationState(
        val token: String,
        val config: InnertubeConfig
    )

    /**
     * Keyed by the trimmed, case-sensitive query. An entry is removed only when a search or
     * loadMore ends without a next token.
     */
    private val continuationStates = ConcurrentHashMap<String, SearchContinuationState>()

    /**
     * Depth-first search that returns true at the first lockupViewModel key (compared ignoring
     * case) whose value has the playlist content type and a non-blank contentId not starting with
     * "RD".
     */
    private fun debugFindPlaylistNode(node: Any?, path: String = "root"): Boolean {
        if (node is JSONObject) {
            val keys = node.keys()

            while (keys.hasNext()) {
                val key = keys.next()
                val child = node.opt(key)

                val currentPath = "$path.$key"

                if (key.equals("lockupViewModel", ignoreCase = true)) {
                    val lockup = child as? JSONObject
                    val contentType = lockup?.optString("contentType")?.trim().orEmpty()
                    val contentId = lockup?.optString("contentId")?.trim().orEmpty()

                    if (
                        contentType == "LOCKUP_CONTENT_TYPE_PLAYLIST" &&
                        contentId.isNotBlank() &&
                        !contentId.startsWith("RD")
                    ) {
                        return true
                    }
                }

                // Every child is searched, including the lockup object itself, so nested lockups
                // are checked too.
                if (debugFindPlaylistNode(child, currentPath)) {
                    return true
                }
            }
        } else if (node is JSONArray) {
            for (index in 0 until node.length()) {
                if (debugFindPlaylistNode(node.opt(index), "$path[$index]")) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Each pattern takes the first quoted value after its key anywhere in the page; the captured
     * value ends at the next double quote.
     */
    private fun extractInnertubeConfig(html: String): InnertubeConfig? {
        val apiKey = Regex("""\"INNERTUBE_API_KEY\"\s*:\s*\"([^\"]+)\"""")
            .find(html)
            ?.groupValues
            ?.getOrNull(1)

        val clientVersion = Regex("""\"INNERTUBE_CLIENT_VERSION\"\s*:\s*\"([^\"]+)\"""")
            .find(html)
            ?.groupValues
            ?.getOrNull(1)

        // One value without the other gives null, so continuation needs both.
        if (apiKey.isNullOrBlank() || clientVersion.isNullOrBlank()) {
            return null
        }

        return InnertubeConfig(
            apiKey = apiKey,
            clientVersion = clientVersion
        )
    }

    /**
     * Depth-first in key order; returns the first non-blank continuationCommand.token, and on a
     * continuation response that token is used as the next page's token.
     */
    private fun findContinuationToken(node: Any?): String? {
        if (node is JSONObject) {
            // optString gives "" for a missing token; takeIf turns that into null so the search
            // moves on into the children.
            val token = node.optJSONObject("continuationCommand")
                ?.optString("token")
                ?.takeIf { it.isNotBlank() }

            if (token != null) {
                return token
            }

            val keys = node.keys()

            while (keys.hasNext()) {
                val child = node.opt(keys.next())

                val childToken = findContinuationToken(child)

                if (childToken != null) {
                    return childToken
                }
            }
        } else if (node is JSONArray) {
            for (index in 0 until node.length()) {
                val childToken = findContinuationToken(node.opt(index))

                if (childToken != null) {
                    return childToken
                }
            }
        }

        return null
    }

    /**
     * Never throws: every failure path returns an empty page with a null token, which makes
     * callers clear the paging state.
     */
    private fun loadContinuation(
        token: String,
        config: InnertubeConfig
    ): ContinuationPage {
        val url = URL(
            "$ORIGIN/youtubei/v1/search?key=${
                URLEncoder.encode(
                    config.apiKey,
                    StandardCharsets.UTF_8.name()
                )
            }"
        )

        val connection = url.openConnection() as HttpURLConnection

        connection.requestMethod = "POST"
        // Must be set before outputStream is requested for the JSON body.
        connection.doOutput = true
        connection.instanceFollowRedirects = true
        connection.connectTimeout = 4500
        connection.readTimeout = 4500

        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
        )

        return try {
            // The client block repeats the hl and gl values of the HTML request, so continuation
            // pages use the same language and region as page one.
            val body = JSONObject()
                .put(
                    "context",
                    JSONObject()
                        .put(
                            "client",
                            JSONObject()
                                .put("clientName", "WEB")
                                .put("clientVersion", config.clientVersion)
                                .put("hl", "es")
                                .put("gl", "CO")
                        )
                )
                .put("continuation", token)

            // Closing the writer completes the body before responseCode sends the request and
            // reads the status.
            connection.outputStream
                .bufferedWriter(StandardCharsets.UTF_8)
                .use { writer ->
                    writer.write(body.toString())
                }

            val statusCode = connection.responseCode
            if (statusCode !in 200..299) {
                Log.d(TAG, "SEARCH_CONTINUATION_HTTP_ERROR code=$statusCode")
                return ContinuationPage(
                    results = emptyList(),
                    nextToken = null
                )
            }

            val responseText = connection.inputStream
                .bufferedReader(StandardCharsets.UTF_8)
                .use { reader -> reader.readText() }

            // Malformed JSON throws here and is handled by the catch below.
            val root = JSONObject(responseText)
            val results = mutableListOf<SearchResult>()

            // The same 50-item cap applies, so one continuation page adds at most 50 items before
            // search trims the merged list.
            collectVideoRenderers(root, results)

            val uniqueResults = results.distinctBy { result -> result.videoId }

            // The next token is searched in the whole response, whether or not any results were
            // collected.
            val nextToken = findContinuationToken(root)

            Log.d(
                TAG,
                "SEARCH_CONTINUATION_RESULTS results=${uniqueResults.size} hasNext=${nextToken != null}"
            )

            ContinuationPage(
                results = uniqueResults,
                nextToken = nextToken
            )
        } catch (error: Exception) {
            Log.e(TAG, "SEARCH_CONTINUATION_ERROR", error)

            ContinuationPage(
                results = emptyList(),
                nextToken = null
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Appends to the caller's list in place. Each object is checked for videoRenderer, then for
     * lockupViewModel, and then every child value is walked, so results follow the tree order.
     */
    private fun collectVideoRenderers(
        node: Any?,
        results: MutableList<SearchResult>
    ) {
        // Every level shares one list, so these size checks end the whole walk as soon as 50 items
        // are in.
        if (results.size >= MAX_RESULTS) {
            return
        }

        when (node) {
            is JSONObject -> {
                if (node.has("videoRenderer")) {
                    val videoRenderer = node.optJSONObject("videoRenderer")
                    val result = videoRenderer?.let(::parseVideoRenderer)

                    // none is a linear scan, so each candidate is compared with at most 49 earlier
                    // entries.
                    if (result != null && results.none { it.videoId == result.videoId }) {
                        results += result

                        if (results.size >= MAX_RESULTS) {
                            return
                        }
                    }
                }

                // Playlist lockups store their playlist id in videoId, so the same duplicate check
                // covers both kinds of result.
                if (node.has("lockupViewModel")) {
                    val lockupViewModel = node.optJSONObject("lockupViewModel")
                    val result = lockupViewModel?.let(::parseLockupPlaylist)

                    if (result != null && results.none { it.videoId == result.videoId }) {
                        results += result

                        if (results.size >= MAX_RESULTS) {
                            return
                        }
                    }
                }

                val keys = node.keys()

                while (keys.hasNext() && results.size < MAX_RESULTS) {
                    val key = keys.next()
                    val value = node.opt(key)

                    collectVideoRenderers(value, results)
                }
            }

            is JSONArray -> {
                for (index in 0 until node.length()) {
                    if (results.size >= MAX_RESULTS) {
                        return
                    }

                    collectVideoRenderers(node.opt(index), results)
                }
            }
        }
    }

    /**
     * Returns null for a missing id, a blank title or an item that isShort matches; otherwise
     * builds a video result. The channel falls back to longBylineText when ownerText is blank.
     */
    private fun parseVideoRenderer(renderer: JSONObject): SearchResult? {
        val videoId = renderer.optString("videoId").trim()

        if (videoId.isEmpty()) return null

        val title = extractText(renderer.optJSONObject("title"))

        if (title.isBlank()) return null

        val channel = extractText(renderer.optJSONObject("ownerText"))
            .ifBlank {
                extractText(renderer.optJSONObject("longBylineText"))
            }

        // Empty when lengthText is absent.
        val duration = extractText(renderer.optJSONObject("lengthText"))

        if (isShort(renderer)) {
            return null
        }

        // Blank parts are dropped before joining, so views text A and age text B give "A • B", and
        // only one of them gives just that text with no separator.
        val metaParts = listOf(
            extractText(renderer.optJSONObject("viewCountText")),
            extractText(renderer.optJSONObject("publishedTimeText"))
        ).filter { it.isNotBlank() }

        val meta = metaParts.joinToString(" • ")

        // When the renderer lists no usable thumbnail, a URL is built from the video id.
        val thumbnail = extractBestThumbnail(renderer)
            ?: "https://i.ytimg.com/vi/$videoId/hqdefault.jpg"

        return SearchResult(
            videoId = videoId,
            title = title,
            channel = channel,
            duration = duration,
            thumbnailUrl = thumbnail,
            metadata = meta
        )
    }

    /**
     * Accepts only lockups of the playlist content type with a non-empty id and title. The
     * playlist id fills both videoId and playlistId, and the badge text fills both metadata and
     * itemCountText.
     */
    private fun parseLockupPlaylist(lockup: JSONObject): SearchResult? {
        val contentType = lockup.optString("contentType").trim()

        if (contentType != "LOCKUP_CONTENT_TYPE_PLAYLIST") {
            return null
        }

        val playlistId = lockup.optString("contentId").trim()

        if (playlistId.isEmpty()) {
            return null
        }

        val metadata = lockup
            .optJSONObject("metadata")
            ?.optJSONObject("lockupMetadataViewModel")

        val title = metadata
            ?.optJSONObject("title")
            ?.optString("content")
            ?.trim()
            .orEmpty()

        if (title.isBlank()) {
            return null
        }

        var channel = ""

        val metadataRows = metadata
            ?.optJSONObject("metadata")
            ?.optJSONObject("contentMetadataViewModel")
            ?.optJSONArray("metadataRows")

        if (metadataRows != null) {
            // The channel is the first non-blank metadata part that is not "Playlist" (ignoring
            // case); the labelled break leaves both loops at once.
            rowLoop@ for (rowIndex in 0 until metadataRows.length()) {
                val row = metadataRows.optJSONObject(rowIndex) ?: continue
                val parts = row.optJSONArray("metadataParts") ?: continue

                for (partIndex in 0 until parts.length()) {
                    val part = parts.optJSONObject(partIndex)

                    val content = part
                        ?.optJSONObject("text")
                        ?.optString("content")
                        ?.trim()
                        .orEmpty()

                    if (content.isBlank()) continue

                    if (!content.equals("Playlist", ignoreCase = true)) {
                        channel = content
                        break@rowLoop
                    }
                }
            }
        }

        val thumbnailModel = lockup
            .optJSONObject("contentImage")
            ?.optJSONObject("collectionThumbnailViewModel")
            ?.optJSONObject("primaryThumbnail")
            ?.optJSONObject("thumbnailViewModel")

        var thumbnail = ""

        val sources = thumbnailModel
            ?.optJSONObject("image")
            ?.optJSONArray("sources")

        if (sources != null) {
            // Sources are read from last to first, so the last non-blank url in the array is used.
            for (index in sources.length() - 1 downTo 0) {
                val url = sources.optJSONObject(index)
                    ?.optString("url")
                    ?.trim()

                if (!url.isNullOrBlank()) {
                    thumbnail = url
                    break
                }
            }
        }

        var meta = ""

        val overlays = thumbnailModel?.optJSONArray("overlays")

        if (overlays != null) {
            // The first non-blank badge text across all overlays becomes the item count text; the
            // labelled break stops at that point.
            overlayLoop@ for (overlayIndex in 0 until overlays.length()) {
                val overlay = overlays.optJSONObject(overlayIndex) ?: continue

                val badgeModel = overlay.optJSONObject("thumbnailOverlayBadgeViewModel")
                    ?: continue

                val badges = badgeModel.optJSONArray("thumbnailBadges") ?: continue

                for (badgeIndex in 0 until badges.length()) {
                    val badge = badges.optJSONObject(badgeIndex) ?: continue

                    val text = badge
                        .optJSONObject("thumbnailBadgeViewModel")
                        ?.optString("text")
                        ?.trim()
                        .orEmpty()

                    if (text.isNotBlank()) {
                        meta = text
                        break@overlayLoop
                    }
                }
            }
        }

        // The first non-blank watchEndpoint.videoId anywhere in the lockup, or "" when there is
        // none.
        val firstVideoId = findFirstWatchVideoId(lockup).orEmpty()

        // With first video abc and playlist PLx this gives watch?v=abc&list=PLx, and an id
        // starting with "RD" also gets &start_radio=1; with no video id it falls back to the
        // playlist page. These links use a fixed host, not ORIGIN.
        val playUrl =
            if (firstVideoId.isNotBlank()) {
                buildString {
                    append("https://www.youtube.com/watch?v=")
                    append(firstVideoId)
                    append("&list=")
                    append(playlistId)

                    if (playlistId.startsWith("RD")) {
                        append("&start_radio=1")
                    }
                }
            } else {
                "https://www.youtube.com/playlist?list=$playlistId"
            }

        return SearchResult(
            videoId = playlistId,
            title = title,
            channel = channel,
            duration = "",
            thumbnailUrl = thumbnail,
            metadata = meta,
            videoUrl = playUrl,
            resultType = SearchResultType.PLAYLIST,
            playlistId = playlistId,
            itemCountText = meta,
            firstVideoId = firstVideoId
        )
    }

    /**
     * Same depth-first pattern as findContinuationToken: a blank id at one level does not stop the
     * search, which goes on into that node's children.
     */
    private fun findFirstWatchVideoId(node: Any?): String? {
        when (node) {
            is JSONObject -> {
                val directVideoId = node
                    .optJSONObject("watchEndpoint")
                    ?.optString("videoId")
                    ?.trim()

                if (!directVideoId.isNullOrBlank()) {
                    return directVideoId
                }

                val keys = node.keys()

                while (keys.hasNext()) {
                    val child = node.opt(keys.next())
                    val foundVideoId = findFirstWatchVideoId(child)

                    if (foundVideoId != null) {
                        return foundVideoId
                    }
                }
            }

            is JSONArray -> {
                for (index in 0 until node.length()) {
                    val foundVideoId = findFirstWatchVideoId(node.opt(index))

                    if (foundVideoId != null) {
                        return foundVideoId
                    }
                }
            }
        }

        return null
    }

    /**
     * Builds a playlist result from a playlistRenderer-shaped object. The count falls back from
     * videoCountText to the raw videoCount with " videos" appended, so "12" becomes "12 videos",
     * and to "" when both are missing.
     */
    private fun parsePlaylistRenderer(renderer: JSONObject): SearchResult? {
        val playlistId = renderer.optString("playlistId").trim()

        if (playlistId.isEmpty()) return null

        val title = extractText(renderer.optJSONObject("title"))

        if (title.isBlank()) return null

        val channel = extractText(renderer.optJSONObject("shortBylineText"))
            .ifBlank {
                extractText(renderer.optJSONObject("longBylineText"))
            }

        val playlistCount = extractText(renderer.optJSONObject("videoCountText"))
            .ifBlank {
                renderer.optString("videoCount").trim()
                    .takeIf { it.isNotBlank() }
                    ?.let { count ->
                        "$count videos"
                    }
            }
            .orEmpty()

        // An empty string when the renderer has no usable thumbnail; no fallback URL is built.
        val thumbnail = extractPlaylistThumbnail(renderer).orEmpty()

        return SearchResult(
            videoId = playlistId,
            title = title,
            channel = channel,
            duration = "",
            thumbnailUrl = thumbnail,
            metadata = playlistCount,
            videoUrl = "https://www.youtube.com/playlist?list=$playlistId",
            resultType = SearchResultType.PLAYLIST,
            playlistId = playlistId,
            itemCountText = playlistCount
        )
    }

    /**
     * Serializes the whole renderer and matches either substring anywhere in it, so a match in any
     * nested field counts.
     */
    private fun isShort(renderer: JSONObject): Boolean {
        val rendererText = renderer.toString()

        return rendererText.contains("/shorts/") ||
            rendererText.contains("\"REEL")
    }

    /**
     * A non-blank simpleText wins; otherwise the texts of the runs are joined without separators
     * and trimmed, so runs "Hola", " ", "mundo" give "Hola mundo". A null object or one with
     * neither field gives "".
     */
    private fun extractText(objectValue: JSONObject?): String {
        if (objectValue == null) return ""

        val simpleText = objectValue.optString("simpleText")

        if (simpleText.isNotBlank()) {
            return simpleText.trim()
        }

        val runs = objectValue.optJSONArray("runs") ?: return ""
        val result = StringBuilder()

        for (index in 0 until runs.length()) {
            val run = runs.optJSONObject(index) ?: continue
            result.append(run.optString("text"))
        }

        return result.toString().trim()
    }

    /**
     * The arrays are nested two levels deep, and both are scanned from the end, so the result is
     * the last non-blank url in the last swatch that has one.
     */
    private fun extractPlaylistThumbnail(renderer: JSONObject): String? {
        val swatches = renderer.optJSONArray("thumbnails") ?: return null

        for (swatchIndex in swatches.length() - 1 downTo 0) {
            val swatch = swatches.optJSONObject(swatchIndex) ?: continue
            val thumbnails = swatch.optJSONArray("thumbnails") ?: continue

            for (thumbIndex in thumbnails.length() - 1 downTo 0) {
                val url = thumbnails.optJSONObject(thumbIndex)
                    ?.optString("url")
                    ?.trim()

                if (!url.isNullOrBlank()) {
                    return url
                }
            }
        }

        return null
    }

    /**
     * The last non-blank url in the thumbnails array; null when the array is absent or all its
     * entries are blank, which makes the caller build its fallback URL.
     */
    private fun extractBestThumbnail(renderer: JSONObject): String? {
        val thumbnails = renderer
            .optJSONObject("thumbnail")
            ?.optJSONArray("thumbnails")
            ?: return null

        for (index in thumbnails.length() - 1 downTo 0) {
            val url = thumbnails.optJSONObject(index)
                ?.optString("url")
                ?.trim()

            if (!url.isNullOrBlank()) {
                return url
            }
        }

        return null
    }

    /**
     * True only while a token is stored for the exact trimmed query; the match is case-sensitive,
     * unlike the cache key.
     */
    fun hasMore(query: String): Boolean {
        val cleanQuery = query.trim()

        return cleanQuery.isNotEmpty() && continuationStates.containsKey(cleanQuery)
    }

    /**
     * Returns an empty list when no token is stored. Results are neither checked against earlier
     * pages nor cached. The stored token is replaced by the next one, or removed when the page
     * ends or fails, which stops further paging.
     */
    fun loadMore(query: String): List<SearchResult> {
        val cleanQuery = query.trim()

        val state = continuationStates[cleanQuery] ?: return emptyList()

        val page = loadContinuation(
            token = state.token,
            config = state.config
        )

        if (page.nextToken != null) {
            continuationStates[cleanQuery] = SearchContinuationState(
                token = page.nextToken,
                config = state.config
            )
        } else {
            continuationStates.remove(cleanQuery)
        }

        return page.results
    }
}
