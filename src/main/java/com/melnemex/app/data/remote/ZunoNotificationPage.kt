/*
 * Groups one page of notifications with its paging position and overall total.
 */
package com.melnemex.app.data.remote

data class ZunoNotificationPage(
    val items: List<ZunoNotification>,
    val page: Int,
    val pageSize: Int,
    val total: Int,
)
