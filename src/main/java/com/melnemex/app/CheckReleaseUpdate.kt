/*
 * Runs the release check and stores its result in the given Compose state, where observers see the
 * change.
 */
package com.melnemex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melnemex.app.data.ZunoUpdater
import com.melnemex.app.data.remote.ZunoReleaseCheck

internal suspend fun checkReleaseUpdate(context: Context, update: MutableState<ZunoReleaseCheck?>) {
    update.value = ZunoUpdater.check(context)
}
