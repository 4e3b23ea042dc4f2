/*
 * Holds license and plan details, with dates as strings and remaining time in seconds.
 */
package com.melnemex.app.data.remote

data class ZunoLicenseInfo(
    val licenseId: String? = null,
    val type: String,
    val status: String,
    val planName: String,
    val planId: String,
    val startsAt: String,
    val accessUntil: String,
    val remainingSeconds: Long,
)
