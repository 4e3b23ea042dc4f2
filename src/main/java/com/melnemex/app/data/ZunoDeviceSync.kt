/*
 * Sends a presence heartbeat on the IO dispatcher. It reads the stored session, stops early when
 * that session cannot be used, and reports the app version and device model through ZunoApiClient.
 * A ZunoApiException is handled by status code, and only 401 leads to a second attempt. Every
 * outcome is logged through debug, which checks the debuggable flag at runtime.
 */
package com.melnemex.app.data

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.remote.ZunoApiException
import com.melnemex.app.data.repository.ZunoAuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends a device heartbeat for the stored session.
 *
 * On 401: refresh the session once, retry sync. On success: ZunoPushTokenSync.registerLatest().
 *
 * Debug builds emit `ZunoPresence` Logcat messages
 * (HEARTBEAT_OK / HEARTBEAT_SKIPPED / HEARTBEAT_HTTP_ERROR / HEARTBEAT_NETWORK_ERROR).
 * Release builds stay silent.
 */
object ZunoDeviceSync {

    private const val TAG = "ZunoPresence"

    /**
     * Failures of the heartbeat calls are caught and logged, not thrown, so callers cannot tell
     * whether the server was reached.
     */
    suspend fun heartbeat(context: Context) {
        withContext(Dispatchers.IO) {
            val stored = ZunoSessionStore.loadSession(context)
            if (stored == null) {
                debug(context, "HEARTBEAT_SKIPPED reason=auth_not_ready")
                return@withContext
            }
            // A blank deviceId, including a whitespace-only one, skips the heartbeat before any
            // network call.
            if (stored.deviceId.isBlank()) {
                debug(context, "HEARTBEAT_SKIPPED reason=no_device_id")
                return@withContext
            }

            runCatching {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // longVersionCode exists only from API 28. Older versions widen the int
                // versionCode to Long, so both branches yield the same type: for example, 42
                // becomes 42L and is sent as "42".
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toLong()
                }
                ZunoApiClient.syncDeviceHeartbeat(
                    accessToken = stored.accessToken,
                    appVersionName = packageInfo.versionName ?: "",
                    appVersionCode = versionCode.toString(),
                    deviceModel = Build.MODEL,
                )
                debug(context, "HEARTBEAT_OK")
                // An exception thrown by registerLatest falls into the same onFailure as a
                // heartbeat error.
                ZunoPushTokenSync.registerLatest(context)
            }.onFailure { error ->
                when (error) {
                    is ZunoApiException -> {
                        debug(context, "HEARTBEAT_HTTP_ERROR status=${error.statusCode}")
                        // Any other status, such as 403 or 500, is logged without a retry.
                        if (error.statusCode == 401) {
                            runCatching {
                                // The retry uses the token returned by refreshSession. If the
                                // refresh throws, no second heartbeat is sent and the inner
                                // onFailure logs it.
                                val refreshed = ZunoAuthRepository(context).refreshSession()
                                val packageInfo = context.packageManager.getPackageInfo(
                                    context.packageName,
                                    0,
                                )
                                val retryVersionCode =
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        packageInfo.longVersionCode
                                    } else {
                                        @Suppress("DEPRECATION")
                                        packageInfo.versionCode.toLong()
                                    }
                                ZunoApiClient.syncDeviceHeartbeat(
                                    accessToken = refreshed.accessToken,
                                    appVersionName = packageInfo.versionName ?: "",
                                    appVersionCode = retryVersionCode.toString(),
                                    deviceModel = Build.MODEL,
                                )
                                debug(context, "HEARTBEAT_OK")
                                ZunoPushTokenSync.registerLatest(context)
                            }.onFailure { retryError ->
                                if (retryError is ZunoApiException) {
                                    debug(context, "HEARTBEAT_HTTP_ERROR status=${retryError.statusCode}")
                                } else {
                                    // Any non-API throwable, including one from the refresh, is
                                    // reported as a network error.
                                    debug(context, "HEARTBEAT_NETWORK_ERROR")
                                }
                            }
                        }
                    }
                    else -> debug(context, "HEARTBEAT_NETWORK_ERROR")
                }
            }
        }
    }

    private fun debug(context: Context, message: String) {
        // When the FLAG_DEBUGGABLE bit of the installed app's flags is clear, the message is
        // dropped.
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            Log.d(TAG, message)
        }
    }
}
