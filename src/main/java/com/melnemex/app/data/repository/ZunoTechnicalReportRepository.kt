/*
 * Queues technical reports built from a playback diagnostics snapshot and uploads them through a
 * TechnicalReportTransport, storing a backoff time with each report. Both public entry points
 * switch to the IO dispatcher and hold the shared outbox reportMutex, so enqueuing and flushing
 * never overlap. enqueueAndSend stores a report for the current session and tries it at once,
 * while flushPending tries every stored report whose next attempt time has passed. sendOne records
 * the attempt before uploading, retries once after a 401 by refreshing the session, removes the
 * report on success, and otherwise reschedules it or parks it for good, depending on the failure.
 */
package com.melnemex.app.data.repository

import android.content.Context
import com.melnemex.app.data.account.PendingTechnicalReport
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.account.ZunoTechnicalOutboxCoordinator
import com.melnemex.app.data.account.ZunoTechnicalReportStore
import com.melnemex.app.data.remote.ZunoApiException
import com.melnemex.app.data.remote.ZunoTechnicalReportResult
import com.melnemex.app.engine.MelneMexPlaybackDiagnostics
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

class ZunoTechnicalReportRepository(
    context: Context,
    private val transport: TechnicalReportTransport = ZunoApiTechnicalReportTransport
) {
    private val appContext = context.applicationContext
    private val authRepository = ZunoAuthRepository(appContext)

    /**
     * Throws if no session is stored; otherwise returns sendOne's result, which is null when the
     * report is skipped, for example if it already has three attempts.
     */
    suspend fun enqueueAndSend(description: String): ZunoTechnicalReportResult? = withContext(Dispatchers.IO) {
        ZunoTechnicalOutboxCoordinator.reportMutex.withLock {
            val session = ZunoSessionStore.loadSession(appContext) ?: error("Sesión no disponible")
            val pending = ZunoTechnicalReportStore.enqueue(
                context = appContext,
                session = session,
                snapshot = MelneMexPlaybackDiagnostics.snapshotForTechnicalReport(),
                description = description
            )
            sendOne(pending)
        }
    }

    suspend fun flushPending() = withContext(Dispatchers.IO) {
        ZunoTechnicalOutboxCoordinator.reportMutex.withLock {
            // The cleanup runs under the lock before listing, so the loop only sees reports that
            // survived it.
            ZunoTechnicalReportStore.cleanup(appContext)
            ZunoTechnicalReportStore.list(appContext)
                .filter { it.nextAttemptAt <= System.currentTimeMillis() }
                .forEach {
                    // Catching per report lets one failed upload leave the rest of the batch
                    // running; the failure is already written to the store by sendOne.
                    try {
                        sendOne(it)
                    } catch (cancelled: CancellationException) {
                        // Cancellation is rethrown so the coroutine still stops instead of moving
                        // on to the next report.
                        throw cancelled
                    } catch (_: Exception) {
                        // La preparación local continúa protegida para el siguiente intento.
                    }
                }
        }
    }

    private suspend fun sendOne(pending: PendingTechnicalReport): ZunoTechnicalReportResult? {
        // At three attempts a report is no longer sent.
        if (pending.attempts >= 3) return null
        val session = ZunoSessionStore.loadSession(appContext) ?: return null
        // A report is only sent with the session of the user and device that queued it.
        if (session.userId != pending.userId || session.deviceId != pending.deviceId) return null

        val attempt = pending.attempts + 1
        // The attempt is recorded before uploading so an interrupted send still backs off.
        val provisionalNextAt = System.currentTimeMillis() + retryDelay(attempt)
        ZunoTechnicalReportStore.markAttempt(appContext, pending, attempt, provisionalNextAt)

        suspend fun upload(accessToken: String): ZunoTechnicalReportResult = transport.upload(accessToken, pending)

        return try {
            upload(session.accessToken).also {
                // The session is read again after the upload, so the report is removed only if its
                // owner is still signed in.
                if (sameOwner(pending)) {
                    ZunoTechnicalReportStore.remove(appContext, pending.reportId)
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: ZunoApiException) {
            // If refreshSession throws, or the owner check below fails, that exception leaves the
            // method with only the provisional backoff from markAttempt in place.
            if (error.statusCode == 401) {
                // Refresh the session once and retry with the new token.
                val refreshed = authRepository.refreshSession()
                if (refreshed.userId != pending.userId || refreshed.deviceId != pending.deviceId) {
                    error("La sesión cambió durante el envío.")
                }
                try {
                    upload(refreshed.accessToken).also {
                        if (sameOwner(pending)) {
                            ZunoTechnicalReportStore.remove(appContext, pending.reportId)
                        }
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (refreshedError: ZunoApiException) {
                    scheduleFailure(pending, attempt, refreshedError)
                    throw refreshedError
                }
            } else {
                scheduleFailure(pending, attempt, error)
                throw error
            }
        } catch (error: IOException) {
            scheduleNext(pending, attempt, retryAfterMs = null)
            throw error
        } catch (error: Exception) {
            scheduleNext(pending, attempt, retryAfterMs = null)
            throw error
        }
    }

    private fun scheduleFailure(
        pending: PendingTechnicalReport,
        attempt: Int,
        error: ZunoApiException
    ) {
        // For 429 the server's Retry-After seconds are clamped to between one second and one day:
        // 0 becomes 1000 ms, 120 becomes 120000 ms, and null falls back to retryDelay.
        when {
            error.statusCode == 429 -> scheduleNext(
                pending = pending,
                attempt = attempt,
                retryAfterMs = error.retryAfterSeconds?.coerceIn(1, 86_400)?.let { it * 1_000L }
            )
            error.statusCode >= 500 -> scheduleNext(pending, attempt, retryAfterMs = null)
            else -> ZunoTechnicalReportStore.markAttempt(
                context = appContext,
                report = pending,
                attempts = attempt,
                nextAttemptAt = Long.MAX_VALUE
            )
        }
    }

    private fun scheduleNext(
        pending: PendingTechnicalReport,
        attempt: Int,
        retryAfterMs: Long?
    ) {
        ZunoTechnicalReportStore.markAttempt(
            context = appContext,
            report = pending,
            attempts = attempt,
            nextAttemptAt = System.currentTimeMillis() + (retryAfterMs ?: retryDelay(attempt))
        )
    }

    private fun sameOwner(pending: PendingTechnicalReport): Boolean {
        val session = ZunoSessionStore.loadSession(appContext)
        return session != null && session.userId == pending.userId && session.deviceId == pending.deviceId
    }

    /**
     * The delay is one minute after the first attempt, ten minutes after the second, and one hour
     * after any later attempt.
     */
    private fun retryDelay(attempt: Int): Long = when (attempt) {
        1 -> 60_000L
        2 -> 600_000L
        else -> 3_600_000L
    }
}
