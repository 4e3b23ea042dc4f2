/*
 * Posts a new support ticket over a plain HttpURLConnection on the IO dispatcher instead of going
 * through supportRequest. It writes a JSON body with a bearer token, picks the input or error
 * stream by status, and maps the data object into a ZunoSupportTicket. A status outside 2xx raises
 * ZunoApiException with the server's error code when one is present.
 */
package com.melnemex.app.data.remote

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun ZunoApiClient.createSupportTicketIo(
    accessToken: String,
    category: String,
    subject: String,
    message: String
): ZunoSupportTicket = withContext(Dispatchers.IO) {
    val url = URL("${ZunoApiClient.BASE_URL}support/me/tickets")
    val connection = url.openConnection() as HttpURLConnection
    try {
        val body = JSONObject()
            .put("category", category)
            .put("subject", subject)
            .put("message", message)
            .toString()
            .toByteArray(Charsets.UTF_8)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $accessToken")
        connection.outputStream.use { it.write(body) }

        val status = connection.responseCode
        // For a status outside 200..299 the body comes from errorStream, which can be null, so
        // text stays null.
        val stream = if (status in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        // A blank body becomes null, so JSONObject is never built from empty text; a non-JSON body
        // throws from the JSONObject constructor.
        val text = stream?.use { input ->
            BufferedReader(InputStreamReader(input, Charsets.UTF_8)).readText()
        }?.takeIf { it.isNotBlank() }
        val json = text?.let(::JSONObject)

        if (status !in 200..299) {
            throw ZunoApiException(
                status,
                json
                    ?.optJSONObject("error")
                    ?.optString("code")
                    ?.takeIf { it.isNotBlank() }
            )
        }
        // A 2xx reply with no data object is also raised as ZunoApiException, with no code.
        val data = json?.optJSONObject("data") ?: throw ZunoApiException(status, null)
        // optString gives an empty string for a missing field, and lastMessageAt is the only one
        // turned into null when blank.
        ZunoSupportTicket(
            data.optString("ticketId"),
            data.optString("ticketNumber"),
            data.optString("subject"),
            data.optString("category"),
            data.optString("status"),
            data.optString("lastMessageAt").takeIf { it.isNotBlank() },
            false
        )
    } finally {
        // disconnect runs in finally, so the connection is released on success and on every throw.
        connection.disconnect()
    }
}
