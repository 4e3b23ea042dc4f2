/*
 * Saves a profile form and writes the outcome into shared Compose state. submitZunoProfile marks
 * the form busy and sends the trimmed name, birth date, gender and an optional referral code to
 * the repository. It passes the result to onSaved only while the request token is current, the
 * hosting activity is alive and the returned user id matches the expected session.
 * zunoComposeBoundaryAlive provides the liveness check by walking context wrappers up to the
 * activity.
 */
package com.melnemex.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.MutableState
import com.melnemex.app.data.account.ZunoStoredSession
import com.melnemex.app.data.remote.ZunoApiException
import com.melnemex.app.data.remote.referralCodeForProfileSave
import com.melnemex.app.data.remote.ZunoRemoteProfile
import com.melnemex.app.data.repository.ZunoAuthRepository
import java.util.concurrent.CancellationException

/**
 * Saves the onboarding profile for the expected session. When the referral was
 * already closed, the profile is fetched again and handed to [onSaved] if it still
 * belongs to the same user; coroutine cancellation is always rethrown.
 */
internal suspend fun submitZunoProfile(
    authRepository: ZunoAuthRepository,
    profile: ZunoRemoteProfile?,
    expected: ZunoStoredSession,
    onSaved: (ZunoRemoteProfile) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    name: MutableState<String>,
    birthDate: MutableState<String>,
    gender: MutableState<String>,
    referral: MutableState<String>,
    context: Context,
    isCurrentRequest: (Long) -> Boolean,
    requestToken: Long,
) {
    val sessionMessage = "La sesión cambió. Vuelve a abrir este formulario."
    // Every state write after the suspending call goes through this check, so a superseded request
    // or one whose activity is finishing leaves the form alone.
    fun stillCurrent(): Boolean {
        val requestIsCurrent = isCurrentRequest(requestToken)
        return requestIsCurrent && zunoComposeBoundaryAlive(context)
    }
    // A failure whose message text matches the session-changed text gets the same notice as a user
    // mismatch. The closed-referral code gets a hint to save without a code, and anything else
    // gets a generic retry message.
    fun publishFailure(exception: Throwable) {
        error.value = when {
            exception.message == "Profile request session changed." -> sessionMessage
            exception is ZunoApiException &&
                exception.errorCode == "REFERRAL_ALREADY_CLOSED" ->
                "La oportunidad de referido ya se cerró. Actualiza tu perfil sin código."
            else -> "No se pudo guardar. Revisa los datos e inténtalo nuevamente."
        }
    }
    busy.value = true
    error.value = null
    try {
        // With a null profile no referral code is derived, and null is sent.
        val updated = authRepository.completeCurrentOnboarding(
            preferredName = name.value.trim(),
            birthDate = birthDate.value,
            genderIdentity = gender.value,
            referralCode = profile?.let { referralCodeForProfileSave(it, referral.value) },
            expectedSession = expected,
        )
        if (!stillCurrent()) return
        // A profile for a different user is reported as a session change rather than saved.
        if (updated.userId != expected.userId) {
            error.value = sessionMessage
            return
        }
        onSaved(updated)
    } catch (exception: Throwable) {
        // Cancellation is rethrown before any liveness check, so the coroutine still stops even if
        // the request is stale.
        if (exception is CancellationException) throw exception
        if (!stillCurrent()) return
        if (exception is ZunoApiException &&
            exception.errorCode == "REFERRAL_ALREADY_CLOSED"
        ) {
            try {
                // If the refetch fails or returns another user, the user sees the original
                // closed-referral message, not the refetch error.
                val refreshed = authRepository.getProfile(expected)
                if (!stillCurrent() || refreshed.userId != expected.userId) {
                    publishFailure(exception)
                } else {
                    onSaved(refreshed)
                }
            } catch (refreshFailure: CancellationException) {
                throw refreshFailure
            } catch (refreshFailure: Exception) {
                publishFailure(exception)
            }
        } else {
            publishFailure(exception)
        }
    } finally {
        // Only a current request clears busy, so a stale one cannot reset the flag that a newer
        // request has set.
        if (stillCurrent()) busy.value = false
    }
}

/**
 * Whether the activity that hosts the composition is still alive, so a late result may touch its
 * state.
 */
internal fun zunoComposeBoundaryAlive(context: Context): Boolean {
    var current: Context? = context
    while (current is ContextWrapper) {
        if (current is Activity) return !current.isFinishing && !current.isDestroyed
        current = current.baseContext
    }
    // A context chain that never reaches an Activity has nothing to check and is treated as alive.
    return true
}
