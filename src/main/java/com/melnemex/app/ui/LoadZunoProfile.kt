/*
 * Loads the stored session's profile through the repository and copies it into Compose state, but
 * only while that request is still current. Before writing either a result or an error, it checks
 * again that profileRequestGeneration still equals the requestGeneration passed in and that the
 * same session is still stored. A slow answer that arrives after a newer request or a session
 * change is therefore dropped. Cancellation is passed on and is never shown as an error.
 */
package com.melnemex.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.remote.ZunoRemoteProfile
import com.melnemex.app.data.repository.ZunoAuthRepository

import java.util.concurrent.CancellationException

internal suspend fun loadZunoProfile(
    context: Context,
    repository: ZunoAuthRepository,
    requestGeneration: Long,
    profileRequestGeneration: MutableState<Long>,
    remoteProfile: MutableState<ZunoRemoteProfile?>,
    profileLoadError: MutableState<String?>,
    onboardingName: MutableState<String>,
    onboardingBirthDate: MutableState<String>,
    onboardingGender: MutableState<String>
) {
    // With no stored session it returns without touching any state, so an earlier profile or error
    // stays visible.
    val session = ZunoSessionStore.loadSession(context)
        ?: return
    // The identity is captured before the network call so a session replaced during it is caught:
    // the same userId with a new sessionId no longer matches.
    val sessionIdentity = "${session.userId}|${session.sessionId}|${session.deviceId}"
    runCatching {
        val profile = repository.getProfile(session)
        // Results of outdated requests or of another user are ignored
        if (isCurrentProfileRequest(context, profileRequestGeneration, sessionIdentity, requestGeneration) && profile.userId == session.userId) {
            remoteProfile.value = profile
            profileLoadError.value = null
            onboardingName.value = profile.preferredName ?: ""
            onboardingBirthDate.value = profile.birthDate ?: ""
            // A missing gender falls back to "PREFER_NOT_TO_SAY", while a missing name or birth
            // date becomes an empty string.
            onboardingGender.value = profile.genderIdentity ?: "PREFER_NOT_TO_SAY"
        }
    }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        // Only the generation and session are checked here, since a failure has no profile whose
        // userId could be compared.
        if (isCurrentProfileRequest(context, profileRequestGeneration, sessionIdentity, requestGeneration)) {
            profileLoadError.value = throwable.message ?: "No pudimos cargar tu perfil."
        }
    }
}

/**
 * A profile answer still counts only while no newer request started and the same session
 * ("userId|sessionId|deviceId") is stored.
 */
internal fun isCurrentProfileRequest(
    context: Context,
    profileRequestGeneration: MutableState<Long>,
    sessionIdentity: String,
    requestGeneration: Long,
): Boolean {
    // The session is read again on each call, so a logout after the request started makes this
    // false.
    val session = ZunoSessionStore.loadSession(context) ?: return false
    return profileRequestGeneration.value == requestGeneration &&
        "${session.userId}|${session.sessionId}|${session.deviceId}" == sessionIdentity
}
