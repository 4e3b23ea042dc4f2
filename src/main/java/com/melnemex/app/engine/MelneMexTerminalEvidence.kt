/*
 * Tracks which media item is bound to the current episode and whether its end has been accepted or
 * consumed, so each ended event counts once. beginEpisode sets the expected token, bindReady binds
 * a media item under that token, acceptEnded records the end, and consume clears the acceptance
 * while remembering the item.
 */
package com.melnemex.app.engine

class MelneMexTerminalEvidence {
    private var activeMediaId: String? = null
    private var activeEpisodeToken: String? = null
    private var expectedEpisodeToken: String? = null
    private var acceptedMediaId: String? = null
    private var consumedMediaId: String? = null

    @Synchronized
    fun beginEpisode(expectedToken: String? = null) {
        val normalizedToken = expectedToken?.trim()?.takeIf { it.isNotEmpty() }
        // Repeating the same non-blank token keeps all state. A null or blank token always resets,
        // and then no later bindReady can match it.
        if (normalizedToken != null && normalizedToken == expectedEpisodeToken) return
        activeMediaId = null
        activeEpisodeToken = null
        acceptedMediaId = null
        consumedMediaId = null
        expectedEpisodeToken = normalizedToken
    }

    @Synchronized
    fun bindReady(
        mediaId: String,
        episodeToken: String,
    ): Boolean {
        if (mediaId.isBlank() || episodeToken.isBlank() || expectedEpisodeToken != episodeToken) {
            return false
        }
        // Rebinding the same pair keeps any accepted or consumed end.
        if (activeMediaId == mediaId && activeEpisodeToken == episodeToken) return true
        activeMediaId = mediaId
        activeEpisodeToken = episodeToken
        acceptedMediaId = null
        consumedMediaId = null
        return true
    }

    @Synchronized
    fun acceptEnded(
        mediaId: String,
        episodeToken: String,
    ): Boolean {
        if (mediaId != activeMediaId || episodeToken.isBlank() || episodeToken != activeEpisodeToken) return false
        if (acceptedMediaId == mediaId) return false
        // A consumed item stays refused until a new binding or a new episode clears
        // consumedMediaId.
        if (consumedMediaId == mediaId) return false
        acceptedMediaId = mediaId
        return true
    }

    @Synchronized
    fun has(mediaId: String): Boolean = acceptedMediaId == mediaId

    @Synchronized
    fun consume(mediaId: String): Boolean {
        if (acceptedMediaId != mediaId) return false
        acceptedMediaId = null
        consumedMediaId = mediaId
        return true
    }
}
