/*
 * Pairs the access and refresh tokens with the lifetime of each in seconds.
 */
package com.melnemex.app.data.remote

data class ZunoAuthTokens(val accessToken: String, val refreshToken: String, val accessExpiresInSeconds: Int, val refreshExpiresInSeconds: Int)
