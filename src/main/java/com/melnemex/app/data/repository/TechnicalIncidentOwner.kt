/*
 * Groups a user id, a device id and a consent generation into one value.
 */
package com.melnemex.app.data.repository

internal data class TechnicalIncidentOwner(
    val userId: String,
    val deviceId: String,
    val consentGeneration: Long,
)
