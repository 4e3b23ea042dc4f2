package com.melnemex.app.engine

/**
 * Keeps playback going when Gecko reported a STOP that the page's element contradicts.
 */
internal object GeckoPlaybackKeepAlive {
    /** The element still plays: the engine takes the page's state as the truth. */
    fun forceResyncToRouteTruth() {
        val identity = GeckoEngine.playbackGenerations.current() ?: return
        GeckoMediaBridge.updateForIdentity(identity, "KEEP_ALIVE_RESYNC") {
            it.copy(playing = true, transitioning = false)
        }
        MelneMexPlaybackContinuation.markPlaying(identity.mediaId, identity.id)
    }

    /** Play was still requested when the element paused: ask the element to play again. */
    fun emitPlay() {
        GeckoEngine.activeMediaSession?.play()
    }
}
