package com.melnemex.app.data.remote

import org.json.JSONObject

// Missing or blank values are treated as a malformed response.
internal fun JSONObject.requiredString(
    name: String,
    statusCode: Int,
): String = optString(name).ifBlank { throw ZunoApiException(statusCode, null) }
