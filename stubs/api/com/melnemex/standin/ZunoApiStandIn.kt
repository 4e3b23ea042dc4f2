/*
 * Stand-in for the app's own API server (ZunoApiClient.BASE_URL), which can't be reached here: a
 * small working replacement on this machine, HTTPS on 127.0.0.1 with the self-signed certificate
 * kept beside this file. It answers only the calls the app makes, keeps real state in memory and
 * answers unpaid: entitlements/me never allows playback and no payment is ever approved.
 */
package com.melnemex.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

open class ZunoApiStandIn(
    private val catalogFile: File = File("stubs/api/store-catalog.json"),
    private val keyStoreFile: File = File("stubs/api/stand-in-key.p12"),
) : AutoCloseable {
    private val random = SecureRandom()
    private val lock = Any()
    private lateinit var server: HttpsServer

    /** What the stand-in did, including each e-mail it would have sent. */
    val log = CopyOnWriteArrayList<String>()

    /** Added to the wall clock, so token expiry can be reached without waiting. */
    @Volatile var clockOffsetMs = 0L

    val port: Int get() = server.address.port
    val origin: String get() = "https://127.0.0.1:$port"
    val baseUrl: String get() = "$origin/api/v1/"

    private val catalog = JSONObject(catalogFile.readText())
    private val coinValueCop = catalog.getInt("coinValueCop")
    private val products = LinkedHashMap<String, JSONObject>().apply {
        catalog.getJSONArray("products").forEachObject { put(it.getString("productId"), JSONObject(it.toString())) }
    }
    private val categories = catalog.getJSONArray("categories")

    private class ApiError(val status: Int, val code: String, message: String, val retryAfter: Long? = null) : Exception(message)

    private class Challenge(val id: String, val email: String, val code: String, val expiresAt: Long, val sentAt: Long) {
        var attempts = 0
        var used = false
    }

    private class Session(val id: String, val userId: String, val deviceId: String) {
        var accessToken = ""
        var accessExpiresAt = 0L
        var refreshToken = ""
        var refreshExpiresAt = 0L
        var active = true
    }

    private class User(val id: String, val email: String, val createdAt: String, val referralCode: String) {
        var preferredName: String? = null
        var birthDate: String? = null
        var genderIdentity: String? = null
        var onboardingCompletedAt: String? = null
        var referralAttribution: JSONObject? = null
        var receiveNews = true
        val ledger = mutableListOf<JSONObject>()
        val likes = LinkedHashMap<String, JSONObject>()
        val saved = LinkedHashMap<String, JSONObject>()
        val playlists = LinkedHashMap<String, JSONObject>()
        val history = LinkedHashMap<String, JSONObject>()
        val notifications = mutableListOf<JSONObject>()
        val cart = LinkedHashMap<String, Int>()
        val favorites = LinkedHashSet<String>()
        val orders = LinkedHashMap<String, JSONObject>()
        val payments = LinkedHashMap<String, JSONObject>()
        val tickets = LinkedHashMap<String, JSONObject>()
        val reports = LinkedHashMap<String, JSONObject>()
        val incidents = LinkedHashMap<String, JSONObject>()
        val analytics = LinkedHashMap<String, JSONObject>()
        val coins: Int get() = ledger.sumOf { if (it.getString("direction") == "CREDIT") it.getInt("amount") else -it.getInt("amount") }
    }

    private class Device(val id: String, val userId: String, val json: JSONObject) {
        val pushTokens = LinkedHashSet<String>()
    }

    private val challenges = HashMap<String, Challenge>()
    private val usersByEmail = HashMap<String, User>()
    private val users = HashMap<String, User>()
    private val sessions = HashMap<String, Session>()
    private val devices = HashMap<String, Device>()
    private val ratings = HashMap<String, MutableMap<String, Int>>()
    private var ticketSequence = 1000
    private var update: JSONObject? = null
    private var updateFile: File? = null

    private fun now() = System.currentTimeMillis() + clockOffsetMs
    private fun iso(ms: Long = now()) = Instant.ofEpochMilli(ms).toString()
    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun id(prefix: String) = "$prefix-${UUID.randomUUID()}"

    fun start(port: Int = 0): ZunoApiStandIn {
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            keyStoreFile.inputStream().use { load(it, PASSWORD) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, random) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newFixedThreadPool(4) { Thread(it, "zuno-api-stand-in").apply { isDaemon = true } }
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        log("STARTED $baseUrl")
        return this
    }

    override fun close() = server.stop(0)

    /**
     * Offers an update: the release check then announces this file with its real size and SHA-256,
     * and the stand-in serves it.
     */
    fun offerUpdate(file: File, versionName: String, versionCode: Long, required: Boolean) = synchronized(lock) {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        updateFile = file
        update = JSONObject()
            .put("latestVersionName", versionName)
            .put("latestVersionCode", versionCode)
            .put("minimumSupportedVersionCode", if (required) versionCode else 1)
            .put("releaseNotes", "Mejoras de estabilidad.")
            .put("downloadUrl", "$origin/downloads/${file.name}")
            .put("sha256", sha256)
            .put("sizeBytes", file.length())
    }

    fun withdrawUpdate() = synchronized(lock) {
        update = null
        updateFile = null
    }

    private fun log(line: String) {
        log += line
        println("[zuno-api-stand-in] $line")
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath
            when {
                path.startsWith("/api/v1/") -> api(exchange, path.removePrefix("/api/v1/"))
                path.startsWith("/assets/") && path.endsWith(".png") -> {
                    log("ASSET ${path.removePrefix("/assets/")}")
                    send(exchange, 200, "image/png", placeholderPng(path.removePrefix("/assets/").removeSuffix(".png")))
                }
                path.startsWith("/downloads/") && updateFile?.name == path.removePrefix("/downloads/") ->
                    send(exchange, 200, "application/vnd.android.package-archive", updateFile!!.readBytes())
                path.startsWith("/checkout/") -> send(
                    exchange, 200, "text/html; charset=utf-8",
                    "<html><body><p>Pago pendiente. Este entorno no aprueba pagos.</p></body></html>".toByteArray(),
                )
                else -> send(exchange, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Exception) {
            log("ERROR ${e.javaClass.simpleName}: ${e.message}")
            runCatching { sendJson(exchange, 500, error("INTERNAL", "Error interno")) }
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun sendJson(exchange: HttpExchange, status: Int, body: JSONObject) =
        send(exchange, status, "application/json; charset=utf-8", body.toString().toByteArray())

    private fun error(code: String, message: String) =
        JSONObject().put("success", false).put("error", JSONObject().put("code", code).put("message", message))

    private class Call(
        val method: String,
        val parts: List<String>,
        val query: Map<String, String>,
        val body: JSONObject,
        val headers: com.sun.net.httpserver.Headers,
        val bearer: String?,
    )

    private fun api(exchange: HttpExchange, path: String) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val call = Call(
            exchange.requestMethod,
            path.split('/').map { URLDecoder.decode(it, "UTF-8") },
            query,
            if (text.isBlank()) JSONObject() else JSONObject(text),
            exchange.requestHeaders,
            exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim(),
        )
        try {
            val data = synchronized(lock) { route(call) }
            log("${call.method} $path -> 200")
            sendJson(exchange, 200, JSONObject().put("success", true).put("data", data))
        } catch (e: ApiError) {
            log("${call.method} $path -> ${e.status} ${e.code}")
            e.retryAfter?.let { exchange.responseHeaders.set("Retry-After", it.toString()) }
            sendJson(exchange, e.status, error(e.code, e.message.orEmpty()))
        }
    }

    private fun route(c: Call): Any {
        val p = c.parts
        val m = c.method
        fun at(vararg pattern: String) = p.size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == p[it] }
        return when {
            m == "POST" && at("auth", "email", "request") -> requestOtp(c)
            m == "POST" && at("auth", "email", "verify") -> verifyOtp(c)
            m == "POST" && at("auth", "refresh") -> refresh(c)
            m == "GET" && at("releases", "check") -> releaseCheck(c)
            m == "GET" && at("config", "branding") -> branding()
            else -> authorized(c, session(c))
        }
    }

    private fun session(c: Call): Session {
        val s = sessions.values.firstOrNull { it.active && it.accessToken == c.bearer }
        if (s == null || s.accessExpiresAt <= now()) throw ApiError(401, "AUTH_INVALID_TOKEN", "Sesión no válida")
        return s
    }

    private fun authorized(c: Call, s: Session): Any {
        val u = users.getValue(s.userId)
        val p = c.parts
        val m = c.method
        fun at(vararg pattern: String) = p.size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == p[it] }
        return when {
            m == "POST" && at("auth", "logout") -> { s.active = false; JSONObject().put("loggedOut", true) }
            m == "GET" && at("auth", "me") -> JSONObject().put("userId", u.id).put("email", u.email)
                .put("displayName", u.preferredName ?: "").put("status", "ACTIVE").put("createdAt", u.createdAt)
            m == "GET" && at("account", "profile") -> profile(u)
            m == "PATCH" && at("account", "profile") -> updateProfile(u, c.body, onboarding = false)
            m == "PATCH" && at("account", "onboarding") -> updateProfile(u, c.body, onboarding = true)
            m == "GET" && at("account", "preferences") -> preferences(u)
            m == "PATCH" && at("account", "preferences") -> {
                c.body.optJSONObject("preferences")?.takeIf { it.has("receiveNews") }?.let { u.receiveNews = it.getBoolean("receiveNews") }
                preferences(u)
            }
            m == "GET" && at("account", "referral") -> referral(u)
            m == "GET" && at("devices", "me") -> JSONObject().put("devices", JSONArray(devices.values.filter { it.userId == u.id }.map { device(it, s) }))
            m == "POST" && at("devices", "heartbeat") -> heartbeat(s, c.body)
            m == "POST" && at("devices", "push-token") -> {
                devices[s.deviceId]?.pushTokens?.add(c.body.getString("pushToken"))
                JSONObject().put("registered", true)
            }
            m == "DELETE" && at("devices", "push-token") -> {
                val tokens = devices[c.query["deviceId"] ?: s.deviceId]?.pushTokens
                val removed = c.query["pushToken"]?.let { tokens?.remove(it) } ?: (tokens?.isNotEmpty() == true).also { tokens?.clear() }
                JSONObject().put("removed", removed)
            }
            m == "GET" && at("entitlements", "me") -> entitlement()
            m == "GET" && at("plans") -> catalog.getJSONArray("plans")
            m == "POST" && at("payments", "checkout") -> checkout(u, c.body)
            m == "POST" && at("payments", "*", "reconcile") -> reconcilePayment(u, p[1])
            m == "GET" && at("store", "products") -> items(products.values.map { product(u, it) })
            m == "GET" && at("store", "products", "*") -> product(u, productOf(p[2]))
            m == "GET" && at("store", "products", "*", "eligibility") -> eligibility(u, productOf(p[2]), c.query["requestedCoins"]?.toIntOrNull() ?: 0)
            m == "PUT" && at("store", "products", "*", "rating") -> rate(u, productOf(p[2]), c.body.getInt("rating"))
            m == "PUT" && at("store", "products", "*", "favorite") -> { productOf(p[2]); u.favorites += p[2]; JSONObject().put("isFavorite", true) }
            m == "DELETE" && at("store", "products", "*", "favorite") -> { u.favorites -= p[2]; JSONObject().put("isFavorite", false) }
            m == "GET" && at("store", "favorites") -> items(u.favorites.mapNotNull { products[it] }.map { product(u, it) })
            m == "GET" && at("store", "categories") -> categories
            m == "GET" && at("content", "active") -> catalog.getJSONArray("hero")
            m == "GET" && at("store", "cart") -> cart(u)
            m == "DELETE" && at("store", "cart") -> { u.cart.clear(); cart(u) }
            m == "PUT" && at("store", "cart", "items", "*") -> {
                val quantity = c.body.getInt("quantity")
                productOf(p[3])
                if (quantity <= 0) u.cart.remove(p[3]) else u.cart[p[3]] = quantity
                cart(u)
            }
            m == "DELETE" && at("store", "cart", "items", "*") -> { u.cart.remove(p[3]); cart(u) }
            m == "POST" && at("store", "checkout", "quote") -> quote(u, c.body)
            m == "POST" && at("store", "orders") -> order(u, c.body)
            m == "GET" && at("store", "orders") -> items(u.orders.values.toList())
            m == "GET" && at("store", "orders", "*") -> u.orders[p[2]] ?: throw ApiError(404, "ORDER_NOT_FOUND", "Pedido no encontrado")
            m == "POST" && at("store", "orders", "*", "reconcile") -> u.orders[p[2]] ?: throw ApiError(404, "ORDER_NOT_FOUND", "Pedido no encontrado")
            m == "POST" && at("store", "orders", "*", "retry-payment") -> retryPayment(u, p[2])
            m == "GET" && at("points", "me") -> wallet(u)
            m == "GET" && at("store", "commerce", "history") -> commerceHistory(u, c.query)
            m == "GET" && at("store", "commerce", "history", "PLAN", "*") -> planDetail(u, p[4])
            m == "GET" && at("library") -> library(u)
            m == "POST" && at("library", "bootstrap") -> bootstrap(u, c.body)
            m == "PUT" && at("library", "likes") -> { upsertMedia(u.likes, c.body); library(u) }
            m == "DELETE" && at("library", "likes", "*") -> { u.likes.remove(p[2]); library(u) }
            m == "PUT" && at("library", "saved") -> { upsertMedia(u.saved, c.body); library(u) }
            m == "DELETE" && at("library", "saved", "*") -> { u.saved.remove(p[2]); library(u) }
            m == "POST" && at("library", "playlists") -> createPlaylist(u, c.body.getString("name"), c.body.optString("legacyId"))
            m == "PATCH" && at("library", "playlists", "*") -> {
                val name = c.body.getString("name").trim()
                if (name.isEmpty()) throw ApiError(422, "PLAYLIST_NAME_REQUIRED", "El nombre es obligatorio")
                playlistOf(u, p[2]).put("name", name).put("updatedAt", now())
            }
            m == "DELETE" && at("library", "playlists", "*") -> { playlistOf(u, p[2]); u.playlists.remove(p[2]); JSONObject().put("deleted", true) }
            m == "POST" && at("library", "playlists", "*", "items") -> {
                val playlist = playlistOf(u, p[2])
                val items = playlist.getJSONArray("items")
                val mediaId = mediaIdOf(c.body)
                if ((0 until items.length()).none { items.getJSONObject(it).getString("mediaIdentity") == mediaId }) {
                    items.put(media(c.body))
                    playlist.put("updatedAt", now())
                }
                playlist
            }
            m == "DELETE" && at("library", "playlists", "*", "items", "*") -> {
                val playlist = playlistOf(u, p[2])
                val items = playlist.getJSONArray("items")
                playlist.put("items", JSONArray((0 until items.length()).map { items.getJSONObject(it) }.filter { it.getString("mediaIdentity") != p[4] }))
                playlist.put("updatedAt", now())
            }
            m == "POST" && at("history", "progress") -> progress(u, c.body)
            m == "GET" && at("history", "me") -> history(u, c.query["continueWatching"] == "true")
            m == "GET" && at("notifications") -> notifications(u, c.query)
            m == "PATCH" && at("notifications", "*", "read") -> {
                val notification = u.notifications.firstOrNull { it.getString("notificationId") == p[1] }
                    ?: throw ApiError(404, "NOTIFICATION_NOT_FOUND", "Aviso no encontrado")
                if (notification.isNull("readAt")) notification.put("readAt", iso())
                notification
            }
            m == "POST" && at("support", "me", "tickets") -> createTicket(u, c.body)
            m == "GET" && at("support", "me", "tickets") -> items(u.tickets.values.map { ticketSummary(it) })
            m == "GET" && at("support", "me", "tickets", "unread-count") -> JSONObject().put("count", u.tickets.values.count { it.getBoolean("unread") })
            m == "GET" && at("support", "me", "tickets", "*") -> {
                val ticket = ticketOf(u, p[3]).put("unread", false)
                ticketSummary(ticket).put("messages", ticket.getJSONArray("messages"))
            }
            m == "POST" && at("support", "me", "tickets", "*", "messages") -> {
                val body = c.body.getString("body").trim()
                if (body.isEmpty()) throw ApiError(422, "MESSAGE_REQUIRED", "Escribe un mensaje")
                val ticket = ticketOf(u, p[3])
                ticket.getJSONArray("messages").put(message("USER", body))
                ticketSummary(ticket.put("lastMessageAt", iso()).put("status", "OPEN"))
            }
            m == "POST" && at("support", "me", "technical-reports") -> technicalReport(u, c.body)
            m == "POST" && at("support", "me", "technical-incidents") -> incident(u, c.body)
            m == "GET" && at("support", "me", "technical-incidents", "requests") ->
                items(u.incidents.values.filter { it.getString("requestStatus") == "REQUESTED" }
                    .map { JSONObject().put("incidentId", it.getString("incidentId")).put("expiresAt", it.getString("expiresAt")) })
            m == "POST" && at("support", "me", "technical-incidents", "*", "diagnostic") -> diagnostic(u, p[3], c.body)
            m == "POST" && at("analytics", "events") -> {
                val key = c.body.optString("idempotencyKey").ifBlank { id("event") }
                u.analytics.getOrPut(key) { c.body.put("receivedAt", iso()) }
                JSONObject().put("accepted", true)
            }
            else -> throw ApiError(404, "NOT_FOUND", "Ruta desconocida")
        }
    }

    // --- sign-in ---

    private fun requestOtp(c: Call): JSONObject {
        val email = c.body.optString("email").trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw ApiError(422, "EMAIL_INVALID", "Correo no válido")
        challenges.values.filter { it.email == email && !it.used }.maxByOrNull { it.sentAt }?.let {
            val wait = (it.sentAt + RESEND_AFTER_S * 1_000 - now()) / 1_000
            if (wait > 0) throw ApiError(429, "OTP_RESEND_TOO_SOON", "Espera para pedir otro código", wait)
        }
        val code = (0 until 6).joinToString("") { random.nextInt(10).toString() }
        val challenge = Challenge(id("challenge"), email, code, now() + OTP_TTL_S * 1_000, now())
        challenges[challenge.id] = challenge
        // The sign-in code is never sent anywhere: it is only added to the log and printed.
        // StandIns.lastCode takes the last "EMAIL to=" line for the address and reads the six
        // characters after "Tu código de acceso es ", so this wording and the six-digit length
        // must stay in step with that helper.
        log("EMAIL to=$email subject=\"Tu código ZUNO\" body=\"Tu código de acceso es $code\"")
        return JSONObject().put("challengeId", challenge.id).put("expiresInSeconds", OTP_TTL_S).put("resendAfterSeconds", RESEND_AFTER_S)
    }

    private fun verifyOtp(c: Call): JSONObject {
        val challenge = challenges[c.body.optString("challengeId")]
            ?: throw ApiError(400, "OTP_EXPIRED_OR_USED", "El código venció o ya se usó")
        if (challenge.used || challenge.expiresAt <= now()) throw ApiError(400, "OTP_EXPIRED_OR_USED", "El código venció o ya se usó")
        if (challenge.attempts >= MAX_OTP_ATTEMPTS) throw ApiError(429, "OTP_TOO_MANY_ATTEMPTS", "Demasiados intentos")
        if (c.body.optString("code") != challenge.code) {
            challenge.attempts += 1
            if (challenge.attempts >= MAX_OTP_ATTEMPTS) throw ApiError(429, "OTP_TOO_MANY_ATTEMPTS", "Demasiados intentos")
            throw ApiError(400, "OTP_INVALID", "Código incorrecto")
        }
        val deviceJson = c.body.getJSONObject("device")
        val deviceId = deviceJson.getString("deviceId")
        if (devices[deviceId]?.json?.isNull("revokedAt") == false) throw ApiError(403, "DEVICE_REVOKED", "Dispositivo revocado")
        challenge.used = true
        val user = usersByEmail.getOrPut(challenge.email) { newUser(challenge.email) }
        val device = devices.getOrPut(deviceId) {
            Device(deviceId, user.id, JSONObject().put("id", deviceId).put("registeredAt", iso()))
        }
        if (device.userId != user.id) throw ApiError(409, "DEVICE_OWNERSHIP_CONFLICT", "El dispositivo pertenece a otra cuenta")
        device.json.put("type", deviceJson.optString("deviceType", "MOBILE")).put("platform", deviceJson.optString("platform", "ANDROID"))
            .put("model", deviceJson.optString("deviceName")).put("appVersion", deviceJson.optString("appVersion"))
            .put("appBuild", deviceJson.optString("appBuild")).put("status", "ACTIVE").put("lastSeenAt", iso())
        val session = Session(id("session"), user.id, deviceId)
        sessions[session.id] = session
        val tokens = rotate(session)
        return JSONObject()
            .put("user", JSONObject().put("userId", user.id).put("displayName", user.preferredName ?: "").put("status", "ACTIVE"))
            .put("device", JSONObject().put("deviceId", deviceId))
            .put("session", JSONObject().put("sessionId", session.id))
            .put("tokens", tokens)
    }

    private fun newUser(email: String): User {
        val user = User(id("user"), email, iso(), "ZUNO-" + token().take(6).uppercase())
        users[user.id] = user
        usersByEmail[email] = user
        user.ledger += JSONObject().put("direction", "CREDIT").put("amount", catalog.getInt("welcomeCoins"))
            .put("reason", "WELCOME").put("createdAt", iso())
        notify(user, "GENERAL", "ZUNO_GENERAL", "Bienvenido a ZUNO", "Tienes ${catalog.getInt("welcomeCoins")} Zumi Coins de bienvenida.", "STORE")
        log("USER_CREATED ${user.id} $email")
        return user
    }

    private fun rotate(session: Session): JSONObject {
        session.accessToken = token()
        session.accessExpiresAt = now() + ACCESS_TTL_S * 1_000
        session.refreshToken = token()
        session.refreshExpiresAt = now() + REFRESH_TTL_S * 1_000
        return JSONObject().put("accessToken", session.accessToken).put("refreshToken", session.refreshToken)
            .put("accessExpiresInSeconds", ACCESS_TTL_S).put("refreshExpiresInSeconds", REFRESH_TTL_S)
    }

    private fun refresh(c: Call): JSONObject {
        val session = sessions.values.firstOrNull { it.active && it.refreshToken == c.body.optString("refreshToken") }
        if (session == null || session.refreshExpiresAt <= now()) throw ApiError(401, "AUTH_INVALID_REFRESH", "Sesión vencida")
        return JSONObject().put("tokens", rotate(session))
    }

    // --- account ---

    private fun profile(u: User) = JSONObject()
        .put("userId", u.id)
        .put("preferredName", u.preferredName ?: JSONObject.NULL)
        .put("birthDate", u.birthDate ?: JSONObject.NULL)
        .put("genderIdentity", u.genderIdentity ?: JSONObject.NULL)
        .put("onboardingCompletedAt", u.onboardingCompletedAt ?: JSONObject.NULL)
        .put("referralCode", u.referralCode)
        .put("provisioningVersion", 1)
        .put("onboardingRequired", u.onboardingCompletedAt == null)
        .put("referralEligibility", if (u.referralAttribution != null) "BOUND" else if (u.onboardingCompletedAt == null) "ELIGIBLE" else "CLOSED")
        .put("referralAttribution", u.referralAttribution ?: JSONObject.NULL)

    private fun updateProfile(u: User, body: JSONObject, onboarding: Boolean): JSONObject {
        val name = body.optString("preferredName").trim().takeIf { body.has("preferredName") }
        val birthDate = body.optString("birthDate").takeIf { body.has("birthDate") }
        if (onboarding && (name.isNullOrBlank() || birthDate.isNullOrBlank())) {
            throw ApiError(422, "PROFILE_FIELDS_REQUIRED", "Nombre y fecha de nacimiento son obligatorios")
        }
        birthDate?.let {
            val date = runCatching { java.time.LocalDate.parse(it) }.getOrNull()
            if (date == null || date.isAfter(java.time.LocalDate.now())) throw ApiError(422, "BIRTH_DATE_INVALID", "Fecha no válida")
        }
        body.optString("referralCode").trim().uppercase().takeIf { it.isNotEmpty() }?.let { code ->
            val referrer = users.values.firstOrNull { it.referralCode == code }
            if (referrer == null || referrer.id == u.id || u.referralAttribution != null || u.onboardingCompletedAt != null) {
                throw ApiError(409, "REFERRAL_ALREADY_CLOSED", "El código de referido no está disponible")
            }
            u.referralAttribution = JSONObject().put("code", code).put("boundAt", iso()).put("status", "BOUND")
        }
        name?.takeIf { it.isNotEmpty() }?.let { u.preferredName = it }
        birthDate?.let { u.birthDate = it }
        if (body.has("genderIdentity")) u.genderIdentity = body.optString("genderIdentity").takeIf { it in GENDERS } ?: "PREFER_NOT_TO_SAY"
        if (onboarding && u.onboardingCompletedAt == null) u.onboardingCompletedAt = iso()
        return profile(u)
    }

    private fun preferences(u: User) = JSONObject().put("preferences", JSONObject().put("receiveNews", u.receiveNews))

    private fun referral(u: User): JSONObject {
        val invited = users.values.filter { it.referralAttribution?.optString("code") == u.referralCode }
        return JSONObject().put("referralCode", u.referralCode).put("invitedCount", invited.size)
            .put("freeCount", invited.size).put("paidCount", 0).put("coinsEarned", 0)
            .put("rewards", JSONArray(catalog.getJSONArray("plans").mapObjects {
                JSONObject().put("planLabel", it.getString("name")).put("amountCoins", it.optInt("rewardPoints")).put("enabled", true)
            }))
    }

    private fun device(d: Device, s: Session) = JSONObject(d.json.toString()).put("isCurrent", d.id == s.deviceId)

    private fun heartbeat(s: Session, body: JSONObject): JSONObject {
        val device = devices.getValue(s.deviceId)
        device.json.put("lastSeenAt", iso()).put("appVersion", body.optString("appVersion"))
            .put("appBuild", body.optString("appBuild"))
        body.optString("deviceName").takeIf { it.isNotBlank() }?.let { device.json.put("model", it) }
        return JSONObject().put("lastSeenAt", device.json.getString("lastSeenAt"))
    }

    // --- entitlement, plans and payments: always unpaid ---

    protected open fun entitlement(): JSONObject = JSONObject().put("allowed", false).put("reason", "NO_ACTIVE_ENTITLEMENT")
        .put("subscriptionSummary", JSONObject().put("hasPaidPlan", false).put("remainingSeconds", 0))

    private fun checkout(u: User, body: JSONObject): JSONObject {
        val plan = catalog.getJSONArray("plans").mapObjects { it }.firstOrNull { it.getString("planId") == body.optString("planId") }
            ?: throw ApiError(404, "PLAN_NOT_FOUND", "Plan no encontrado")
        val paymentId = id("payment")
        val payment = JSONObject().put("paymentId", paymentId).put("provider", body.optString("provider", "MERCADO_PAGO"))
            .put("status", "PENDING").put("externalReference", paymentId).put("checkoutUrl", "$origin/checkout/$paymentId")
            .put("planId", plan.getString("planId")).put("createdAt", iso())
        u.payments[paymentId] = payment
        return payment
    }

    private fun reconcilePayment(u: User, paymentId: String): JSONObject {
        val payment = u.payments[paymentId] ?: throw ApiError(404, "PAYMENT_NOT_FOUND", "Pago no encontrado")
        return JSONObject().put("paymentId", paymentId).put("provider", payment.getString("provider")).put("status", payment.getString("status"))
    }

    private fun planDetail(u: User, paymentId: String): JSONObject {
        val payment = u.payments[paymentId] ?: throw ApiError(404, "PAYMENT_NOT_FOUND", "Pago no encontrado")
        val plan = catalog.getJSONArray("plans").mapObjects { it }.first { it.getString("planId") == payment.getString("planId") }
        return JSONObject().put("reference", paymentId)
            .put("plan", JSONObject().put("name", plan.getString("name")).put("code", plan.getString("code")).put("durationDays", plan.getInt("durationDays")))
            .put("createdAt", payment.getString("createdAt")).put("amountCop", plan.getString("priceAmount"))
            .put("paymentStatus", payment.getString("status")).put("subscription", JSONObject())
            .put("coinsEarned", 0).put("rewardApplied", false).put("rewardReversed", false)
    }

    // --- store ---

    private fun productOf(id: String) = products[id] ?: throw ApiError(404, "PRODUCT_NOT_FOUND", "Producto no encontrado")

    private fun product(u: User, p: JSONObject): JSONObject {
        val id = p.getString("productId")
        val rates = ratings[id].orEmpty()
        val category = categories.mapObjects { it }.firstOrNull { it.getString("categoryId") == p.getString("categoryId") }
        return JSONObject(p.toString())
            .put("categoryName", category?.getString("name") ?: "")
            .put("primaryImageUrl", "$origin/assets/$id.png")
            .put("gallery", JSONArray(listOf("$origin/assets/$id.png", "$origin/assets/$id-2.png")))
            .put("cashPriceCop", p.optInt("cashPriceCop").takeIf { it > 0 }?.toString() ?: "")
            .put("status", if (p.getInt("availableStock") > 0) "ACTIVE" else "OUT_OF_STOCK")
            .put("ratingAverage", if (rates.isEmpty()) JSONObject.NULL else rates.values.average())
            .put("ratingCount", rates.size)
            .put("myRating", rates[u.id] ?: JSONObject.NULL)
            .put("isFavorite", id in u.favorites)
    }

    private fun rate(u: User, p: JSONObject, rating: Int): JSONObject {
        if (rating !in 1..5) throw ApiError(422, "RATING_INVALID", "La calificación va de 1 a 5")
        ratings.getOrPut(p.getString("productId")) { HashMap() }[u.id] = rating
        val product = product(u, p)
        return JSONObject().put("ratingAverage", product.get("ratingAverage")).put("ratingCount", product.getInt("ratingCount"))
            .put("myRating", rating)
    }

    private fun maxUsableCoins(u: User, eligibleSubtotalCop: Int, pointsNeeded: Int) =
        minOf((u.coins - pointsNeeded).coerceAtLeast(0), eligibleSubtotalCop / coinValueCop)

    private fun eligibility(u: User, p: JSONObject, requestedCoins: Int): JSONObject {
        val points = p.getInt("points")
        val cash = p.optInt("cashPriceCop")
        val eligible = if (p.optBoolean("coinRedemptionEnabled")) cash else 0
        val maxUsable = maxUsableCoins(u, eligible, points)
        val applied = requestedCoins.coerceIn(0, maxUsable)
        val stock = p.getInt("availableStock")
        val reason = when {
            stock <= 0 -> "OUT_OF_STOCK"
            u.coins < points -> "INSUFFICIENT_POINTS"
            else -> null
        }
        return JSONObject().put("availablePoints", u.coins).put("requiredPoints", points)
            .put("missingPoints", (points - u.coins).coerceAtLeast(0)).put("availableStock", stock)
            .put("canPurchase", reason == null).put("reason", reason ?: JSONObject.NULL)
            .put("coinBalance", u.coins).put("coinValueCop", coinValueCop)
            .put("coinRedemptionEnabled", p.optBoolean("coinRedemptionEnabled")).put("maxUsableCoins", maxUsable)
            .put("requestedCoins", requestedCoins).put("coinsApplied", applied)
            .put("coinDiscountCop", applied * coinValueCop).put("cashDueCop", cash - applied * coinValueCop)
    }

    private fun cart(u: User): JSONObject {
        val items = u.cart.mapNotNull { (id, quantity) -> products[id]?.let { JSONObject().put("product", product(u, it)).put("quantity", quantity) } }
        return JSONObject().put("items", JSONArray(items))
            .put("totalPointsEstimate", u.cart.entries.sumOf { (id, q) -> (products[id]?.getInt("points") ?: 0) * q })
            .put("totalCashEstimate", u.cart.entries.sumOf { (id, q) -> (products[id]?.optInt("cashPriceCop") ?: 0) * q })
    }

    /** Prices a list of {productId, quantity}: coins pay points items and, where allowed, part of the cash. */
    private fun quote(u: User, body: JSONObject): JSONObject {
        val lines = body.optJSONArray("items")?.mapObjects { it }.orEmpty()
        if (lines.isEmpty()) throw ApiError(422, "CART_EMPTY", "No hay productos")
        val issues = JSONArray()
        val items = JSONArray()
        var subtotal = 0
        var eligible = 0
        var points = 0
        lines.forEach { line ->
            val p = productOf(line.getString("productId"))
            val quantity = line.optInt("quantity", 1)
            val stock = p.getInt("availableStock")
            val lineOk = quantity in 1..stock
            if (!lineOk) issues.put(JSONObject().put("reason", "OUT_OF_STOCK"))
            val cash = p.optInt("cashPriceCop") * quantity
            subtotal += cash
            if (p.optBoolean("coinRedemptionEnabled")) eligible += cash
            points += p.getInt("points") * quantity
            items.put(JSONObject().put("productId", p.getString("productId")).put("quantity", quantity).put("stock", stock)
                .put("purchaseMode", p.getString("purchaseMode")).put("pricing", JSONObject().put("cashCop", cash))
                .put("coinRedemptionEnabled", p.optBoolean("coinRedemptionEnabled")).put("canPurchase", lineOk)
                .apply { if (!lineOk) put("reason", "OUT_OF_STOCK") })
        }
        if (u.coins < points) issues.put(JSONObject().put("reason", "INSUFFICIENT_POINTS"))
        val maxUsable = maxUsableCoins(u, eligible, points)
        val useCoins = body.optBoolean("useCoins")
        val requested = if (useCoins) body.optInt("requestedCoins", maxUsable) else 0
        val applied = requested.coerceIn(0, maxUsable)
        val canPurchase = issues.length() == 0
        return JSONObject().put("items", items).put("subtotalCop", subtotal).put("eligibleSubtotalCop", eligible)
            .put("coinBalance", u.coins).put("coinValueCop", coinValueCop).put("coinRedemptionEnabled", eligible > 0)
            .put("maxUsableCoins", maxUsable).put("requestedCoins", requested).put("coinsApplied", applied)
            .put("coinDiscountCop", applied * coinValueCop).put("cashDueCop", subtotal - applied * coinValueCop)
            .put("availablePoints", u.coins).put("totalPoints", points).put("canPurchase", canPurchase)
            .put("reason", if (canPurchase) JSONObject.NULL else issues.getJSONObject(0).getString("reason"))
            .put("issues", issues)
    }

    private fun order(u: User, body: JSONObject): JSONObject {
        val key = body.optString("idempotencyKey")
        u.orders.values.firstOrNull { it.optString("idempotencyKey") == key && key.isNotBlank() }?.let { return it }
        val delivery = body.optJSONObject("delivery") ?: throw ApiError(422, "DELIVERY_REQUIRED", "Faltan los datos de entrega")
        listOf("firstName", "lastName", "documentType", "documentNumber", "whatsappPhone", "deliveryAddress", "city", "neighborhood").forEach {
            if (delivery.optString(it).isBlank()) throw ApiError(422, "DELIVERY_INCOMPLETE", "Completa los datos de entrega")
        }
        val quote = quote(u, body)
        if (!quote.getBoolean("canPurchase")) throw ApiError(409, quote.getString("reason"), "No se puede completar la compra")
        val orderId = id("order")
        val coinsSpent = quote.getInt("totalPoints") + quote.getInt("coinsApplied")
        if (coinsSpent > 0) {
            u.ledger += JSONObject().put("direction", "DEBIT").put("amount", coinsSpent).put("reason", "STORE_ORDER").put("createdAt", iso())
        }
        val lines = quote.getJSONArray("items").mapObjects { it }
        lines.forEach { line -> productOf(line.getString("productId")).let { it.put("availableStock", it.getInt("availableStock") - line.getInt("quantity")) } }
        val cashDue = quote.getInt("cashDueCop")
        val paymentId = if (cashDue > 0) id("payment") else null
        val first = productOf(lines.first().getString("productId"))
        val order = JSONObject().put("orderId", orderId).put("idempotencyKey", key).put("productId", first.getString("productId"))
            .put("purchaseMode", first.getString("purchaseMode")).put("pointsAmount", quote.getInt("totalPoints"))
            .put("cashAmountCop", quote.getInt("subtotalCop").toString())
            .put("status", if (paymentId == null) "CONFIRMED" else "PENDING_PAYMENT")
            .put("paymentStatus", if (paymentId == null) "NOT_REQUIRED" else "PENDING_PAYMENT")
            .apply { if (paymentId != null) put("checkoutUrl", "$origin/checkout/$paymentId").put("paymentId", paymentId) }
            .put("items", JSONArray(lines.map { line ->
                val p = productOf(line.getString("productId"))
                val q = line.getInt("quantity")
                JSONObject().put("productId", p.getString("productId")).put("productNameSnapshot", p.getString("displayName"))
                    .put("brandSnapshot", p.optString("brand")).put("quantity", q).put("effectivePoints", p.getInt("points"))
                    .put("effectiveCashAmountCop", p.optInt("cashPriceCop").toString()).put("subtotalPoints", p.getInt("points") * q)
                    .put("subtotalCashAmountCop", (p.optInt("cashPriceCop") * q).toString())
            }))
            .put("coinsApplied", quote.getInt("coinsApplied")).put("coinValueCopSnapshot", coinValueCop)
            .put("coinDiscountCop", quote.getInt("coinDiscountCop").toString()).put("cashDueCop", cashDue.toString())
            .put("paymentRetryAvailable", paymentId != null).put("delivery", delivery).put("createdAt", iso())
        u.orders[orderId] = order
        u.cart.clear()
        notify(u, "STORE_ORDER", "ZUNO_STORE", "Pedido recibido", "Tu pedido ${orderId.takeLast(6)} está ${if (paymentId == null) "confirmado" else "pendiente de pago"}.", "STORE")
        return order
    }

    private fun retryPayment(u: User, orderId: String): JSONObject {
        val order = u.orders[orderId] ?: throw ApiError(404, "ORDER_NOT_FOUND", "Pedido no encontrado")
        if (!order.optBoolean("paymentRetryAvailable")) throw ApiError(409, "PAYMENT_NOT_PENDING", "El pedido no tiene pagos pendientes")
        val paymentId = id("payment")
        return order.put("paymentId", paymentId).put("checkoutUrl", "$origin/checkout/$paymentId")
    }

    private fun wallet(u: User) = JSONObject().put("balanceCoins", u.coins).put("coinValueCop", coinValueCop)
        .put("approximateValueCop", u.coins * coinValueCop)
        .put("recentLedger", JSONObject().put("items", JSONArray(u.ledger.reversed().take(20))))

    private fun commerceHistory(u: User, query: Map<String, String>): JSONObject {
        val entries = u.orders.values.map {
            JSONObject().put("id", it.getString("orderId")).put("type", "STORE_ORDER").put("createdAt", it.getString("createdAt"))
                .put("title", it.getJSONArray("items").getJSONObject(0).getString("productNameSnapshot"))
                .put("amountCop", it.getString("cashDueCop")).put("coinsApplied", it.getInt("coinsApplied")).put("coinsEarned", 0)
                .put("paymentStatus", it.getString("paymentStatus")).put("commerceStatus", it.getString("status"))
                .put("detailType", "STORE_ORDER").put("detailId", it.getString("orderId"))
        } + u.payments.values.map {
            JSONObject().put("id", it.getString("paymentId")).put("type", "PLAN").put("createdAt", it.getString("createdAt"))
                .put("title", "Plan ZUNO").put("coinsApplied", 0).put("coinsEarned", 0)
                .put("paymentStatus", it.getString("status")).put("commerceStatus", it.getString("status"))
                .put("detailType", "PLAN").put("detailId", it.getString("paymentId"))
        }
        val filtered = entries.filter { (query["type"] ?: "ALL") in listOf("ALL", it.getString("type")) }
            .filter { (query["status"] ?: "ALL") in listOf("ALL", it.getString("paymentStatus")) }
            .sortedByDescending { it.getString("createdAt") }
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val limit = (query["limit"]?.toIntOrNull() ?: 25).coerceIn(1, 100)
        return JSONObject().put("items", JSONArray(filtered.drop((page - 1) * limit).take(limit)))
            .put("page", page).put("limit", limit).put("total", filtered.size)
    }

    // --- library and history ---

    private fun mediaIdOf(item: JSONObject) = item.optString("mediaIdentity", item.optString("videoId")).trim()
        .ifEmpty { throw ApiError(422, "MEDIA_REQUIRED", "Falta el video") }

    private fun media(item: JSONObject) = JSONObject().put("mediaIdentity", mediaIdOf(item)).put("title", item.optString("title"))
        .put("artist", item.optString("artist")).put("thumbnailUrl", item.optString("thumbnailUrl"))
        .put("videoUrl", item.optString("videoUrl")).put("durationMs", item.optLong("durationMs"))

    /** Newest first, one entry per media. */
    private fun upsertMedia(list: LinkedHashMap<String, JSONObject>, item: JSONObject) {
        val entry = media(item)
        list.remove(entry.getString("mediaIdentity"))
        val rest = LinkedHashMap(list)
        list.clear()
        list[entry.getString("mediaIdentity")] = entry
        list.putAll(rest)
    }

    private fun library(u: User) = JSONObject().put("likes", JSONArray(u.likes.values)).put("saved", JSONArray(u.saved.values))
        .put("playlists", JSONArray(u.playlists.values))

    private fun playlistOf(u: User, id: String) = u.playlists[id] ?: throw ApiError(404, "PLAYLIST_NOT_FOUND", "Lista no encontrada")

    private fun createPlaylist(u: User, rawName: String, legacyId: String): JSONObject {
        val name = rawName.trim()
        if (name.isEmpty()) throw ApiError(422, "PLAYLIST_NAME_REQUIRED", "El nombre es obligatorio")
        u.playlists.values.firstOrNull { legacyId.isNotBlank() && it.optString("legacyId") == legacyId }?.let { return it }
        val playlist = JSONObject().put("playlistId", id("playlist")).put("legacyId", legacyId.ifBlank { JSONObject.NULL })
            .put("name", name).put("createdAt", now()).put("updatedAt", now()).put("items", JSONArray())
        u.playlists[playlist.getString("playlistId")] = playlist
        return playlist
    }

    private fun bootstrap(u: User, body: JSONObject): JSONObject {
        body.optJSONArray("likes")?.mapObjects { it }?.reversed()?.forEach { if (!u.likes.containsKey(mediaIdOf(it))) upsertMedia(u.likes, it) }
        body.optJSONArray("saved")?.mapObjects { it }?.reversed()?.forEach { if (!u.saved.containsKey(mediaIdOf(it))) upsertMedia(u.saved, it) }
        body.optJSONArray("playlists")?.mapObjects { it }?.forEach { row ->
            val playlist = createPlaylist(u, row.getString("name"), row.getString("legacyId"))
            val items = playlist.getJSONArray("items")
            val present = (0 until items.length()).map { items.getJSONObject(it).getString("mediaIdentity") }.toMutableSet()
            row.optJSONArray("items")?.mapObjects { it }?.sortedBy { it.optInt("position") }?.forEach {
                if (present.add(mediaIdOf(it))) items.put(media(it))
            }
        }
        return library(u)
    }

    private fun progress(u: User, body: JSONObject): JSONObject {
        val contentId = body.optString("contentId").trim().ifEmpty { throw ApiError(422, "CONTENT_REQUIRED", "Falta el video") }
        val eventAt = body.optString("eventAt").ifBlank { iso() }
        val known = u.history[contentId]
        // An event older than the stored one is ignored.
        if (known != null && known.getString("eventAt") > eventAt) return known
        val record = JSONObject().put("contentId", contentId).put("lastPositionMs", body.optLong("lastPositionMs"))
            .put("durationMs", body.optLong("durationMs")).put("completed", body.optBoolean("completed"))
            .put("lastPlayedAt", eventAt).put("updatedAt", iso()).put("eventAt", eventAt)
            .put("title", body.optString("title", known?.optString("title") ?: ""))
            .put("thumbnailUrl", body.optString("thumbnailUrl", known?.optString("thumbnailUrl") ?: ""))
        u.history.remove(contentId)
        u.history[contentId] = record
        return record
    }

    private fun history(u: User, continueWatching: Boolean) = JSONArray(
        u.history.values.reversed().filter { record ->
            !continueWatching || (!record.getBoolean("completed") && record.getLong("lastPositionMs") > 0 &&
                record.getLong("lastPositionMs") < record.getLong("durationMs") * 95 / 100)
        },
    )

    // --- notifications ---

    private fun notify(u: User, type: String, channel: String, title: String, body: String, action: String?) {
        u.notifications.add(0, JSONObject().put("notificationId", id("notification")).put("type", type).put("channel", channel)
            .put("title", title).put("body", body).put("readAt", JSONObject.NULL).put("createdAt", iso())
            .put("actionKey", action ?: JSONObject.NULL).put("soundKey", "ZUNO_DEFAULT"))
    }

    private fun notifications(u: User, query: Map<String, String>): JSONObject {
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val size = (query["pageSize"]?.toIntOrNull() ?: 25).coerceIn(1, 100)
        return JSONObject().put("items", JSONArray(u.notifications.drop((page - 1) * size).take(size)))
            .put("page", page).put("pageSize", size).put("total", u.notifications.size)
    }

    // --- support ---

    private fun message(sender: String, body: String) = JSONObject().put("messageId", id("message"))
        .put("senderType", sender).put("body", body).put("createdAt", iso())

    private fun ticketOf(u: User, id: String) = u.tickets[id] ?: throw ApiError(404, "TICKET_NOT_FOUND", "Solicitud no encontrada")

    private fun ticketSummary(t: JSONObject) = JSONObject().put("ticketId", t.getString("ticketId"))
        .put("ticketNumber", t.getString("ticketNumber")).put("subject", t.getString("subject"))
        .put("category", t.getString("category")).put("status", t.getString("status"))
        .put("lastMessageAt", t.getString("lastMessageAt")).put("unread", t.getBoolean("unread"))

    private fun newTicket(u: User, category: String, subject: String, body: String): JSONObject {
        val ticket = JSONObject().put("ticketId", id("ticket")).put("ticketNumber", "ZUNO-${++ticketSequence}")
            .put("subject", subject).put("category", category).put("status", "OPEN").put("lastMessageAt", iso())
            .put("messages", JSONArray().put(message("USER", body))
                .put(message("AGENT", "Recibimos tu solicitud. Te responderemos por este medio.")))
            .put("unread", true)
        u.tickets[ticket.getString("ticketId")] = ticket
        return ticket
    }

    private fun createTicket(u: User, body: JSONObject): JSONObject {
        val category = body.optString("category").trim().uppercase()
        val subject = body.optString("subject").trim()
        val message = body.optString("message").trim()
        if (category !in SUPPORT_CATEGORIES) throw ApiError(422, "CATEGORY_INVALID", "Categoría no válida")
        if (subject.isEmpty() || message.isEmpty()) throw ApiError(422, "TICKET_FIELDS_REQUIRED", "Escribe el asunto y el mensaje")
        return ticketSummary(newTicket(u, category, subject, message)).put("unread", false)
    }

    /** Checks the payload's SHA-256 and that it is a gzip of JSON, as the app builds it. */
    private fun verifiedPayload(body: JSONObject): JSONObject {
        val gzip = runCatching { Base64.getDecoder().decode(body.optString("payloadGzipBase64")) }
            .getOrElse { throw ApiError(422, "PAYLOAD_INVALID", "Diagnóstico no válido") }
        val sha256 = MessageDigest.getInstance("SHA-256").digest(gzip).joinToString("") { "%02x".format(it) }
        if (sha256 != body.optString("payloadSha256")) throw ApiError(422, "PAYLOAD_HASH_MISMATCH", "El diagnóstico no coincide")
        if (gzip.size > 128 * 1024) throw ApiError(413, "PAYLOAD_TOO_LARGE", "Diagnóstico demasiado grande")
        return runCatching { JSONObject(GZIPInputStream(ByteArrayInputStream(gzip)).readBytes().toString(Charsets.UTF_8)) }
            .getOrElse { throw ApiError(422, "PAYLOAD_INVALID", "Diagnóstico no válido") }
    }

    private fun technicalReport(u: User, body: JSONObject): JSONObject {
        val reportId = body.optString("reportId").ifBlank { throw ApiError(422, "REPORT_ID_REQUIRED", "Falta el reporte") }
        u.reports[reportId]?.let { return it }
        val payload = verifiedPayload(body)
        val ticket = newTicket(
            u, "OTHER", "Reporte técnico",
            body.optString("description").ifBlank { "Reporte técnico de la app (${payload.optInt("eventCount")} eventos)." },
        )
        val result = JSONObject().put("reportId", reportId).put("ticketId", ticket.getString("ticketNumber"))
            .put("status", "RECEIVED").put("schemaVersion", body.optInt("schemaVersion", 1))
        u.reports[reportId] = result
        return result
    }

    private fun incident(u: User, body: JSONObject): JSONObject {
        val incidentId = body.optString("incidentId").ifBlank { throw ApiError(422, "INCIDENT_ID_REQUIRED", "Falta el incidente") }
        val incident = u.incidents.getOrPut(incidentId) {
            if (body.optJSONObject("deviceSnapshot") == null) throw ApiError(422, "SNAPSHOT_REQUIRED", "Falta el estado del dispositivo")
            // Every new incident asks for its diagnostic, valid for a day.
            JSONObject().put("incidentId", incidentId).put("kind", body.optString("kind")).put("status", "RECEIVED")
                .put("requestStatus", "REQUESTED").put("payloadStatus", "MISSING").put("expiresAt", iso(now() + 86_400_000))
        }
        return incidentResult(incident)
    }

    private fun incidentResult(i: JSONObject) = JSONObject().put("incidentId", i.getString("incidentId"))
        .put("status", i.getString("status")).put("requestStatus", i.getString("requestStatus"))
        .put("payloadStatus", i.getString("payloadStatus"))

    private fun diagnostic(u: User, incidentId: String, body: JSONObject): JSONObject {
        val incident = u.incidents[incidentId] ?: throw ApiError(404, "INCIDENT_NOT_FOUND", "Incidente no encontrado")
        verifiedPayload(body)
        return incidentResult(incident.put("requestStatus", "DELIVERED").put("payloadStatus", "AVAILABLE"))
    }

    // --- release and branding ---

    private fun releaseCheck(c: Call): JSONObject {
        val versionCode = c.query["versionCode"]?.toLongOrNull() ?: throw ApiError(422, "VERSION_REQUIRED", "Falta la versión")
        val offer = update
        if (offer == null || offer.getLong("latestVersionCode") <= versionCode) {
            return JSONObject().put("updateAvailable", false).put("updateRequired", false)
                .put("latestVersionName", "").put("latestVersionCode", versionCode)
                .put("minimumSupportedVersionCode", 1).put("sizeBytes", 0)
        }
        return JSONObject(offer.toString()).put("updateAvailable", true)
            .put("updateRequired", versionCode < offer.getLong("minimumSupportedVersionCode"))
    }

    private fun branding() = JSONObject().put("revision", 1)
        .put("splash", JSONObject().put("assetRevision", "1").put("enabled", true).put("url", "$origin/assets/splash.png")
            .put("displayDurationMs", 3_000).put("action", JSONObject().put("type", "NONE")))
        .put("playerLoading", JSONObject().put("assetRevision", "1").put("enabled", true).put("url", "$origin/assets/player-loading.png")
            .put("displayDurationMs", 3_000).put("action", JSONObject().put("type", "NONE")))
        .put("onboardingZumi", JSONObject().put("assetRevision", "1").put("enabled", true).put("url", "$origin/assets/onboarding.png"))

    companion object {
        private val PASSWORD = "stand-in".toCharArray()
        private const val OTP_TTL_S = 600L
        private const val RESEND_AFTER_S = 30L
        private const val MAX_OTP_ATTEMPTS = 5
        private const val ACCESS_TTL_S = 900L
        private const val REFRESH_TTL_S = 30L * 86_400L
        private val GENDERS = setOf("MALE", "FEMALE", "NON_BINARY", "OTHER", "PREFER_NOT_TO_SAY")
        private val SUPPORT_CATEGORIES = setOf(
            "INSTALLATION", "ACCOUNT_ACCESS", "PLAYBACK", "SUBSCRIPTIONS_PAYMENTS", "REWARDS",
            "REFERRALS", "STORE", "REDEMPTIONS", "OTHER",
        )

        private fun items(list: List<JSONObject>) = JSONObject().put("items", JSONArray(list))

        private inline fun JSONArray.forEachObject(action: (JSONObject) -> Unit) {
            for (i in 0 until length()) action(getJSONObject(i))
        }

        private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
            (0 until length()).mapNotNull { optJSONObject(it) }.map(transform)

        /** A square of one colour, picked from the name, as an 8-bit RGB PNG. */
        fun placeholderPng(name: String, size: Int = 96): ByteArray {
            val hash = name.hashCode()
            val rgb = byteArrayOf((hash shr 16).toByte(), (hash shr 8).toByte(), hash.toByte())
            val raw = java.io.ByteArrayOutputStream()
            repeat(size) {
                raw.write(0)
                repeat(size) { raw.write(rgb) }
            }
            val out = java.io.ByteArrayOutputStream()
            fun chunk(type: String, data: ByteArray) {
                val crc = java.util.zip.CRC32().apply { update(type.toByteArray()); update(data) }
                out.write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
                out.write(type.toByteArray())
                out.write(data)
                out.write(java.nio.ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
            }
            out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
            val deflated = java.io.ByteArrayOutputStream()
            java.util.zip.DeflaterOutputStream(deflated).use { it.write(raw.toByteArray()) }
            chunk("IDAT", deflated.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}
