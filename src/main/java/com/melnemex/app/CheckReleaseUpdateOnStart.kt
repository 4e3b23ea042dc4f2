/*
 * Runs the release check at startup and publishes its result into the given Compose state.
 */
package com.melnemex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melnemex.app.data.ZunoUpdater
import com.melnemex.app.data.remote.ZunoReleaseCheck

internal suspend fun checkReleaseUpdateOnStart(context: Context, update: MutableState<ZunoReleaseCheck?>) {
    update.value = ZunoUpdater.check(context)
}
