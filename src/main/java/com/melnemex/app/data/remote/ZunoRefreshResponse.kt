/*
 * Wraps the ZunoAuthTokens of a refresh in a single field.
 */
package com.melnemex.app.data.remote

data class ZunoRefreshResponse(
    val tokens: ZunoAuthTokens,
)
