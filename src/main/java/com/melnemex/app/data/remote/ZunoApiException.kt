/*
 * A failed API call, with its HTTP status, optional error code and retry delay.
 */
package com.melnemex.app.data.remote

class ZunoApiException(
    val statusCode: Int,
    val errorCode: String?,
    val retryAfterSeconds: Long? = null,
) : Exception("ZUNO API request failed with HTTP $statusCode")
