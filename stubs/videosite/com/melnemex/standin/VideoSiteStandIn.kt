/*
 * Stand-in for the video site's search page, its search continuation, its suggestion service and
 * its thumbnails (what ui/search/ fetches), which can't be reached here: a small working
 * replacement on this machine (plain HTTP on 127.0.0.1). It searches video-catalog.json by the
 * query's words and answers in the formats the app's parsers read: the results page with its
 * initial data and client config, JSON continuation pages of pageSize results, the suggestion
 * array, and a one-colour PNG for each thumbnail.
 */
package com.melnemex.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class VideoSiteStandIn(catalogFile: File = File("stubs/videosite/video-catalog.json")) : AutoCloseable {
    private lateinit var server: HttpServer
    private val catalog = JSONObject(catalogFile.readText())
    private val pageSize = catalog.getInt("pageSize")

    /** Each catalogue entry with the folded words it is found by. */
    private val entries: List<Pair<JSONObject, List<String>>> =
        (objects(catalog.getJSONArray("videos")) + objects(catalog.getJSONArray("playlists"))).map {
            it to words("${it.getString("title")} ${it.getString("channel")} ${it.getString("tags")}")
        }

    /** The path of each request, in order. */
    val requests = CopyOnWriteArrayList<String>()

    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): VideoSiteStandIn {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newFixedThreadPool(4) { Thread(it, "video-site-stand-in").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        requests += path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        when {
            path == "/results" -> {
                val q = query["search_query"].orEmpty()
                val page = page(q, 0)
                val initialData = JSONObject().put("contents", JSONObject().put("sectionListRenderer",
                    JSONObject().put("contents", page)))
                // The page carries only the config call and ytInitialData that the app's parsers
                // read, where the real results page holds far more markup and script; the client
                // version here is a fixed string.
                val html = "<html><head><script>ytcfg.set({\"INNERTUBE_API_KEY\":\"$API_KEY\"," +
                    "\"INNERTUBE_CLIENT_VERSION\":\"2.20261216\"});</script>" +
                    "<script>var ytInitialData = $initialData;</script></head><body></body></html>"
                send(exchange, 200, "text/html; charset=utf-8", html.toByteArray())
            }
            path == "/youtubei/v1/search" && exchange.requestMethod == "POST" && query["key"] == API_KEY -> {
                val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                val (q, offset) = String(Base64.getUrlDecoder().decode(body.getString("continuation"))).split('\n')
                val items = page(q, offset.toInt())
                val response = JSONObject().put("onResponseReceivedCommands", JSONArray().put(
                    JSONObject().put("appendContinuationItemsAction", JSONObject().put("continuationItems", items))))
                send(exchange, 200, "application/json; charset=utf-8", response.toString().toByteArray())
            }
            path == "/complete/search" -> {
                val q = query["q"].orEmpty()
                val folded = fold(q)
                // Suggestions come only from catalogue titles that contain the folded query
                // anywhere, lowercased, deduplicated and cut to 8, not from real search traffic.
                val suggestions = entries.map { it.first.getString("title") }
                    .filter { folded.isNotBlank() && fold(it).contains(folded) }
                    .map { it.lowercase() }.distinct().take(8)
                send(exchange, 200, "application/json; charset=UTF-8",
                    JSONArray().put(q).put(JSONArray(suggestions)).toString().toByteArray())
            }
            // Only the id segment picks the image, so the size name after it is ignored, where the
            // real site serves a photo at each size.
            path.startsWith("/vi/") -> send(exchange, 200, "image/jpeg", ZunoApiStandIn.placeholderPng(path.split('/')[2]))
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    /**
     * The results for the query from offset on, at most pageSize, followed by the continuation to
     * the next page when there is one. Each query word must begin a word of the entry.
     */
    private fun page(query: String, offset: Int): JSONArray {
        val queryWords = words(query)
        // Unlike a real search, an entry matches only when every query word begins one of its
        // words, results keep catalogue order without ranking, and a query with no words finds
        // nothing; "regg" finds "Reggaetón", but "gaeton" does not.
        val matches = entries.filter { (_, entryWords) ->
            queryWords.isNotEmpty() && queryWords.all { word -> entryWords.any { it.startsWith(word) } }
        }.map { it.first }
        val items = JSONArray()
        matches.drop(offset).take(pageSize).forEach { items.put(if (it.has("videoId")) video(it) else playlist(it)) }
        if (offset + pageSize < matches.size) {
            val token = Base64.getUrlEncoder().encodeToString("$query\n${offset + pageSize}".toByteArray())
            items.put(JSONObject().put("continuationItemRenderer", JSONObject().put("continuationEndpoint",
                JSONObject().put("continuationCommand", JSONObject().put("token", token)))))
        }
        return items
    }

    private fun video(v: JSONObject) = JSONObject().put("videoRenderer", JSONObject()
        .put("videoId", v.getString("videoId"))
        .put("title", runs(v.getString("title")))
        .put("ownerText", runs(v.getString("channel")))
        .put("lengthText", JSONObject().put("simpleText", v.getString("duration")))
        .put("viewCountText", JSONObject().put("simpleText", v.getString("views")))
        .put("publishedTimeText", JSONObject().put("simpleText", v.getString("published")))
        .put("thumbnail", JSONObject().put("thumbnails", JSONArray().put(JSONObject().put("url", thumbnail(v.getString("videoId")))))))

    private fun playlist(p: JSONObject): JSONObject {
        val videos = p.getJSONArray("videos")
        val text = { content: String -> JSONObject().put("content", content) }
        val metadata = JSONObject().put("lockupMetadataViewModel", JSONObject()
            .put("title", text(p.getString("title")))
            .put("metadata", JSONObject().put("contentMetadataViewModel", JSONObject().put("metadataRows", JSONArray()
                .put(JSONObject().put("metadataParts", JSONArray().put(JSONObject().put("text", text(p.getString("channel"))))))))))
        val badge = JSONObject().put("thumbnailOverlayBadgeViewModel", JSONObject().put("thumbnailBadges", JSONArray()
            .put(JSONObject().put("thumbnailBadgeViewModel", JSONObject().put("text", "${videos.length()} videos")))))
        val image = JSONObject().put("collectionThumbnailViewModel", JSONObject().put("primaryThumbnail", JSONObject()
            .put("thumbnailViewModel", JSONObject()
                .put("image", JSONObject().put("sources", JSONArray().put(JSONObject().put("url", thumbnail(p.getString("playlistId"))))))
                .put("overlays", JSONArray().put(badge)))))
        return JSONObject().put("lockupViewModel", JSONObject()
            .put("contentType", "LOCKUP_CONTENT_TYPE_PLAYLIST")
            .put("contentId", p.getString("playlistId"))
            .put("metadata", metadata)
            .put("contentImage", image)
            .put("rendererContext", JSONObject().put("commandContext", JSONObject().put("onTap", JSONObject()
                .put("innertubeCommand", JSONObject().put("watchEndpoint", JSONObject().put("videoId", videos.getString(0))))))))
    }

    private fun thumbnail(id: String) = "$origin/vi/$id/hqdefault.jpg"

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        private const val API_KEY = "stand-in-key"

        private fun runs(text: String) = JSONObject().put("runs", JSONArray().put(JSONObject().put("text", text)))

        private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

        /** Lower case without accents, so "Reggaetón" is found by "reggaeton". */
        private fun fold(text: String) =
            Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

        private fun words(text: String) = fold(text).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
    }
}
