/*
 * Downloads and verifies a release, then installs it, keeping a busy flag set throughout and
 * turning failures into a user-facing message.
 */
package com.melnemex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melnemex.app.data.ZunoUpdater
import com.melnemex.app.data.remote.ZunoReleaseCheck
import java.util.concurrent.CancellationException

internal suspend fun downloadAndInstallUpdate(
    context: Context,
    update: ZunoReleaseCheck,
    updateBusy: MutableState<Boolean>,
    updateError: MutableState<String?>
) {
    updateBusy.value = true
    // Clears any earlier error so a retry shows no stale message.
    updateError.value = null
    try {
        val file = ZunoUpdater.downloadAndVerify(context, update)
        ZunoUpdater.install(context, file)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        updateError.value = "No se pudo preparar la actualización. Intenta nuevamente."
    } finally {
        updateBusy.value = false
    }
}
