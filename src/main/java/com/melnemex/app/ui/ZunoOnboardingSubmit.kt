/*
 * Submits onboarding for a Compose screen: it checks the referral code, loads the stored session,
 * sends the form values, then refetches the profile and calls onCompleted only if that profile
 * reports onboarding ready. Results and errors go back through the MutableState holders, and busy
 * is reset before each return.
 */
package com.melnemex.app.ui

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.remote.onboardingReadyAfterProfileRefresh

internal suspend fun submitOnboarding(
    context: Context,
    isDebugBuild: Boolean,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    referralError: MutableState<String?>,
    referralCode: MutableState<String>,
    name: MutableState<String>,
    birthDate: MutableState<String>,
    genderIdentity: MutableState<String>,
    onCompleted: () -> Unit,
) {
    // Clearing both errors first stops a retry from showing messages from the previous attempt.
    busy.value = true
    error.value = null
    referralError.value = null

    val referral = ZunoApiClient.normalizeOnboardingReferralCode(referralCode.value)
    // The referral is optional, so only a non-empty code that fails validation stops the submit
    // before any network call.
    if (referral.isNotEmpty() && !ZunoApiClient.isValidOnboardingReferralCode(referral)) {
        referralError.value = "El código debe tener formato ZUNO-XXXX y máximo 16 caracteres."
        busy.value = false
        return
    }

    // Without a stored session there is no access token, so the submit fails locally with a mapped
    // error.
    val session = ZunoSessionStore.loadSession(context)
    if (session == null) {
        error.value = onboardingSubmitErrorMessage(IllegalStateException("No authenticated session"), false)
        busy.value = false
        return
    }

    if (isDebugBuild) {
        Log.d("ONBOARDING_SUBMIT", "phase=request_started")
    }

    // runCatching turns any exception from the request into a Result, so it becomes a message
    // instead of escaping.
    val submitResult = runCatching {
        ZunoApiClient.completeOnboarding(
            session.accessToken,
            name.value,
            birthDate.value,
            referral.takeIf { it.isNotEmpty() },
            genderIdentity.value,
        )
    }
    submitResult.onFailure { submitError ->
        if (isDebugBuild) {
            Log.w("ONBOARDING_SUBMIT", "phase=patch_error code=${submitError.javaClass.simpleName}")
        }
        error.value = onboardingSubmitErrorMessage(submitError, false)
        busy.value = false
        // onFailure is inline, so this return leaves submitOnboarding itself and skips the profile
        // refetch.
        return
    }
    submitResult.onSuccess {
        if (isDebugBuild) {
            Log.d("ONBOARDING_SUBMIT", "phase=http_success status=200")
            Log.d("ONBOARDING_SUBMIT", "phase=response_parsed")
            Log.d("ONBOARDING_SUBMIT", "phase=profile_refetch_started")
        }
    }

    // Re-fetch the profile to confirm onboarding is no longer required.
    val profileResult = runCatching { ZunoApiClient.getProfile(session.accessToken) }
    profileResult.onSuccess { profile ->
        if (isDebugBuild) {
            Log.d(
                "ONBOARDING_SUBMIT",
                "phase=profile_refetch_success onboardingRequired=${profile.onboardingRequired}",
            )
        }
        // A successful submit is not enough: onCompleted runs only if the refreshed profile passes
        // this check, otherwise the form shows an error.
        if (onboardingReadyAfterProfileRefresh(profile)) {
            if (isDebugBuild) {
                Log.d("ONBOARDING_SUBMIT", "phase=ready")
            }
            onCompleted()
        } else {
            error.value = "No pudimos actualizar tu perfil. Intenta nuevamente."
        }
    }
    profileResult.onFailure { profileError ->
        if (isDebugBuild) {
            Log.w(
                "ONBOARDING_SUBMIT",
                "phase=profile_refetch_error code=${profileError.javaClass.simpleName}",
            )
        }
        error.value = onboardingSubmitErrorMessage(profileError, false)
    }
    // Reached after either refetch outcome, so busy is cleared whether or not onCompleted ran.
    busy.value = false
}
