/*
 * Starts the profile gate by passing the coordinator, the repository and every gate state holder
 * to resolveProfileGate unchanged.
 */
package com.melnemex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoRemoteProfile
import com.melnemex.app.data.repository.ZunoAuthRepository
import com.melnemex.app.ui.ZunoProfileCompletionCoordinator

internal suspend fun startProfileGate(
    context: Context,
    profileCoordinator: ZunoProfileCompletionCoordinator,
    authRepository: ZunoAuthRepository,
    resolvedProfile: MutableState<ZunoRemoteProfile?>,
    profileSessionKey: MutableState<String?>,
    profileGate: MutableState<ZunoProfileGateState>,
    profileRequestGeneration: MutableState<Long>,
    profileGateMessage: MutableState<String?>,
    dismissedProfileSessionKey: MutableState<String?>
) {
    // Arguments are positional and three of them are MutableState<String?>, so swapping the
    // session key, gate message or dismissed key would still compile; keep this order matched to
    // resolveProfileGate's parameters.
    resolveProfileGate(
        context,
        profileCoordinator,
        authRepository,
        resolvedProfile,
        profileSessionKey,
        profileGate,
        profileRequestGeneration,
        profileGateMessage,
        dismissedProfileSessionKey
    )
}
