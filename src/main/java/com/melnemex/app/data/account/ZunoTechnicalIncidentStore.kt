/*
 * Keeps an outbox of pending technical incidents in the app's private files directory, storing
 * each one as a gzip snapshot file plus a JSON metadata file named after the incident id. Every
 * public method holds ZunoTechnicalOutboxCoordinator.incidentFilesLock, and the private helpers
 * are only reached from inside it, so reads, rewrites and deletions never interleave. enqueue
 * prunes expired entries, returns an existing record for a repeated id, enforces count and size
 * caps and then writes the record. The mark methods rewrite a record with new retry state. Every
 * write first confirms the record's consent generation is still current and reports false instead
 * of writing when it is not.
 */
package com.melnemex.app.data.account

import android.content.Context
import com.melnemex.app.data.TechnicalIncidentDeviceSnapshot
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import org.json.JSONObject

internal object ZunoTechnicalIncidentStore {
    private const val DIRECTORY = "technical-incident-outbox"
    /**
     * Seven days in milliseconds, 604,800,000.
     */
    private const val RETENTION_MS = 7L * 24L * 60L * 60L * 1_000L
    /**
     * Counted after expired entries are pruned, so stale incidents never block a new one.
     */
    private const val MAX_PENDING = 3
    /**
     * 262,144 bytes of UTF-8 text before compression, and 131,072 bytes after it.
     */
    private const val MAX_UNCOMPRESSED_BYTES = 256 * 1024
    private const val MAX_COMPRESSED_BYTES = 128 * 1024

    /**
     * Throws IllegalStateException when the queue is full or consent changed before the write, and
     * IllegalArgumentException when either size limit is exceeded; a known id returns the stored
     * record unchanged.
     */
    fun enqueue(
        context: Context,
        session: ZunoStoredSession,
        incidentId: String,
        kind: String,
        deviceSnapshot: TechnicalIncidentDeviceSnapshot,
        snapshot: String,
        capturedAt: Long,
        consentGeneration: Long,
    ): PendingTechnicalIncident = synchronized(ZunoTechnicalOutboxCoordinator.incidentFilesLock) {
        val directory = directory(context)
        // Cleanup and list take the same lock again, which works because synchronized is reentrant
        // on the current thread.
        cleanup(context)
        list(context).firstOrNull { it.incidentId == incidentId }?.let { return it }
        // With three incidents already pending, a fourth distinct id is rejected here.
        if (list(context).size >= MAX_PENDING) {
            throw IllegalStateException("Hay demasiados incidentes técnicos pendientes.")
        }
        // The limit is measured in encoded bytes, so multi-byte characters count more than once.
        val raw = snapshot.toByteArray(Charsets.UTF_8)
        require(raw.size <= MAX_UNCOMPRESSED_BYTES) {
            "El diagnóstico supera el tamaño permitido."
        }
        val compressed = gzip(raw)
        require(compressed.size <= MAX_COMPRESSED_BYTES) {
            "El diagnóstico comprimido supera el tamaño permitido."
        }
        // A new record starts with zeroed retry counters and alertSent false; its hash covers the
        // compressed bytes.
        PendingTechnicalIncident(
            incidentId = incidentId,
            userId = session.userId,
            deviceId = session.deviceId,
            kind = kind,
            deviceSnapshot = deviceSnapshot,
            capturedAt = capturedAt,
            consentGeneration = consentGeneration,
            snapshotGzip = compressed,
            snapshotSha256 = sha256(compressed),
            alertSent = false,
            alertAttempts = 0,
            alertNextAttemptAt = 0L,
            snapshotAttempts = 0,
            snapshotNextAttemptAt = 0L,
        ).also { write(context, directory, it).also { written -> check(written) { "El consentimiento cambió durante la captura." } } }
    }

    /**
     * Only ".meta" files are enumerated, records that fail to parse are dropped, and the result is
     * ordered oldest capture first; a missing listing yields an empty list.
     */
    fun list(context: Context): List<PendingTechnicalIncident> = synchronized(ZunoTechnicalOutboxCoordinator.incidentFilesLock) {
        directory(context).listFiles()
            ?.filter { it.name.endsWith(".meta") }
            ?.mapNotNull { read(context, directory(context), it.name.removeSuffix(".meta")) }
            ?.sortedBy { it.capturedAt }
            ?: emptyList()
    }

    /**
     * Returns false and writes nothing when the incident's consent generation is no longer
     * current.
     */
    fun markAlertAttempt(
        context: Context,
        incident: PendingTechnicalIncident,
        attempts: Int,
        nextAttemptAt: Long,
    ): Boolean = synchronized(ZunoTechnicalOutboxCoordinator.incidentFilesLock) {
        write(
            context,
            directory(context),
            incident.copy(alertAttempts = attempts, alertNextAttemptAt = nextAttemptAt),
        )
    }

    /**
     * Stores Long.MAX_VALUE as the next alert time together with alertSent, under the same consent
     * check as the other rewrites.
     */
    fun markAlertSent(context: Context, incident: PendingTechnicalIncident): Boolean = synchronized(ZunoTechnicalOutboxCoordinator.incidentFilesLock) {
        write(
            context,
            directory(context),
            incident.copy(alertSent = true, alertNextAttemptAt = Long.MAX_VALUE),
        )
    }

    fun markSnapshotAttempt(
        context: Context,
        incident: PendingTechnicalIncident,
        attempts: Int,
        nextAttemptAt: Long,
    ): Boolean = synchronized(ZunoTechnicalOutboxCoordinator.incidentFilesLock) {
        write(
            context,
            directory(context),
            incident.copy(snapshotAttempts = attempts, snapshotNextAttemptAt = nextAttemptAt),
        )
    }

    /**
     * Deletion results are ignored, so removing an unknown id does nothing.
     */
    fun remove(context: Context, incidentId: String): Unit = synchronized(ZunoTechnicalOutboxCoordinator.incidentFilesLock) {
        val directory = directory(context)
        File(directory, "$incidentId.meta").delete()
        File(directory, "$incidentId.gz").delete()
    }

    fun cleanup(context: Context) = synchronized(ZunoTechnicalOutboxCoordinator.incidentFilesLock) {
        // With the clock at 1,000,000,000 the cutoff is 395,200,000, and only records captured
        // strictly before it are removed.
        val cutoff = System.currentTimeMillis() - RETENTION_MS
        list(context).filter { it.capturedAt < cutoff }.forEach { remove(context, it.incidentId) }
    }

    fun clearForOwner(context: Context, userId: String, deviceId: String) = synchronized(ZunoTechnicalOutboxCoordinator.incidentFilesLock) {
        // Both the user and the device must match; incidents for the same user on another device
        // are kept.
        list(context).filter { it.userId == userId && it.deviceId == deviceId }.forEach { remove(context, it.incidentId) }
    }

    private fun directory(context: Context): File =
        File(context.applicationContext.filesDir, DIRECTORY).also(File::mkdirs)

    /**
     * Writes each file to a ".tmp" name first and renames it into place afterwards.
     */
    private fun write(context: Context, directory: File, incident: PendingTechnicalIncident): Boolean {
        // Checked before any file is touched, so a stale generation leaves the stored record as it
        // was.
        if (
            !ZunoTechnicalIncidentConsentStore.isGenerationCurrent(
                context,
                incident.userId,
                incident.deviceId,
                incident.consentGeneration,
            )
        ) return false
        FileOutputStream(File(directory, "${incident.incidentId}.gz.tmp")).use { it.write(incident.snapshotGzip) }
        val metadata = JSONObject()
            .put("incidentId", incident.incidentId)
            .put("userId", incident.userId)
            .put("deviceId", incident.deviceId)
            .put("kind", incident.kind)
            .put("deviceSnapshot", incident.deviceSnapshot.toJson())
            .put("capturedAt", incident.capturedAt)
            .put("consentGeneration", incident.consentGeneration)
            .put("snapshotSha256", incident.snapshotSha256)
            .put("alertSent", incident.alertSent)
            .put("alertAttempts", incident.alertAttempts)
            .put("alertNextAttemptAt", incident.alertNextAttemptAt)
            .put("snapshotAttempts", incident.snapshotAttempts)
            .put("snapshotNextAttemptAt", incident.snapshotNextAttemptAt)
        FileOutputStream(File(directory, "${incident.incidentId}.meta.tmp")).use {
            it.write(metadata.toString().toByteArray(Charsets.UTF_8))
        }
        // The snapshot is renamed before the metadata, so once list can see a ".meta" file its
        // ".gz" file is already in place.
        File(directory, "${incident.incidentId}.gz.tmp")
            .renameTo(File(directory, "${incident.incidentId}.gz"))
        File(directory, "${incident.incidentId}.meta.tmp")
            .renameTo(File(directory, "${incident.incidentId}.meta"))
        return true
    }

    /**
     * Any exception, such as a missing file, malformed JSON or an absent required key, turns into
     * null, and list then skips that incident.
     */
    private fun read(context: Context, directory: File, incidentId: String): PendingTechnicalIncident? = runCatching {
        val metadata = JSONObject(File(directory, "$incidentId.meta").readText())
        val userId = metadata.getString("userId")
        val deviceId = metadata.getString("deviceId")
        // Missing numeric device fields read as 0 through optInt and optLong and are mapped to
        // null by takeIf, while missing text fields become "unknown". A missing consentGeneration
        // falls back to the owner's current generation, so such records pass the write check until
        // consent changes.
        PendingTechnicalIncident(
            incidentId = metadata.getString("incidentId"),
            userId = userId,
            deviceId = deviceId,
            kind = metadata.getString("kind"),
            deviceSnapshot = metadata.optString("deviceSnapshot").let(::JSONObject).let { device ->
                TechnicalIncidentDeviceSnapshot(
                    manufacturer = device.optString("manufacturer", "unknown"),
                    brand = device.optString("brand", "unknown"),
                    model = device.optString("model", "unknown"),
                    androidVersion = device.optString("androidVersion", "unknown"),
                    apiLevel = device.optInt("apiLevel").takeIf { it > 0 },
                    processAbi = device.optString("processAbi", "unknown"),
                    artifactAbi = device.optString("artifactAbi", "unknown"),
                    geckoVersion = device.optString("geckoVersion", "unknown"),
                    ramTotalBytes = device.optLong("ramTotalBytes").takeIf { it > 0 },
                    memoryClassMb = device.optInt("memoryClassMb").takeIf { it > 0 },
                    locale = device.optString("locale", "unknown"),
                    timezone = device.optString("timezone", "unknown"),
                    connectionType = device.optString("connectionType", "unknown"),
                    batteryState = device.optString("batteryState", "unknown"),
                    powerSaveMode = device.optString("powerSaveMode", "unknown"),
                    foregroundState = device.optString("foregroundState", "unknown"),
                )
            },
            capturedAt = metadata.getLong("capturedAt"),
            consentGeneration = metadata.optLong(
                "consentGeneration",
                ZunoTechnicalIncidentConsentStore.generation(context, userId, deviceId),
            ),
            snapshotGzip = FileInputStream(File(directory, "$incidentId.gz")).use { it.readBytes() },
            snapshotSha256 = metadata.getString("snapshotSha256"),
            alertSent = metadata.optBoolean("alertSent", false),
            // Older metadata stored the counters under "attempts"/"nextAttemptAt" and "deliveryAttempts"/"deliveryNextAttemptAt".
            alertAttempts = metadata.optInt("alertAttempts", metadata.optInt("attempts")),
            alertNextAttemptAt = metadata.optLong("alertNextAttemptAt", metadata.optLong("nextAttemptAt")),
            snapshotAttempts = metadata.optInt("snapshotAttempts", metadata.optInt("deliveryAttempts")),
            snapshotNextAttemptAt = metadata.optLong(
                "snapshotNextAttemptAt",
                metadata.optLong("deliveryNextAttemptAt"),
            ),
        )
    }.getOrNull()

    /**
     * The gzip stream is closed before the buffer is read so that its trailer is flushed into the
     * output.
     */
    private fun gzip(raw: ByteArray): ByteArray = ByteArrayOutputStream().use { output ->
        GZIPOutputStream(output).use { it.write(raw) }
        output.toByteArray()
    }

    /**
     * Produces 64 lowercase hex characters, two for each of the 32 digest bytes.
     */
    private fun sha256(value: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value)
            .joinToString("") { "%02x".format(it) }
}
