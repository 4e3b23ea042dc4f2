package com.melnemex.app.data.repository

import android.content.Context

internal fun technicalAppVersion(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"

internal fun technicalAppBuild(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()

/**
 * Trims, turns any character outside letters, digits and _.:- into _, and keeps 48 characters.
 * Example: " a b " gives "a_b"; blank input gives "unknown".
 */
internal fun String.safeDiagnosticValue(): String =
    trim()
        .replace(Regex("[^A-Za-z0-9_.:-]"), "_")
        .take(48)
        .ifEmpty { "unknown" }
