/*
 * Holds one process-wide partial CPU wake lock for playback and remembers which media id and
 * generation last owned it, with every public method synchronized on this object. initialize must
 * run first; until it succeeds, or after releaseForServiceDestroy drops the lock, acquire only
 * reports unavailable. acquire takes the lock or, when it is already held, moves ownership to the
 * caller; release honours only the current owner, while releaseForUserPause and the destroy path
 * release regardless of owner. Each acquire and release request is recorded to
 * MelneMexPlaybackDiagnostics and logcat before any decision.
 */
package com.melnemex.app.engine

import android.content.Context
import android.os.PowerManager
import android.util.Log

/**
 * Process-owned CPU wake-lock for playback, with its current owner tracked by
 * media id and generation.
 *
 * This uses a plain PARTIAL_WAKE_LOCK (PowerManager.WakeLock), NOT a
 * WifiManager-based lock.
 */
object MelneMexPlaybackWakeLock {
    private const val TAG = "ZUNO_PLAYBACK_WAKE"
    private const val LOCK_TAG = "ZUNO:Playback"

    /**
     * Null until initialize succeeds and again after releaseForServiceDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Owner recorded on a successful acquire or an owner change; cleared on a successful release.
     */
    private val ownership = MelneMexWakeOwnership()

    /**
     * Initialize the wake-lock manager with the application context. Safe to
     * call multiple times; subsequent calls are no-ops after the first success.
     */
    @Synchronized
    fun initialize(context: Context) {
        // Returns early if a lock exists; if PowerManager can't be obtained, the lock stays null
        // without an error.
        if (wakeLock != null) return
        val powerManager = context.applicationContext
            .getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            LOCK_TAG
        ).apply {
            // Reference counting off: a single release frees the lock.
            setReferenceCounted(false)
        }
        MelneMexPlaybackDiagnostics.record("WAKE_INITIALIZED")
        Log.d(TAG, "initialized")
    }

    /**
     * Acquire the wake lock if it is not already held. Idempotent; when already
     * held, only the recorded owner is updated.
     */
    @Synchronized
    fun acquire(reason: String, mediaId: String? = null, generation: Long? = null) {
        val lock = wakeLock
        MelneMexPlaybackDiagnostics.record(
            "WAKE_ACQUIRE_REQUESTED",
            "reason=$reason mediaId=${mediaId.orEmpty()} generation=${generation ?: 0L}"
        )
        Log.d(
            TAG,
            "acquire_requested reason=$reason mediaId=${mediaId.orEmpty()} generation=${generation ?: 0L}"
        )
        if (lock == null) {
            Log.w(TAG, "acquire_result=unavailable reason=$reason")
            MelneMexPlaybackDiagnostics.record("WAKE_ACQUIRE_UNAVAILABLE", "reason=$reason")
            return
        }
        if (lock.isHeld) {
            // Already held: ownership moves to the caller only when both ids are given and differ
            // from the recorded owner; a call without ids leaves the owner unchanged.
            if (mediaId != null && generation != null && !ownership.matches(mediaId, generation)) {
                val from = ownership.current()
                MelneMexPlaybackDiagnostics.record(
                    "WAKE_OWNER_UPDATED",
                    "fromMediaId=${from?.mediaId.orEmpty()} fromGeneration=${from?.id ?: 0L} " +
                        "toMediaId=$mediaId toGeneration=$generation " +
                        "activeMediaId=$mediaId activeGeneration=$generation"
                )
                Log.i(
                    TAG,
                    "owner_updated fromMediaId=${from?.mediaId.orEmpty()} " +
                        "fromGeneration=${from?.id ?: 0L} toMediaId=$mediaId " +
                        "toGeneration=$generation activeMediaId=$mediaId activeGeneration=$generation"
                )
                ownership.update(MelneMexPlaybackGeneration(generation, mediaId))
            }
            Log.d(TAG, "already_held reason=$reason mediaId=${mediaId.orEmpty()}")
            MelneMexPlaybackDiagnostics.record("WAKE_ALREADY_HELD", "reason=$reason")
            return
        }
        // Wrapped so a failing acquire is logged instead of thrown; ownership is recorded only on
        // success.
        runCatching {
            // Acquired without a timeout, so it stays held until a release succeeds.
            lock.acquire()
        }.onSuccess {
            // Without both ids the recorded owner is left as it was.
            if (mediaId != null && generation != null) {
                ownership.update(MelneMexPlaybackGeneration(generation, mediaId))
            }
            MelneMexPlaybackDiagnostics.record("WAKE_ACQUIRED", "reason=$reason")
            Log.d(TAG, "acquire_result=held reason=$reason")
        }.onFailure {
            Log.e(TAG, "acquire_result=failed reason=$reason", it)
        }
    }

    /**
     * Release the wake lock if held. Idempotent. A release for an owner other
     * than the current one is ignored.
     */
    @Synchronized
    fun release(reason: String, mediaId: String? = null, generation: Long? = null) {
        val lock = wakeLock
        MelneMexPlaybackDiagnostics.record(
            "WAKE_RELEASE_REQUESTED",
            "reason=$reason mediaId=${mediaId.orEmpty()} generation=${generation ?: 0L}"
        )
        Log.d(
            TAG,
            "release_requested reason=$reason mediaId=${mediaId.orEmpty()} generation=${generation ?: 0L}"
        )
        // Release honours only the recorded owner. Example: with owner (m1, 5), release(m1, 4) is
        // ignored; a call without ids, or with no recorded owner, goes ahead.
        if (mediaId != null && generation != null &&
            ownership.current() != null && !ownership.matches(mediaId, generation)
        ) {
            val from = ownership.current()
            MelneMexPlaybackDiagnostics.record(
                "STALE_WAKE_RELEASE_IGNORED",
                "reason=$reason mediaId=$mediaId generation=$generation " +
                    "heldMediaId=${from?.mediaId.orEmpty()} heldGeneration=${from?.id ?: 0L}"
            )
            Log.d(
                TAG,
                "stale_release_ignored reason=$reason mediaId=$mediaId generation=$generation"
            )
            return
        }
        // Not initialized, destroyed or already released: nothing to do, and ownership is kept.
        if (lock == null || !lock.isHeld) {
            Log.d(TAG, "release_result=already_released reason=$reason")
            MelneMexPlaybackDiagnostics.record("WAKE_ALREADY_RELEASED", "reason=$reason")
            return
        }
        runCatching {
            lock.release()
        }.onSuccess {
            // Owner cleared only after a successful release; on failure it stays recorded.
            ownership.clear()
            MelneMexPlaybackDiagnostics.record("WAKE_RELEASED", "reason=$reason")
            Log.d(TAG, "release_result=released reason=$reason")
        }.onFailure {
            Log.e(TAG, "release_result=failed reason=$reason", it)
        }
    }

    /**
     * Release the lock because the user paused playback. This releases (when
     * held) regardless of the current owner.
     */
    @Synchronized
    fun releaseForUserPause() {
        // Read before release so the diagnostics name the owner being cleared.
        val from = ownership.current()
        MelneMexPlaybackDiagnostics.record(
            "USER_PAUSE_ACCEPTED",
            "mediaId=${from?.mediaId.orEmpty()} generation=${from?.id ?: 0L}"
        )
        // Not initialized: still recorded as a pause release, with held=false.
        val lock = wakeLock ?: run {
            MelneMexPlaybackDiagnostics.record(
                "WAKE_RELEASED_ON_USER_PAUSE",
                "mediaId=${from?.mediaId.orEmpty()} generation=${from?.id ?: 0L} held=false"
            )
            return
        }
        if (!lock.isHeld) {
            MelneMexPlaybackDiagnostics.record(
                "WAKE_RELEASED_ON_USER_PAUSE",
                "mediaId=${from?.mediaId.orEmpty()} generation=${from?.id ?: 0L} held=false"
            )
            return
        }
        // Failure handling matches release: errors are logged and ownership is kept.
        runCatching {
            lock.release()
        }.onSuccess {
            ownership.clear()
            MelneMexPlaybackDiagnostics.record(
                "WAKE_RELEASED_ON_USER_PAUSE",
                "mediaId=${from?.mediaId.orEmpty()} generation=${from?.id ?: 0L}"
            )
            Log.i(
                TAG,
                "released_on_user_pause mediaId=${from?.mediaId.orEmpty()} generation=${from?.id ?: 0L}"
            )
        }.onFailure {
            Log.e(TAG, "release_on_user_pause_failed", it)
        }
    }

    /**
     * Release the lock when the service is destroyed and drop it, so a later
     * initialize() creates a new one.
     */
    fun releaseForServiceDestroy() {
        // Same monitor as the @Synchronized methods, and reentrant, so the nested release call
        // runs inside this block.
        synchronized(this) {
            // No ids, so the stale-owner check is skipped and a held lock is released.
            release("service_destroy")
            MelneMexPlaybackDiagnostics.record("WAKE_SERVICE_DESTROY")
            // Cleared even if the release failed or the lock wasn't held.
            ownership.clear()
            // Dropping the reference makes later acquire calls report unavailable until initialize
            // runs again.
            wakeLock = null
        }
    }

    /**
     * False when no lock exists, before initialize or after service destroy.
     */
    @Synchronized
    fun isHeld(): Boolean = wakeLock?.isHeld == true
}
