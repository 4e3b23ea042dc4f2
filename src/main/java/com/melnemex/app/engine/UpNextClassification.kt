/*
 * Holds artist, work and family keys with a confidence score.
 */
package com.melnemex.app.engine

data class UpNextClassification(
    val artistKey: String,
    val workKey: String,
    val familyKey: String,
    val confidence: Float,
)
