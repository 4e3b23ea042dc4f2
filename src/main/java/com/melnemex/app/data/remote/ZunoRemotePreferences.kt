/*
 * Holds a userId with preferences stored as string keys and values.
 */
package com.melnemex.app.data.remote

data class ZunoRemotePreferences(
    val userId: String,
    val values: Map<String, String>,
)
