/*
 * Pairs remote sync metadata with local sync state and last-attempt error details.
 */
package com.melnemex.app.data.account

data class ZunoLocalSyncMetadata(
    val remote: ZunoSyncMetadata,
    val state: ZunoSyncState,
    val lastAttemptAt: String?,
    val lastErrorCode: String?,
)
