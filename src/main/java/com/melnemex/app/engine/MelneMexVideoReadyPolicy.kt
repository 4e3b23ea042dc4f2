/*
 * Sorts a video-ready notice into CURRENT, EXTERNAL or STALE and checks that result again when the
 * notice is delivered. classify runs first. Its disposition then goes to isDeliveryValid, which
 * compares the ids captured at classify time with the ids at delivery. isExternalAdoptionAllowed
 * is a separate gate.
 */
package com.melnemex.app.engine

object MelneMexVideoReadyPolicy {
    fun classify(
        activeMediaId: String?,
        engineMediaId: String?,
        transitioning: Boolean,
        videoId: String,
    ): VideoReadyDisposition {
        val id = videoId.trim()
        // A blank or whitespace-only id is STALE whatever the other state is.
        if (id.isBlank()) return VideoReadyDisposition.STALE
        // The ids are compared against the trimmed id, so " v1 " with both ids equal to "v1" is
        // CURRENT.
        if (activeMediaId == id && engineMediaId == id) return VideoReadyDisposition.CURRENT
        // A mismatch during a transition is dropped as STALE. The same mismatch while steady is
        // EXTERNAL.
        return if (transitioning) VideoReadyDisposition.STALE else VideoReadyDisposition.EXTERNAL
    }

    fun isDeliveryValid(
        activeMediaId: String?,
        engineMediaId: String?,
        transitioning: Boolean,
        videoId: String,
        disposition: VideoReadyDisposition,
        capturedActiveMediaId: String? = activeMediaId,
        capturedEngineMediaId: String? = engineMediaId,
    ): Boolean = when (disposition) {
        // This holds only if the captured ids and the current ids all still equal videoId.
        VideoReadyDisposition.CURRENT ->
            capturedActiveMediaId == videoId &&
                capturedEngineMediaId == videoId &&
                activeMediaId == videoId &&
                engineMediaId == videoId
        // When the captured ids are not passed, they default to the current ids, so only
        // transitioning can reject the delivery.
        VideoReadyDisposition.EXTERNAL ->
            !transitioning &&
                activeMediaId == capturedActiveMediaId &&
                engineMediaId == capturedEngineMediaId
        VideoReadyDisposition.STALE -> false
    }

    // Adoption is refused only while playing steadily with both known ids set and neither matching.
    fun isExternalAdoptionAllowed(
        activeMediaId: String?,
        contextMediaId: String?,
        readyMediaId: String,
        playing: Boolean,
        transitioning: Boolean,
    ): Boolean {
        // Example: playing, not transitioning, active "a", context "b" and ready "c" returns
        // false. With context blank, it returns true.
        val ready = readyMediaId.trim()
        return !playing || transitioning ||
            ready == activeMediaId ||
            ready == contextMediaId ||
            (activeMediaId.isNullOrBlank() || contextMediaId.isNullOrBlank())
    }
}
