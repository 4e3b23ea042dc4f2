/*
 * Runs a Media3 session service whose player is a GeckoMediaPlayerAdapter, and sends previous and
 * next requests from controllers and media buttons to GeckoEngine. onCreate builds the adapter and
 * a session with two custom command buttons and an activity intent, then registers that session,
 * and onGetSession gives that one session to each controller. On task removal and on destroy it
 * stops the player and pauses Gecko playback. Destroy also releases the wake lock, the session and
 * the adapter, in that order. Each lifecycle step goes both to MelneMexPlaybackDiagnostics and to
 * logcat, tagged with a per-instance id, so a reused instance can be told apart from a recreated
 * one.
 */
package com.melnemex.app.engine

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.melnemex.app.MainActivity
import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.concurrent.atomic.AtomicLong

class MelneMexMediaService : MediaSessionService() {

    companion object {
        private const val TAG = "MelneMexMediaService"
        private const val ACTION_NEXT =
            "com.melnemex.app.ACTION_NEXT"

        private const val ACTION_PREVIOUS =
            "com.melnemex.app.ACTION_PREVIOUS"
        /**
         * Counter shared by the whole process; each service instance takes the next value when it
         * is constructed, so the first instance gets 1.
         */
        private val SERVICE_INSTANCE_IDS = AtomicLong(0L)
    }

    private var mediaSession: MediaSession? = null
    private var playerAdapter: GeckoMediaPlayerAdapter? = null
    /**
     * Assigned during construction, before onCreate runs, so even the creation events carry it.
     */
    private val diagnosticServiceInstanceId = SERVICE_INSTANCE_IDS.incrementAndGet()
    /**
     * Counts onStartCommand calls on this instance; a count above 1 means this same instance was
     * started again rather than recreated.
     */
    private var startCommandCount = 0

    /**
     * The recorder gets the raw details, but the log line appends them after a space only when
     * they are non-blank, e.g. "SESSION_CREATED" alone versus "SERVICE_START_COMMAND startId=3
     * action=".
     */
    private fun lifecycleEvent(
        event: String,
        details: String = ""
    ) {
        MelneMexPlaybackDiagnostics.record(
            event = event,
            detail = details
        )
        Log.i(TAG, event + (details.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""))
    }

    override fun onCreate() {
        super.onCreate()
        // Initialized with this service before the adapter and session exist; onDestroy undoes it
        // through releaseForServiceDestroy.
        MelneMexPlaybackWakeLock.initialize(this)
        lifecycleEvent(
            event = "SERVICE_INSTANCE_CREATED",
            details = "instanceId=$diagnosticServiceInstanceId"
        )
        lifecycleEvent("SERVICE_CREATED")

        val adapter = GeckoMediaPlayerAdapter()
        playerAdapter = adapter
        lifecycleEvent(
            event = "SERVICE_ADAPTER_ATTACHED",
            details = "serviceInstanceId=$diagnosticServiceInstanceId adapterInstanceId=${adapter.diagnosticInstanceId}"
        )

        // Tapping the session activity opens MainActivity with this action; SINGLE_TOP with
        // CLEAR_TOP reuses an existing instance brought to the top rather than stacking a new one.
        val openPlayerIntent =
            Intent(this, MainActivity::class.java).apply {

                action = "com.melnemex.app.OPEN_ZUNO_PLAYER"

                flags =
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

        // A fixed request code of 1001 with FLAG_UPDATE_CURRENT makes a recreated service update
        // the same pending intent rather than add a second one.
        val sessionActivity =
            PendingIntent.getActivity(
                this,
                1001,
                openPlayerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
            )

        // previousButton, nextButton and sessionCallback are declared further down but are
        // initialized at construction, so they are set by the time onCreate reads them; addSession
        // here is undone by removeSession in onDestroy.
        mediaSession = MediaSession.Builder(this, adapter)
        .setCallback(sessionCallback)
        .setMediaButtonPreferences(
            listOf(
                previousButton,
                nextButton
            )
        )
        .setSessionActivity(sessionActivity)
        .build()
.also { addSession(it) }
        lifecycleEvent("SESSION_CREATED")
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        startCommandCount += 1
        if (startCommandCount > 1) {
            // Keyed by instance id, so an instance started many times records the reuse event
            // once; the adapter id falls back to "unknown" when playerAdapter is null.
            MelneMexPlaybackDiagnostics.recordOnce(
                key = "service-reused|$diagnosticServiceInstanceId",
                event = "SERVICE_INSTANCE_REUSED",
                details = "instanceId=$diagnosticServiceInstanceId" +
                    " adapterInstanceId=${playerAdapter?.diagnosticInstanceId ?: "unknown"}"
            )
        }
        lifecycleEvent(
            event = "SERVICE_START_COMMAND",
            details = "startId=$startId action=${intent?.action.orEmpty()}"
        )
        // The start mode and any further handling of the intent come from MediaSessionService.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Every controller gets the same session, or null once onDestroy has cleared it.
     */
    override fun onGetSession(
        controllerInfo: MediaSession.ControllerInfo
    ): MediaSession? = mediaSession

    /**
     * Playback diagnostics are written ahead of the framework's own dump output.
     */
    override fun dump(
        fd: FileDescriptor?,
        writer: PrintWriter,
        args: Array<out String>?
    ) {
        MelneMexPlaybackDiagnostics.dump(writer)
        super.dump(fd, writer, args)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Taken before anything is stopped, so both the log and markTerminal see the identity that
        // was active when the task went away.
        val activeBeforeTeardown =
            MelneMexPlaybackContinuation.snapshot()
        lifecycleEvent(
            event = "SERVICE_STOP_REQUESTED",
            details = "reason=task_removed activeMediaId=${activeBeforeTeardown.mediaId.orEmpty()}" +
                " activeGeneration=${activeBeforeTeardown.generation}" +
                " continuationState=${activeBeforeTeardown.status}"
        )
        // The active media id and generation are marked terminal before the player is stopped.
        MelneMexPlaybackContinuation.markTerminal(
            mediaId = activeBeforeTeardown.mediaId,
            generation = activeBeforeTeardown.generation
        )
        Log.i(TAG, "TASK_REMOVED_STOP_PLAYBACK")
        // Each stop step has its own try, so a failing session player still lets Gecko be paused
        // and stopSelf run.
        try {
            mediaSession?.player?.stop()
        } catch (exception: Exception) {
            Log.e(TAG, "PLAYER_STOP_ERROR", exception)
        }
        try {
            GeckoEngine.pauseMedia()
        } catch (exception: Exception) {
            Log.e(TAG, "GECKO_PAUSE_ERROR", exception)
        }
        // Asking the framework to end the service leads on to onDestroy and its release steps.
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Both snapshots are taken before any release step, so the destroy log shows state as it
        // was.
        val continuationAtDestroy =
            MelneMexPlaybackContinuation.snapshot()
        val playerStateAtDestroy =
            GeckoMediaBridge.state
        // playWhenReady here is derived rather than read from the player: playing=false with
        // keepsPlaybackAlive=true still logs playWhenReady=true.
        lifecycleEvent(
            event = "SERVICE_DESTROY_BEGIN",
            details = "activeMediaId=${continuationAtDestroy.mediaId.orEmpty()}" +
                " activeGeneration=${continuationAtDestroy.generation}" +
                " queueCurrent=${MelneMexPlaybackQueue.current()?.videoId.orEmpty()}" +
                " continuationState=${continuationAtDestroy.status}" +
                " playerState=${if (playerStateAtDestroy.active) "active" else "idle"}" +
                " isPlaying=${playerStateAtDestroy.playing}" +
                " playWhenReady=${playerStateAtDestroy.playing || continuationAtDestroy.keepsPlaybackAlive}" +
                " hasNext=${MelneMexPlaybackQueue.hasNext()}"
        )
        lifecycleEvent(
            event = "SERVICE_STOP_REASON",
            details = "reason=framework_or_explicit_teardown"
        )
        lifecycleEvent("FOREGROUND_STOP_REQUESTED")

        // The wake lock is released before playback is stopped and the session is torn down.
        MelneMexPlaybackWakeLock.releaseForServiceDestroy()
        try {
            mediaSession?.player?.stop()
        } catch (exception: Exception) {
            Log.e(TAG, "PLAYER_STOP_ON_DESTROY_ERROR", exception)
        }
        try {
            GeckoEngine.pauseMedia()
        } catch (exception: Exception) {
            Log.e(TAG, "GECKO_PAUSE_ON_DESTROY_ERROR", exception)
        }

        // The session is removed from the service before it is released, and the field is then
        // cleared so that onGetSession returns null.
        mediaSession?.let {
            lifecycleEvent("SESSION_RELEASE_REQUESTED")
            removeSession(it)
            it.release()
            lifecycleEvent("SESSION_RELEASED")
        }
        mediaSession = null
        // The adapter is released only after the session that wrapped it is gone.
        playerAdapter?.releaseAdapter()
        playerAdapter = null
        lifecycleEvent("SERVICE_DESTROY_END")
        // Runs last, after this service has freed its own resources.
        super.onDestroy()
    }

    /**
     * Identified only by their action strings, which onCustomCommand matches against customAction.
     */
    private val previousCommand =
        SessionCommand(
            ACTION_PREVIOUS,
            Bundle.EMPTY
        )

    private val nextCommand =
        SessionCommand(
            ACTION_NEXT,
            Bundle.EMPTY
        )

    /**
     * Both buttons carry the custom commands, and the same instances are used in the session
     * builder and in each connection result.
     */
    private val previousButton =
        CommandButton.Builder(
                CommandButton.ICON_PREVIOUS
            )
            .setDisplayName("Anterior")
            .setSessionCommand(previousCommand)
            .build()

    private val nextButton =
        CommandButton.Builder(
                CommandButton.ICON_NEXT
            )
            .setDisplayName("Siguiente")
            .setSessionCommand(nextCommand)
            .build()

    private val sessionCallback =
        object : MediaSession.Callback {

            override fun onConnectAsync(
                session: MediaSession,
                controller: MediaSession.ControllerInfo
            ): ListenableFuture<
                MediaSession.ConnectionResult
            > {
                // Each controller gets the default session commands plus the two custom ones;
                // without these additions, a controller could not send ACTION_PREVIOUS or
                // ACTION_NEXT.
                val connectionResult =
                    MediaSession.ConnectionResult.AcceptedResultBuilder(
                            session,
                            controller
                        )
                        .setAvailableSessionCommands(
                            MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
                                .buildUpon()
                                .add(previousCommand)
                                .add(nextCommand)
                                .build()
                        )
                        .setMediaButtonPreferences(
                            listOf(
                                previousButton,
                                nextButton
                            )
                        )
                        .build()

                // The connection is accepted at once, with no asynchronous work.
                return Futures.immediateFuture(
                    connectionResult
                )
            }

override fun onMediaButtonEvent(
    session: MediaSession,
    controllerInfo: MediaSession.ControllerInfo,
    intent: Intent
): Boolean {
    // An intent with no key event returns false and so gets no handling here.
    val keyEvent =
        intent.getParcelableExtra<android.view.KeyEvent>(
            Intent.EXTRA_KEY_EVENT
        ) ?: return false

    Log.d(
        TAG,
        "MEDIA_BUTTON_EVENT " +
            "keyCode=${keyEvent.keyCode} " +
            "action=${keyEvent.action}"
    )

    // Only key-down events trigger navigation; other actions are consumed.
    if (
        keyEvent.action !=
            android.view.KeyEvent.ACTION_DOWN
    ) {
        return true
    }

    // Only the next and previous key codes are handled here; other key codes, such as play or
    // pause, return false.
    return when (keyEvent.keyCode) {

        android.view.KeyEvent.KEYCODE_MEDIA_NEXT -> {
            // Next passes the trigger "media_session", while previous takes no trigger.
            GeckoEngine.nextMedia(
                trigger = "media_session"
            )

            Log.d(
                TAG,
                "MEDIA_BUTTON_NEXT"
            )

            true
        }

        android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
            GeckoEngine.previousMedia()

            Log.d(
                TAG,
                "MEDIA_BUTTON_PREVIOUS"
            )

            true
        }

        else -> false
    }
}

            override fun onCustomCommand(
                session: MediaSession,
                controller: MediaSession.ControllerInfo,
                customCommand: SessionCommand,
                args: Bundle
            ): ListenableFuture<
                androidx.media3.session.SessionResult
            > {
// Success is returned as soon as GeckoEngine has been called, without waiting for the track to
// change; unknown actions get RESULT_ERROR_NOT_SUPPORTED.
return when (
    customCommand.customAction
) {
    ACTION_PREVIOUS -> {
        GeckoEngine.previousMedia()

        Futures.immediateFuture(
            androidx.media3.session.SessionResult(
                androidx.media3.session.SessionResult.RESULT_SUCCESS
            )
        )
    }

    ACTION_NEXT -> {
        GeckoEngine.nextMedia(
            trigger = "media_session"
        )

        Futures.immediateFuture(
            androidx.media3.session.SessionResult(
                androidx.media3.session.SessionResult.RESULT_SUCCESS
            )
        )
    }

    else -> Futures.immediateFuture(
        androidx.media3.session.SessionResult(
            androidx.media3.session.SessionResult.RESULT_ERROR_NOT_SUPPORTED
        )
    )
}
            }
        }

}
