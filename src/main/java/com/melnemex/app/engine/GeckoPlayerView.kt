/*
 * Hosts the player's GeckoView inside Compose. It binds the session from
 * GeckoEngine.getOrCreatePlayerSession to a ZunoGeckoView and keeps that view's rendering surface
 * usable across backgrounding, detach and reattach, and resizes. The factory attaches the session
 * and installs attach-state and layout listeners. A lifecycle observer flags each ON_STOP and, on
 * the next ON_RESUME, requests a new surface only if the view is still attached and still shows
 * the same session. Remembered atomic flags and references are shared between the observer and the
 * view listeners, so each return to the foreground triggers at most one surface refresh, from
 * whichever path sees it first.
 */
package com.melnemex.app.engine

import android.util.Log
import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melnemex.app.data.ZunoPlaybackAnalytics
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.mozilla.geckoview.GeckoSession

@Composable
fun GeckoPlayerView(
    modifier: Modifier = Modifier.fillMaxSize(),
) {
    // The update block runs on every recomposition, so this flag limits its log line to the first
    // run.
    val androidViewUpdateLogged = remember { AtomicBoolean(false) }
    // Set by the factory and cleared by onDispose or onRelease, this lets the lifecycle observer
    // reach the live view, which it cannot otherwise see.
    val geckoViewReference = remember { AtomicReference<ZunoGeckoView?>(null) }
    val sessionReference = remember { AtomicReference<GeckoSession?>(null) }
    // Set on ON_STOP and consumed by whichever comes first: ON_RESUME, or a reattach that follows
    // a detach.
    val pendingForegroundSurfaceRefresh = remember { AtomicBoolean(false) }
    // Records that the pending refresh was already performed, so the resume path and the attach
    // path never both request a surface for one background period.
    val foregroundSurfaceRefreshHandled = remember { AtomicBoolean(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner disposes the old observer before registering a fresh
    // one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    MelneMexPlaybackProgressTracker.flush()
                    // compareAndSet keeps repeated ON_STOP events without a resume in between to
                    // one pending refresh, and resets the handled flag only on the first of them.
                    if (pendingForegroundSurfaceRefresh.compareAndSet(false, true)) {
                        foregroundSurfaceRefreshHandled.set(false)
                        Log.d("ZUNO_GECKO_VIEW", "background_detected")
                    }
                }

                Lifecycle.Event.ON_RESUME -> {
                    // A resume with no recorded stop finds false here and does nothing, as on the
                    // initial start.
                    if (pendingForegroundSurfaceRefresh.compareAndSet(true, false)) {
                        if (!foregroundSurfaceRefreshHandled.getAndSet(true)) {
                            val geckoView = geckoViewReference.get()
                            val activeSession = sessionReference.get()
                            // A detached or missing view has no surface to refresh.
                            if (geckoView == null || !geckoView.isAttachedToWindow) {
                                Log.d("ZUNO_GECKO_VIEW", "surface_refresh_skipped reason=not_attached")
                            } else if (activeSession == null || geckoView.session !== activeSession) {
                                Log.d("ZUNO_GECKO_VIEW", "surface_refresh_skipped reason=session_mismatch")
                            } else {
                                // The session stays bound; only its surface is recreated.
                                geckoView.requestNewSurface()
                                ZunoPlaybackAnalytics.record(
                                    context = geckoView.context,
                                    event = "player_surface_recovered",
                                    metadata = mapOf("surfaceAttached" to "true", "foreground" to "true"),
                                )
                                Log.d("ZUNO_GECKO_VIEW", "surface_refresh_requested reason=foreground")
                            }
                        }
                    }
                }

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Dropping the references here stops the view and session from being reachable through
        // this composable once it leaves composition.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            geckoViewReference.set(null)
            sessionReference.set(null)
        }
    }

    AndroidView(
        factory = { context ->
            ZunoGeckoView(context).apply {
                val playerSession = GeckoEngine.getOrCreatePlayerSession(context)
                geckoViewReference.set(this)
                sessionReference.set(playerSession)
                // The view has no session yet, so this call assigns it; requestSurface is
                // irrelevant on that branch, and firstAttach only selects the log text.
                ensureSessionAttached(
                    view = this,
                    session = playerSession,
                    requestSurface = false,
                    firstAttach = true,
                )
                Log.d("ZUNO_GECKO_VIEW", "created")
                // Records surface attach/detach and re-binds the session after a detach.
                addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    // Becomes true on detach, so the next attach asks for a fresh surface when the
                    // same session is still bound.
                    private var detachedAfterAttach = false

                    override fun onViewAttachedToWindow(v: View) {
                        Log.d("ZUNO_GECKO_VIEW", "view_attached")
                        GeckoEngine.currentPlaybackIdentity()?.let { identity ->
                            MelneMexPlaybackDiagnostics.record(
                                "SURFACE_BIND_REQUESTED",
                                "mediaId=${identity.mediaId} generation=${identity.id}",
                            )
                        }
                        ZunoPlaybackAnalytics.record(
                            context = v.context,
                            event = "player_surface_attached",
                            metadata = mapOf("surfaceAttached" to "true"),
                        )
                        // This rebinds the session if it was swapped out; otherwise it requests a
                        // new surface only after a real detach, not on the first attach.
                        ensureSessionAttached(
                            view = this@apply,
                            session = playerSession,
                            requestSurface = detachedAfterAttach,
                        )
                        GeckoEngine.onPlayerSurfaceBound()
                        // A reattach after backgrounding consumes the pending refresh and marks it
                        // handled, so the later ON_RESUME skips it.
                        if (detachedAfterAttach) {
                            if (pendingForegroundSurfaceRefresh.compareAndSet(true, false)) {
                                foregroundSurfaceRefreshHandled.set(true)
                            }
                        }
                        detachedAfterAttach = false
                    }

                    override fun onViewDetachedFromWindow(v: View) {
                        Log.d("ZUNO_GECKO_VIEW", "view_detached")
                        GeckoEngine.currentPlaybackIdentity()?.let { identity ->
                            MelneMexPlaybackDiagnostics.record(
                                "SURFACE_DETACHED",
                                "mediaId=${identity.mediaId} generation=${identity.id}",
                            )
                        }
                        ZunoPlaybackAnalytics.record(
                            context = v.context,
                            event = "player_surface_detached",
                            metadata = mapOf("surfaceAttached" to "false"),
                        )
                        detachedAfterAttach = true
                    }
                })

                // On each new real size of the attached view, cover it until the first paint
                // and request a new surface for the same GeckoSession.
                var lastZunoGeckoWidth = 0
                // The last size that triggered a refresh starts at 0x0, so the first positive
                // layout always counts as fresh.
                var lastZunoGeckoHeight = 0
                val zunoAttachedLayoutChangeListener = View.OnLayoutChangeListener {
                    view,
                    left,
                    top,
                    right,
                    bottom,
                    oldLeft,
                    oldTop,
                    oldRight,
                    oldBottom,
                    ->
                    val currentWidth = right - left
                    val currentHeight = bottom - top
                    val previousWidth = oldRight - oldLeft
                    val previousHeight = oldBottom - oldTop
                    // dimensionsChanged compares against the previous layout pass. freshDimensions
                    // compares against the last size that caused a refresh. For example, 1080x1920
                    // to 1920x1080 triggers once, but a later pass from 0x0 back to 1920x1080 is
                    // skipped because 1920x1080 equals the recorded size.
                    val dimensionsChanged = currentWidth != previousWidth || currentHeight != previousHeight
                    val freshDimensions = currentWidth != lastZunoGeckoWidth || currentHeight != lastZunoGeckoHeight
                    if (
                        view.isAttachedToWindow &&
                        currentWidth > 0 &&
                        currentHeight > 0 &&
                        dimensionsChanged &&
                        freshDimensions
                    ) {
                        lastZunoGeckoWidth = currentWidth
                        lastZunoGeckoHeight = currentHeight
                        Log.d(
                            "ZUNO_GECKO_VIEW",
                            "size_changed old=${previousWidth}x$previousHeight new=${currentWidth}x$currentHeight",
                        )
                        // The cover goes on before the surface request so the view does not show
                        // the old surface's content before Gecko paints into the new one.
                        coverUntilFirstPaint(0xFF031817.toInt())
                        Log.d("ZUNO_GECKO_VIEW", "first_paint_cover_applied")
                        requestNewSurface()
                        Log.d("ZUNO_GECKO_VIEW", "surface_refresh_requested reason=size_change")
                    }
                }
                // Kept on the view so onRelease can remove exactly this listener instance.
                zunoLayoutChangeListener = zunoAttachedLayoutChangeListener
                addOnLayoutChangeListener(zunoAttachedLayoutChangeListener)
            }
        },
        modifier = modifier,
        update = { view ->
            if (androidViewUpdateLogged.compareAndSet(false, true)) {
                Log.d("ZUNO_GECKO_VIEW", "androidview_update")
            }
            if (view.session == null) {
                view.session = GeckoEngine.createSession(view.context)
                Log.d("ZUNO_GECKO_VIEW", "session_rebound")
            }
        },
        onRelease = { view ->
            view?.zunoLayoutChangeListener?.let { listener ->
                view.removeOnLayoutChangeListener(listener)
                // Cleared so a second release finds no listener to remove.
                view.zunoLayoutChangeListener = null
            }
            view.releaseSession()
            if (geckoViewReference.compareAndSet(view, null)) {
                sessionReference.set(null)
            }
            Log.d("ZUNO_GECKO_VIEW", "released")
        },
    )
}

/** Attaches [session] to [view] if it is not attached yet; otherwise optionally requests a new surface. */
private fun ensureSessionAttached(
    view: ZunoGeckoView,
    session: GeckoSession,
    requestSurface: Boolean,
    firstAttach: Boolean = false,
) {
    // Reference identity decides: a different or null session is assigned, while the same session
    // at most gets a new surface.
    if (view.session !== session) {
        view.session = session
        Log.d(
            "ZUNO_GECKO_VIEW",
            if (firstAttach) "session_attached" else "session_rebound",
        )
    } else if (requestSurface) {
        // Same session already attached: only a fresh surface is needed to repaint.
        view.requestNewSurface()
        Log.d("ZUNO_GECKO_VIEW", "session_rebound")
    }
}
