/*
 * Builds a pipe-joined twelve-field signature and a key=value detail line from the same
 * before/after resume snapshots. Splash start and release events go to
 * MelneMexPlaybackDiagnostics.recordOnce under keys that carry the activity instance id. Null
 * media ids, blank bridge media ids and null or non-positive bridge or continuation generations
 * all print as "unknown", so a generation of 0 looks the same as a missing one.
 */
package com.melnemex.app.engine

/** Formats lifecycle resume snapshots and records splash diagnostics. */
object MelneMexLifecycleDiagnostics {
    fun activityResumeSignature(
        engineBefore: MelneMexPlaybackGeneration?,
        bridgeBefore: GeckoMediaState,
        continuationBefore: PlaybackContinuationSnapshot,
        engineAfter: MelneMexPlaybackGeneration?,
        bridgeAfter: GeckoMediaState,
        continuationAfter: PlaybackContinuationSnapshot
    ): String = listOf(
        engineBefore?.mediaId ?: "unknown",
        engineBefore?.id ?: "unknown",
        bridgeBefore.mediaId.ifBlank { "unknown" },
        bridgeBefore.generation?.takeIf { it > 0L } ?: "unknown",
        continuationBefore.mediaId ?: "unknown",
        continuationBefore.generation?.takeIf { it > 0L } ?: "unknown",
        engineAfter?.mediaId ?: "unknown",
        engineAfter?.id ?: "unknown",
        bridgeAfter.mediaId.ifBlank { "unknown" },
        bridgeAfter.generation?.takeIf { it > 0L } ?: "unknown",
        continuationAfter.mediaId ?: "unknown",
        continuationAfter.generation?.takeIf { it > 0L } ?: "unknown"
    ).joinToString("|")

    fun activityResumeDetails(
        activityInstanceId: Long,
        engineBefore: MelneMexPlaybackGeneration?,
        bridgeBefore: GeckoMediaState,
        continuationBefore: PlaybackContinuationSnapshot,
        engineAfter: MelneMexPlaybackGeneration?,
        bridgeAfter: GeckoMediaState,
        continuationAfter: PlaybackContinuationSnapshot
    ): String = buildString {
        append("activityInstanceId=").append(activityInstanceId)
        append(" engineBeforeMediaId=").append(engineBefore?.mediaId ?: "unknown")
        append(" engineBeforeGeneration=").append(engineBefore?.id ?: "unknown")
        append(" bridgeBeforeMediaId=").append(bridgeBefore.mediaId.ifBlank { "unknown" })
        append(" bridgeBeforeGeneration=").append(bridgeBefore.generation?.takeIf { it > 0L } ?: "unknown")
        append(" continuationBeforeMediaId=").append(continuationBefore.mediaId ?: "unknown")
        append(" continuationBeforeGeneration=")
            .append(continuationBefore.generation?.takeIf { it > 0L } ?: "unknown")
        append(" engineAfterMediaId=").append(engineAfter?.mediaId ?: "unknown")
        append(" engineAfterGeneration=").append(engineAfter?.id ?: "unknown")
        append(" bridgeAfterMediaId=").append(bridgeAfter.mediaId.ifBlank { "unknown" })
        append(" bridgeAfterGeneration=").append(bridgeAfter.generation?.takeIf { it > 0L } ?: "unknown")
        append(" continuationAfterMediaId=").append(continuationAfter.mediaId ?: "unknown")
        append(" continuationAfterGeneration=")
            .append(continuationAfter.generation?.takeIf { it > 0L } ?: "unknown")
        // The operation id is always the literal "unknown".
        append(" operationId=").append("unknown")
    }

    fun recordNativeSplashStarted(activityInstanceId: Long) {
        // The key joins the event kind with activityInstanceId, so each activity instance gets its
        // own key for each splash event.
        MelneMexPlaybackDiagnostics.recordOnce(
            "native-splash-start|$activityInstanceId",
            "NATIVE_SPLASH_STARTED",
            "activityInstanceId=$activityInstanceId"
        )
    }

    fun recordNativeSplashReleased(activityInstanceId: Long, durationMs: Long) {
        // durationMs appears only in the message and not in the key, so releases of one instance
        // with different durations share a key.
        MelneMexPlaybackDiagnostics.recordOnce(
            "native-splash-release|$activityInstanceId",
            "NATIVE_SPLASH_RELEASED",
            "activityInstanceId=$activityInstanceId durationMs=$durationMs"
        )
    }

    fun recordComposeSplashStarted(activityInstanceId: Long) {
        // The compose splash keys use their own prefix, so they never share a key with the native
        // splash events of the same instance.
        MelneMexPlaybackDiagnostics.recordOnce(
            "compose-splash-start|$activityInstanceId",
            "COMPOSE_SPLASH_STARTED",
            "activityInstanceId=$activityInstanceId"
        )
    }

    fun recordComposeSplashReleased(activityInstanceId: Long, durationMs: Long) {
        MelneMexPlaybackDiagnostics.recordOnce(
            "compose-splash-release|$activityInstanceId",
            "COMPOSE_SPLASH_RELEASED",
            "activityInstanceId=$activityInstanceId durationMs=$durationMs"
        )
    }
}
