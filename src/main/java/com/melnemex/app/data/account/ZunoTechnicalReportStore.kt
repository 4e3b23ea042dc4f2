/*
 * Holds technical diagnostic reports in an on-disk outbox until they are sent. enqueue checks and
 * gzips a snapshot, stamps it with session and app details, and writes a JSON .meta file next to a
 * .gz payload. list reads the reports back oldest first, markAttempt rewrites the retry fields,
 * and remove deletes both files. Every public method holds
 * ZunoTechnicalOutboxCoordinator.reportFilesLock. That monitor is reentrant, so enqueue calling
 * cleanup, which in turn calls list and remove, does not deadlock.
 */
package com.melnemex.app.data.account

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.GZIPOutputStream
import org.json.JSONObject

object ZunoTechnicalReportStore {
    private const val DIRECTORY = "technical-report-outbox"
    /**
     * Pending reports are counted as .meta files after expired ones are purged, so with three
     * pending the next enqueue throws.
     */
    private const val MAX_PENDING = 3
    /**
     * Both limits apply in enqueue. The raw UTF-8 snapshot must fit in 262,144 bytes before gzip,
     * and the compressed result must fit in 131,072 bytes.
     */
    private const val MAX_COMPRESSED_BYTES = 128 * 1024
    private const val MAX_UNCOMPRESSED_BYTES = 256 * 1024
    /**
     * Seven days, or 604,800,000 ms, measured from capturedAt. cleanup drops older reports
     * whatever their attempt count.
     */
    private const val RETENTION_MS = 7L * 24L * 60L * 60L * 1_000L

    fun enqueue(
        context: Context,
        session: ZunoStoredSession,
        snapshot: String,
        description: String?
    ): PendingTechnicalReport = synchronized(ZunoTechnicalOutboxCoordinator.reportFilesLock) {
        // Expired reports are purged before counting, so they do not block new ones.
        val dir = directory(context); cleanup(context)
        if ((dir.listFiles()?.count { it.name.endsWith(".meta") } ?: 0) >= MAX_PENDING)
            throw IllegalStateException("Hay demasiados reportes técnicos pendientes.")
        val raw = snapshot.toByteArray(Charsets.UTF_8)
        require(raw.size <= MAX_UNCOMPRESSED_BYTES) { "El diagnóstico supera el tamaño permitido." }
        val compressed = gzip(raw)
        require(compressed.size <= MAX_COMPRESSED_BYTES) { "El diagnóstico comprimido supera el tamaño permitido." }
        // description keeps only trimmed non-empty text and is otherwise null. The checksum covers
        // the compressed bytes, not the raw snapshot.
        PendingTechnicalReport(
            reportId = UUID.randomUUID().toString(),
            userId = session.userId,
            deviceId = session.deviceId,
            description = description?.trim()?.takeIf(String::isNotEmpty),
            appVersion = appVersion(context),
            appBuild = appBuild(context),
            capturedAt = System.currentTimeMillis(),
            attempts = 0,
            nextAttemptAt = 0L,
            payloadGzip = compressed,
            payloadSha256 = sha256(compressed)
        ).also { write(dir, it) }
    }

    /**
     * An entry whose .meta or .gz cannot be read or parsed is skipped instead of failing the whole
     * list.
     */
    fun list(context: Context): List<PendingTechnicalReport> = synchronized(ZunoTechnicalOutboxCoordinator.reportFilesLock) {
        directory(context).listFiles().orEmpty()
        .filter { it.name.endsWith(".meta") }
        .mapNotNull { read(directory(context), it.name.removeSuffix(".meta")) }
        .sortedBy { it.capturedAt }
    }

    fun markAttempt(
        context: Context,
        report: PendingTechnicalReport,
        attempts: Int,
        nextAttemptAt: Long
    ) = synchronized(ZunoTechnicalOutboxCoordinator.reportFilesLock) {
        // Rewrites both files under the same reportId, replacing the earlier copies. The payload
        // and checksum carry over unchanged.
        write(directory(context), report.copy(attempts = attempts, nextAttemptAt = nextAttemptAt))
    }

    fun remove(context: Context, reportId: String): Unit = synchronized(ZunoTechnicalOutboxCoordinator.reportFilesLock) {
        directory(context).let { File(it, "$reportId.meta").delete(); File(it, "$reportId.gz").delete() }
    }

    fun cleanup(context: Context) = synchronized(ZunoTechnicalOutboxCoordinator.reportFilesLock) {
        val threshold = System.currentTimeMillis() - RETENTION_MS
        list(context).filter { it.capturedAt < threshold }.forEach { remove(context, it.reportId) }
    }

    private fun directory(context: Context) = File(context.applicationContext.filesDir, DIRECTORY).also(File::mkdirs)

    // Both files are written to temporary names first and then renamed into place.
    private fun write(directory: File, report: PendingTechnicalReport) {
        FileOutputStream(File(directory, "${report.reportId}.gz.tmp")).use { it.write(report.payloadGzip) }
        val meta = JSONObject()
            .put("reportId", report.reportId)
            .put("userId", report.userId)
            .put("deviceId", report.deviceId)
            .putOpt("description", report.description)
            .put("appVersion", report.appVersion)
            .put("appBuild", report.appBuild)
            .put("capturedAt", report.capturedAt)
            .put("attempts", report.attempts)
            .put("nextAttemptAt", report.nextAttemptAt)
            .put("payloadSha256", report.payloadSha256)
        FileOutputStream(File(directory, "${report.reportId}.meta.tmp")).use { it.write(meta.toString().toByteArray()) }
        // The payload is renamed into place before the metadata. As a result, a .meta file, which
        // list keys on, only appears once its .gz exists.
        File(directory, "${report.reportId}.gz.tmp").renameTo(File(directory, "${report.reportId}.gz"))
        File(directory, "${report.reportId}.meta.tmp").renameTo(File(directory, "${report.reportId}.meta"))
    }

    private fun read(directory: File, reportId: String): PendingTechnicalReport? = runCatching {
        val meta = JSONObject(File(directory, "$reportId.meta").readText())
        PendingTechnicalReport(
            reportId = reportId,
            userId = meta.getString("userId"),
            deviceId = meta.getString("deviceId"),
            description = meta.optString("description").ifBlank { null },
            appVersion = meta.getString("appVersion"),
            appBuild = meta.getString("appBuild"),
            capturedAt = meta.getLong("capturedAt"),
            attempts = meta.optInt("attempts"),
            nextAttemptAt = meta.optLong("nextAttemptAt"),
            payloadGzip = FileInputStream(File(directory, "$reportId.gz")).use { it.readBytes() },
            payloadSha256 = meta.getString("payloadSha256")
        )
    }.getOrNull()

    private fun gzip(raw: ByteArray) = ByteArrayOutputStream().also { output ->
        GZIPOutputStream(output).use { it.write(raw) }
    }.toByteArray()

    /**
     * Each byte becomes two lowercase hex digits, giving a 64-character string.
     */
    private fun sha256(value: ByteArray) = MessageDigest.getInstance("SHA-256").digest(value)
        .joinToString("") { "%02x".format(it) }

    private fun appVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"

    @Suppress("DEPRECATION")
    private fun appBuild(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()
}
