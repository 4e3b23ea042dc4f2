/*
 * Treats I/O errors and 5xx API responses as retryable, waiting 250 ms after attempt 1 and 500 ms
 * otherwise.
 */
package com.melnemex.app.data.remote

import java.io.IOException

internal fun isRetryableProfileFailure(error: Throwable): Boolean =
    error is IOException ||
        (error is ZunoApiException && error.statusCode in 500..599)

internal fun profileRetryDelayMillis(attempt: Int): Long =
    when (attempt) {
        1 -> 250L
        else -> 500L
    }
