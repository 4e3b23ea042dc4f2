package com.melnemex.app.data.remote

import org.json.JSONObject

// Missing or blank values are treated as a malformed response.
internal fun JSONObject.requiredString(
    name: String,
    statusCode: Int,
): String = optString(name).ifBlank { throw ZunoApiException(statusCode, null) }

/** A key missing, blank or written as JSONObject.NULL reads as null, not as the text "null". */
internal fun JSONObject.optStringOrNull(name: String): String? =
    optString(name).takeUnless { isNull(name) || it.isBlank() }
