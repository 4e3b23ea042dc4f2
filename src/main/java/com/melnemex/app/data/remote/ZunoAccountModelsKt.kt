/*
 * Trims a profile value and turns null, blank or the text "null" in any case into null.
 */
@file:JvmName("ZunoAccountModelsKt")

package com.melnemex.app.data.remote

fun normalizeOptionalProfileValue(value: String?): String? {
    val normalized = value?.trim()
    return normalized?.takeUnless {
        it.isEmpty() || it.equals("null", ignoreCase = true)
    }
}
