/*
 * Holds one notification, deriving its unread state from readAt.
 */
package com.melnemex.app.data.remote

data class ZunoNotification(
    val id: String,
    val type: String,
    val channel: String,
    val title: String,
    val body: String,
    val readAt: String?,
    val createdAt: String?,
    val actionKey: String?,
    val soundKey: String?,
) {
    /**
     * Null or blank readAt both count as unread.
     */
    val unread: Boolean get() = readAt.isNullOrBlank()
}
