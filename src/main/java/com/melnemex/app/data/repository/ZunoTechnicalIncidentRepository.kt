/*
 * Queues technical incidents captured on the device and delivers them in two stages: first a short
 * alert per incident, then the gzipped diagnostic snapshot, sent only for incidents the server has
 * requested. captureAndQueue and flushPending both run under the shared incident mutex on the IO
 * dispatcher. flushPending also claims a process-wide flag, so an overlapping flush is skipped
 * rather than queued. Each send is tied to the session's user and device and to a current consent
 * generation. Attempts are counted and scheduled in the store before each request and capped at
 * three.
 */
package com.melnemex.app.data.repository

import android.content.Context
import android.util.Base64
import com.melnemex.app.data.TechnicalIncidentDeviceSnapshot
import com.melnemex.app.data.account.PendingTechnicalIncident
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.account.ZunoTechnicalIncidentConsentStore
import com.melnemex.app.data.account.ZunoTechnicalIncidentStore
import com.melnemex.app.data.account.ZunoTechnicalIncidentSyncStatusStore
import com.melnemex.app.data.account.ZunoTechnicalOutboxCoordinator
import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.remote.ZunoApiException
import com.melnemex.app.data.remote.ZunoTechnicalIncidentRequest
import com.melnemex.app.data.remote.ZunoTechnicalIncidentResult
import com.melnemex.app.engine.MelneMexPlaybackDiagnostics
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Reads versionName from the package manager on every call, and a null name becomes unknown.
 */
internal fun technicalAppVersion(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"

/**
 * Reports the integer versionCode as a string.
 */
internal fun technicalAppBuild(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()

/**
 * Trims the value, replaces every character other than letters, digits and _ . : - with an
 * underscore, and keeps at most 48 characters. Example: " wifi lost!" becomes wifi_lost_. A blank
 * input becomes unknown.
 */
internal fun String.safeDiagnosticValue(): String =
    trim()
        .replace(Regex("[^A-Za-z0-9_.:-]"), "_")
        .take(48)
        .ifEmpty { "unknown" }

/**
 * The transport is a constructor parameter, so the two network calls can be replaced. The default
 * sends them through ZunoApiClient.
 */
internal class ZunoTechnicalIncidentRepository(
    private val context: Context,
    private val transport: TechnicalIncidentTransport = object : TechnicalIncidentTransport {
        /**
         * The alert carries the identifiers, capture time, schema version 1, app version and
         * build, the consent version constant and the device snapshot, but no diagnostic payload.
         */
        override suspend fun create(
            accessToken: String,
            incident: PendingTechnicalIncident
        ): ZunoTechnicalIncidentResult = ZunoApiClient.createTechnicalIncident(
            accessToken = accessToken,
            incidentId = incident.incidentId,
            kind = incident.kind,
            schemaVersion = 1,
            appVersion = technicalAppVersion(context),
            appBuild = technicalAppBuild(context),
            capturedAt = incident.capturedAt,
            consentVersion = ZunoTechnicalIncidentConsentStore.CONSENT_VERSION,
            deviceSnapshot = incident.deviceSnapshot
        )

        override suspend fun requests(accessToken: String): List<ZunoTechnicalIncidentRequest> =
            ZunoApiClient.listTechnicalIncidentRequests(accessToken)

        /**
         * Sends the stored gzipped snapshot together with its stored SHA-256 value. NO_WRAP keeps
         * the Base64 text free of line breaks.
         */
        override suspend fun upload(
            accessToken: String,
            incident: PendingTechnicalIncident
        ): ZunoTechnicalIncidentResult = ZunoApiClient.uploadTechnicalIncidentSnapshot(
            accessToken = accessToken,
            incidentId = incident.incidentId,
            schemaVersion = 1,
            capturedAt = incident.capturedAt,
            payloadSha256 = incident.snapshotSha256,
            payloadGzipBase64 = Base64.encodeToString(incident.snapshotGzip, Base64.NO_WRAP)
        )
    }
) {
    private val appContext = context.applicationContext
    private val authRepository = ZunoAuthRepository(appContext)

    // Entry point for a sync, where source only labels the status and diagnostic records.
    // Exceptions from the locked flush are recorded and then rethrown, so callers must handle
    // them.
    suspend fun flushPending(source: String = "unknown") {
        // Only the caller that flips the flag from false to true proceeds. An overlapping call
        // records a skip and returns at once instead of waiting for the mutex.
        if (!ZunoTechnicalIncidentSyncState.inFlight.compareAndSet(false, true)) {
            ZunoTechnicalIncidentSyncStatusStore.record(appContext, "SYNC_SKIPPED", source.safeDiagnosticValue(), "already_in_flight")
            MelneMexPlaybackDiagnostics.recordOnce(
                "technical-incident-sync-in-flight",
                "TECHNICAL_INCIDENT_SYNC_SKIPPED",
                "source=${source.safeDiagnosticValue()} reason=already_in_flight"
            )
            return
        }
        MelneMexPlaybackDiagnostics.record("TECHNICAL_INCIDENT_SYNC_STARTED", "source=${source.safeDiagnosticValue()}")
        try {
            // Store and network work run on the IO dispatcher. The incident mutex also serialises
            // this flush against captureAndQueue.
            withContext(Dispatchers.IO) {
                ZunoTechnicalOutboxCoordinator.incidentMutex.withLock {
                    flushPendingLocked(source)
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            MelneMexPlaybackDiagnostics.record(
                "TECHNICAL_INCIDENT_SYNC_FAILED",
                "source=${source.safeDiagnosticValue()} error=${error.javaClass.simpleName.safeDiagnosticValue()}"
            )
            throw error
        } finally {
            // The flag is cleared on success, failure and cancellation alike. Otherwise every
            // later flush would be skipped as already in flight.
            ZunoTechnicalIncidentSyncState.inFlight.set(false)
        }
    }

    // The caller must hold the incident mutex. The steps run in this order: clean up the store,
    // check the session and consent, send due alerts, then query the server for snapshot requests
    // and upload those that match local incidents.
    private suspend fun flushPendingLocked(source: String) {
        ZunoTechnicalIncidentSyncStatusStore.record(appContext, "SYNC_STARTED", source.safeDiagnosticValue())
        // Cleanup runs before the session check, so it happens even when the flush is skipped
        // afterwards.
        ZunoTechnicalIncidentStore.cleanup(appContext)
        val session = ZunoSessionStore.loadSession(appContext)
        if (session == null) {
            ZunoTechnicalIncidentSyncStatusStore.record(appContext, "SYNC_SKIPPED", source.safeDiagnosticValue(), "no_session")
            MelneMexPlaybackDiagnostics.record("TECHNICAL_INCIDENT_SYNC_SKIPPED", "source=${source.safeDiagnosticValue()} reason=no_session")
            return
        }
        // With consent off, queued incidents for this user and device are deleted rather than kept
        // for later.
        if (!ZunoTechnicalIncidentConsentStore.isEnabled(appContext, session.userId, session.deviceId)) {
            ZunoTechnicalIncidentStore.clearForOwner(appContext, session.userId, session.deviceId)
            ZunoTechnicalIncidentSyncStatusStore.record(appContext, "SYNC_SKIPPED", source.safeDiagnosticValue(), "consent_disabled")
            MelneMexPlaybackDiagnostics.record("TECHNICAL_INCIDENT_SYNC_SKIPPED", "source=${source.safeDiagnosticValue()} reason=consent_disabled")
            return
        }
        // Due alerts are the current owner's unsent alerts whose scheduled time has passed. A
        // failure of one alert does not stop the others.
        ZunoTechnicalIncidentStore.list(appContext)
            .filter { it.userId == session.userId && it.deviceId == session.deviceId && !it.alertSent && it.alertNextAttemptAt <= System.currentTimeMillis() }
            .forEach { incident ->
                try {
                    sendAlert(incident)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (ignored: Exception) {
                    // Retry scheduling is already stored by sendAlert.
                }
            }

        // A failed query is recorded and treated as no requests, so the flush still finishes and
        // writes its summary record.
        val requests = try {
            transport.requests(session.accessToken).also { requests ->
                ZunoTechnicalIncidentSyncStatusStore.record(appContext, "QUERY_COMPLETED", source.safeDiagnosticValue(), count = requests.size)
                MelneMexPlaybackDiagnostics.record("TECHNICAL_INCIDENT_SYNC_QUERY_COMPLETED", "source=${source.safeDiagnosticValue()} count=${requests.size}")
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            ZunoTechnicalIncidentSyncStatusStore.record(appContext, "QUERY_FAILED", source.safeDiagnosticValue(), exception.javaClass.simpleName.safeDiagnosticValue())
            MelneMexPlaybackDiagnostics.record("TECHNICAL_INCIDENT_SYNC_QUERY_FAILED", "source=${source.safeDiagnosticValue()} error=${exception.javaClass.simpleName.safeDiagnosticValue()}")
            emptyList()
        }
        var eligibleLocal = 0
        var ineligibleLocal = 0
        // The store is read again for each request because a successful upload removes its
        // incident. A request with no matching local incident for this owner is skipped without
        // being counted.
        requests.forEach { request ->
            val incident = ZunoTechnicalIncidentStore.list(appContext)
                .firstOrNull { it.incidentId == request.incidentId && it.userId == session.userId && it.deviceId == session.deviceId } ?: return@forEach
            // A snapshot is ineligible while its next attempt lies in the future, or once it has
            // three attempts. For example, an incident with snapshotAttempts=3 stays ineligible
            // whatever its scheduled time.
            if (incident.snapshotNextAttemptAt > System.currentTimeMillis() || incident.snapshotAttempts >= 3) {
                ineligibleLocal++
                return@forEach
            }
            eligibleLocal++
            try {
                val result = uploadSnapshot(incident, session.accessToken)
                // A null result, returned when uploadSnapshot declined to send, also counts as not
                // delivered.
                if (result?.payloadStatus != "AVAILABLE" && result?.requestStatus != "DELIVERED") {
                    ZunoTechnicalIncidentSyncStatusStore.record(appContext, "DELIVERY_SKIPPED", source.safeDiagnosticValue(), "server_not_delivered")
                    MelneMexPlaybackDiagnostics.record("TECHNICAL_INCIDENT_SYNC_DELIVERY_SKIPPED", "source=${source.safeDiagnosticValue()} reason=server_not_delivered")
                } else {
                    ZunoTechnicalIncidentSyncStatusStore.record(appContext, "DELIVERY_COMPLETED", source.safeDiagnosticValue(), count = 1)
                    MelneMexPlaybackDiagnostics.record("TECHNICAL_INCIDENT_SYNC_DELIVERY_COMPLETED", "source=${source.safeDiagnosticValue()} count=1")
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                ZunoTechnicalIncidentSyncStatusStore.record(appContext, "DELIVERY_SKIPPED", source.safeDiagnosticValue(), exception.javaClass.simpleName.safeDiagnosticValue())
                MelneMexPlaybackDiagnostics.record("TECHNICAL_INCIDENT_SYNC_DELIVERY_SKIPPED", "source=${source.safeDiagnosticValue()} reason=${exception.javaClass.simpleName.safeDiagnosticValue()}")
            }
        }
        // The summary counts only incidents that were actually tried. If requests arrived, or
        // local matches were all ineligible, but none was tried, one no_eligible_local_snapshot
        // record is written.
        if (eligibleLocal > 0) {
            MelneMexPlaybackDiagnostics.record("TECHNICAL_INCIDENT_SYNC_PENDING_FOUND", "source=${source.safeDiagnosticValue()} count=$eligibleLocal")
        } else if (requests.isNotEmpty() || ineligibleLocal > 0) {
            ZunoTechnicalIncidentSyncStatusStore.record(appContext, "DELIVERY_SKIPPED", source.safeDiagnosticValue(), "no_eligible_local_snapshot")
            MelneMexPlaybackDiagnostics.record("TECHNICAL_INCIDENT_SYNC_DELIVERY_SKIPPED", "source=${source.safeDiagnosticValue()} reason=no_eligible_local_snapshot")
        }
    }

    // Stores a new incident for the owner that was current at capture time and then flushes at
    // once. Nothing is stored when the consent generation has changed, when no session exists, or
    // when the session now belongs to another user or device.
    suspend fun captureAndQueue(owner: TechnicalIncidentOwner, incidentId: String, kind: String, capturedAt: Long) {
        withContext(Dispatchers.IO) {
            ZunoTechnicalOutboxCoordinator.incidentMutex.withLock {
                if (!ZunoTechnicalIncidentConsentStore.isGenerationCurrent(appContext, owner.userId, owner.deviceId, owner.consentGeneration)) return@withLock
                val session = ZunoSessionStore.loadSession(appContext) ?: return@withLock
                if (session.userId == owner.userId && session.deviceId == owner.deviceId) {
                    ZunoTechnicalIncidentStore.enqueue(
                        context = appContext,
                        session = session,
                        incidentId = incidentId,
                        kind = kind,
                        deviceSnapshot = TechnicalIncidentDeviceSnapshot.capture(appContext),
                        snapshot = MelneMexPlaybackDiagnostics.snapshotForTechnicalReport(),
                        capturedAt = capturedAt,
                        consentGeneration = owner.consentGeneration
                    )
                    // The locked variant is called because the mutex is already held, and a
                    // kotlinx Mutex is not reentrant. The in-flight flag is not claimed on this
                    // path.
                    flushPendingLocked("incident_capture")
                }
            }
        }
    }

    // Returns null without sending when three attempts are used up, when the session is missing or
    // belongs to another owner, or when the consent generation is stale. Errors are rethrown after
    // the next attempt is scheduled.
    private suspend fun sendAlert(incident: PendingTechnicalIncident): ZunoTechnicalIncidentResult? {
        if (incident.alertAttempts >= 3) return null
        val session = ZunoSessionStore.loadSession(appContext) ?: return null
        if (session.userId != incident.userId || session.deviceId != incident.deviceId) return null
        if (!ZunoTechnicalIncidentConsentStore.isGenerationCurrent(appContext, incident.userId, incident.deviceId, incident.consentGeneration)) return null
        val attempt = incident.alertAttempts + 1
        // The attempt and its next time are stored before the request, so an interrupted send
        // still counts and backs off. Example: attempt 1 becomes due again one minute later.
        ZunoTechnicalIncidentStore.markAlertAttempt(appContext, incident, attempt, System.currentTimeMillis() + retryDelay(attempt))
        try {
            val result = createIncident(session.accessToken, incident)
            // Marking the alert as sent keeps the flush filter from picking it up again.
            ZunoTechnicalIncidentStore.markAlertSent(appContext, incident)
            return result
        } catch (exception: ZunoApiException) {
            // On 401 the session is refreshed and the alert is sent once more. check throws
            // IllegalStateException if the refreshed session belongs to another owner or consent
            // has changed, and the schedule stored before the first request stays in place.
            if (exception.statusCode == 401) {
                val refreshed = authRepository.refreshSession()
                check(refreshed.userId == incident.userId && refreshed.deviceId == incident.deviceId)
                check(ZunoTechnicalIncidentConsentStore.isGenerationCurrent(appContext, incident.userId, incident.deviceId, incident.consentGeneration))
                return runCatching {
                    createIncident(refreshed.accessToken, incident).also { ZunoTechnicalIncidentStore.markAlertSent(appContext, incident) }
                }.getOrElse { retryHttpError ->
                    if (retryHttpError is ZunoApiException) {
                        // Only an API error on the retried call is rescheduled by its status. Any
                        // other error is rethrown with the schedule written before the first
                        // request.
                        scheduleAlertFailure(incident, attempt, retryHttpError)
                        throw retryHttpError
                    }
                    throw retryHttpError
                }
            }
            // Statuses other than 401 are scheduled by retryAt. For example, a 404 is never
            // retried.
            scheduleAlertFailure(incident, attempt, exception)
            throw exception
        } catch (exception: IOException) {
            // A network failure moves the next attempt to now plus the backoff for this attempt.
            ZunoTechnicalIncidentStore.markAlertAttempt(appContext, incident, attempt, System.currentTimeMillis() + retryDelay(attempt))
            throw exception
        }
    }

    private suspend fun createIncident(accessToken: String, incident: PendingTechnicalIncident): ZunoTechnicalIncidentResult {
        return transport.create(accessToken, incident)
    }

    // Follows the same steps as sendAlert, but with the snapshot counters. The incident is removed
    // from the store once the server reports the payload AVAILABLE or the request DELIVERED. Any
    // other result leaves it queued for a later request. The token comes from the caller, while
    // the owner checks use a freshly loaded session.
    private suspend fun uploadSnapshot(incident: PendingTechnicalIncident, accessToken: String): ZunoTechnicalIncidentResult? {
        if (incident.snapshotAttempts >= 3) return null
        val session = ZunoSessionStore.loadSession(appContext) ?: return null
        if (session.userId != incident.userId || session.deviceId != incident.deviceId) return null
        if (!ZunoTechnicalIncidentConsentStore.isGenerationCurrent(appContext, incident.userId, incident.deviceId, incident.consentGeneration)) return null
        val attempt = incident.snapshotAttempts + 1
        ZunoTechnicalIncidentStore.markSnapshotAttempt(appContext, incident, attempt, System.currentTimeMillis() + retryDelay(attempt))
        try {
            return deliverSnapshot(accessToken, incident).let { result ->
                if (result.payloadStatus == "AVAILABLE" || result.requestStatus == "DELIVERED") {
                    ZunoTechnicalIncidentStore.remove(appContext, incident.incidentId)
                }
                result
            }
        } catch (exception: ZunoApiException) {
            if (exception.statusCode == 401) {
                val refreshed = authRepository.refreshSession()
                check(refreshed.userId == incident.userId && refreshed.deviceId == incident.deviceId)
                check(ZunoTechnicalIncidentConsentStore.isGenerationCurrent(appContext, incident.userId, incident.deviceId, incident.consentGeneration))
                return runCatching {
                    deliverSnapshot(refreshed.accessToken, incident).also { result ->
                        if (result.payloadStatus == "AVAILABLE" || result.requestStatus == "DELIVERED") {
                            ZunoTechnicalIncidentStore.remove(appContext, incident.incidentId)
                        }
                    }
                }.getOrElse { retryHttpError ->
                    if (retryHttpError is ZunoApiException) {
                        scheduleSnapshotFailure(incident, attempt, retryHttpError)
                        throw retryHttpError
                    }
                    throw retryHttpError
                }
            }
            scheduleSnapshotFailure(incident, attempt, exception)
            throw exception
        } catch (exception: IOException) {
            ZunoTechnicalIncidentStore.markSnapshotAttempt(appContext, incident, attempt, System.currentTimeMillis() + retryDelay(attempt))
            throw exception
        }
    }

    private suspend fun deliverSnapshot(accessToken: String, incident: PendingTechnicalIncident): ZunoTechnicalIncidentResult {
        return transport.upload(accessToken, incident)
    }

    private fun scheduleAlertFailure(incident: PendingTechnicalIncident, attempt: Int, exception: ZunoApiException): Boolean =
        ZunoTechnicalIncidentStore.markAlertAttempt(appContext, incident, attempt, retryAt(attempt, exception))

    private fun scheduleSnapshotFailure(incident: PendingTechnicalIncident, attempt: Int, exception: ZunoApiException): Boolean =
        ZunoTechnicalIncidentStore.markSnapshotAttempt(appContext, incident, attempt, retryAt(attempt, exception))

    // A 4xx other than 429 yields Long.MAX_VALUE, so the due-time check never passes again. A 429
    // waits Retry-After seconds, or the backoff in seconds when that is absent, clamped to
    // 1..86400 seconds. Example: attempt 2 with a 429 and no Retry-After gives 600000/1000 = 600
    // s, so the next attempt is now + 600000 ms. Other statuses, such as 500, wait the plain
    // backoff.
    private fun retryAt(attempt: Int, exception: ZunoApiException): Long =
        if (exception.statusCode in 400..499 && exception.statusCode != 429) Long.MAX_VALUE
        else System.currentTimeMillis() + if (exception.statusCode == 429) (exception.retryAfterSeconds ?: (retryDelay(attempt) / 1000L)).coerceIn(1, 86_400) * 1000L else retryDelay(attempt)

    // Backoff by attempt number: 1 minute for the first, 10 minutes for the second, and 1 hour for
    // the third and any later attempt.
    private fun retryDelay(attempt: Int): Long = when (attempt) {
        1 -> 60_000L
        2 -> 600_000L
        else -> 3_600_000L
    }
}
