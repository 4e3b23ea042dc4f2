package com.melnemex.app.data.remote

internal suspend fun supportUnreadCountIo(accessToken: String): Int =
    ZunoApiClient.supportRequest(accessToken, "GET", "support/me/tickets/unread-count", null).optInt("count")
