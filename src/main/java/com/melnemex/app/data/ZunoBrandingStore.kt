/*
 * Keeps the remote branding (splash, player loading and onboarding images, splash duration and
 * splash action) in one private SharedPreferences file, with the images downloaded into the cache
 * directory. refresh fetches the config on the IO dispatcher, downloads each image through
 * download, and stages every value in a single editor. The editor is applied only when all
 * downloads succeed. The synchronous readers read those preferences later and fall back to
 * defaults when nothing has been stored. Any thrown error ends up as a failed Result from refresh.
 */
package com.melnemex.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.melnemex.app.data.remote.ZunoAction
import com.melnemex.app.data.remote.ZunoActionType
import com.melnemex.app.data.remote.ZunoActionValidator
import com.melnemex.app.data.remote.ZunoApiClient
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ZunoBrandingStore {
    /**
     * The SPLASH, PLAYER and ONBOARDING keys hold absolute file paths in the cache directory, not
     * the image data itself.
     */
    private const val PREFS = "zuno_branding"
    private const val REVISION = "revision"
    private const val SPLASH = "splash_file"
    private const val PLAYER = "player_file"
    private const val SPLASH_ENABLED = "splash_enabled"
    private const val PLAYER_ENABLED = "player_enabled"
    private const val SPLASH_DURATION = "splash_duration_ms"
    private const val SPLASH_ACTION_TYPE = "splash_action_type"
    private const val SPLASH_ACTION_VALUE = "splash_action_value"
    private const val ONBOARDING = "onboarding_file"
    private const val ONBOARDING_ENABLED = "onboarding_enabled"
    private const val SPLASH_ASSET_REVISION = "splash_asset_revision"
    private const val PLAYER_ASSET_REVISION = "player_asset_revision"

    /**
     * Exceptions from the API call, URL parsing or the copy are caught by runCatching. In that
     * case the editor is never applied, so the previously stored state stays as it was.
     */
    suspend fun refresh(context: Context): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val config = ZunoApiClient.getBranding()
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // This key combines the config revision with each asset revision, with a null part
            // becoming empty. For example, revision 7 with splash "a", player null and onboarding
            // "c" gives "7:a::c".
            val nextRevision = "${config.revision}:${config.splashAssetRevision.orEmpty()}:" +
                "${config.playerLoadingAssetRevision.orEmpty()}:${config.onboardingAssetRevision.orEmpty()}"
            // A matching stored key means nothing has changed, so all downloads are skipped.
            if (prefs.getString(REVISION, "") == nextRevision) return@runCatching

            // Edits only build up here; nothing is written until the apply call at the end.
            val editor = prefs.edit()
                .putBoolean(SPLASH_ENABLED, config.splashEnabled)
                .putBoolean(PLAYER_ENABLED, config.playerLoadingEnabled)
                .putBoolean(ONBOARDING_ENABLED, config.onboardingEnabled)
                .putString(SPLASH_ASSET_REVISION, config.splashAssetRevision)
                .putString(PLAYER_ASSET_REVISION, config.playerLoadingAssetRevision)
                .putLong(SPLASH_DURATION, config.splashDisplayDurationMs)
                .putString(SPLASH_ACTION_TYPE, config.splashAction.type.name)
                .putString(SPLASH_ACTION_VALUE, config.splashAction.value)

            // A blank or missing URL yields true and removes the stored path. A download that
            // returns null yields false, which keeps the revision from being saved.
            val splashDownloaded = config.splashUrl.takeIf { !it.isNullOrBlank() }?.let {
                download(it, File(context.cacheDir, "zuno_splash_remote"))?.also { file ->
                    editor.putString(SPLASH, file.absolutePath)
                } != null
            } ?: true.also { editor.remove(SPLASH) }

            val playerDownloaded = config.playerLoadingUrl.takeIf { !it.isNullOrBlank() }?.let {
                download(it, File(context.cacheDir, "zuno_player_loading_remote"))?.also { file ->
                    editor.putString(PLAYER, file.absolutePath)
                } != null
            } ?: true.also { editor.remove(PLAYER) }
            val onboardingDownloaded = config.onboardingUrl.takeIf { !it.isNullOrBlank() }?.let {
                download(it, File(context.cacheDir, "zuno_onboarding_remote"))?.also { file ->
                    editor.putString(ONBOARDING, file.absolutePath)
                } != null
            } ?: true.also { editor.remove(ONBOARDING) }

            // Changes are only persisted once every asset is in place.
            if (splashDownloaded && playerDownloaded && onboardingDownloaded) {
                editor.putString(REVISION, nextRevision).apply()
            }
        }
    }

    /**
     * An unset enabled flag counts as enabled. If the file at the stored path is gone or cannot be
     * decoded, decodeFile gives null.
     */
    fun playerLoadingBitmap(context: Context): Bitmap? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(PLAYER_ENABLED, true)) return null
        val path = prefs.getString(PLAYER, null) ?: return null
        return BitmapFactory.decodeFile(path)
    }

    fun splashBitmap(context: Context): Bitmap? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(SPLASH_ENABLED, true)) return null
        val path = prefs.getString(SPLASH, null) ?: return null
        return BitmapFactory.decodeFile(path)
    }

    fun onboardingBitmap(context: Context): Bitmap? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(ONBOARDING_ENABLED, true)) return null
        val path = prefs.getString(ONBOARDING, null) ?: return null
        return BitmapFactory.decodeFile(path)
    }

    /**
     * The default is 5000 ms, and stored values are clamped: 500 becomes 1000 and 60000 becomes
     * 30000.
     */
    fun splashDisplayDurationMs(context: Context): Long {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(SPLASH_DURATION, 5000L)
            .coerceIn(1000L, 30_000L)
    }

    fun splashAction(context: Context): ZunoAction {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored name that is not a ZunoActionType makes valueOf throw, which falls back to
        // NONE.
        val type = runCatching {
            ZunoActionType.valueOf(prefs.getString(SPLASH_ACTION_TYPE, ZunoActionType.NONE.name) ?: ZunoActionType.NONE.name)
        }.getOrDefault(ZunoActionType.NONE)
        return ZunoActionValidator.sanitize(ZunoAction(type, prefs.getString(SPLASH_ACTION_VALUE, null)))
    }

    /**
     * Returns the written file on success, or null when the URL is blank, the status is not 2xx,
     * the content type is not an image, or the rename fails. I/O errors are thrown to the caller.
     */
    private fun download(url: String?, destination: File): File? {
        if (url.isNullOrBlank()) return null
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 8000
            connection.readTimeout = 12000
            // Redirects are not followed, so a 3xx response falls outside 200..299 and returns
            // null.
            connection.instanceFollowRedirects = false
            // Returning from inside try still runs the finally block, so the connection is
            // disconnected on every path.
            if (connection.responseCode !in 200..299) return null
            val contentType = connection.contentType.orEmpty()
            if (!contentType.startsWith("image/")) return null
            // Each asset has one fixed file name. A new download is written beside it and replaces
            // the previous file only once it is whole, so a broken transfer keeps the old file.
            val partial = File(destination.path + ".part")
            connection.inputStream.use { input ->
                partial.outputStream().use { output -> input.copyTo(output) }
            }
            // If renameTo fails, null is returned and the .part file is left behind.
            destination.takeIf { partial.renameTo(it) }
        } finally {
            connection.disconnect()
        }
    }
}
