package com.melnemex.app.data.account

/**
 * The server's view of a synced record: its revision and when it last changed.
 */
data class ZunoSyncMetadata(
    val revision: Long,
    val updatedAt: String?,
)

enum class ZunoSyncState {
    PENDING,
    SYNCED,
    FAILED,
}
