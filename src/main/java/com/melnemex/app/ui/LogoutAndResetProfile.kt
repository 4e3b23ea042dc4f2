/*
 * Logs the user out through ZunoLogoutCoordinator and, only if that call returns normally, wipes
 * the profile screen's state: entitlement, devices, account, remote profile, onboarding and OTP
 * fields, plus the entitlement, device-license and pending-payment stores. The caller owns every
 * MutableState passed in. Auth state moves to LOGGING_OUT, then to IDLE on success or back to
 * AUTHENTICATED on failure.
 */
package com.melnemex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melnemex.app.data.ZunoLogoutCoordinator
import com.melnemex.app.data.account.ZunoDeviceLicenseCacheStore
import com.melnemex.app.data.account.ZunoEntitlementCacheStore
import com.melnemex.app.data.account.ZunoPendingPaymentStore
import com.melnemex.app.data.remote.ZunoAccountResponse
import com.melnemex.app.data.remote.ZunoDeviceInfo
import com.melnemex.app.data.remote.ZunoEntitlementResponse
import com.melnemex.app.data.remote.ZunoRemoteProfile
import com.melnemex.app.data.repository.ZunoAuthRepository

internal suspend fun logoutAndResetProfile(
    context: Context,
    authRepository: ZunoAuthRepository,
    entitlementRequestGeneration: MutableState<Long>,
    profileRequestGeneration: MutableState<Long>,
    authState: MutableState<ZunoProfileAuthState>,
    errorMessage: MutableState<String?>,
    onLoggedOut: () -> Unit,
    entitlement: MutableState<ZunoEntitlementResponse?>,
    devices: MutableState<List<ZunoDeviceInfo>?>,
    devicesOffline: MutableState<Boolean>,
    devicesError: MutableState<String?>,
    purchaseMessage: MutableState<String?>,
    account: MutableState<ZunoAccountResponse?>,
    remoteProfile: MutableState<ZunoRemoteProfile?>,
    onboardingName: MutableState<String>,
    onboardingBirthDate: MutableState<String>,
    onboardingGender: MutableState<String>,
    onboardingMessage: MutableState<String?>,
    challengeId: MutableState<String?>,
    code: MutableState<String>,
) {
    // Both generations are bumped before the logout call, so any request begun earlier now holds
    // an older value than the current one (for example 4 becomes 5).
    entitlementRequestGeneration.value += 1L
    profileRequestGeneration.value += 1L
    authState.value = ZunoProfileAuthState.LOGGING_OUT
    errorMessage.value = null
    runCatching {
        ZunoLogoutCoordinator.logout(context = context, authRepository = authRepository)
    }.onSuccess {
        // Reached only when logout did not throw. Nothing is cleared beforehand, so a failed
        // logout leaves the signed-in data intact.
        entitlement.value = null
        devices.value = null
        devicesOffline.value = false
        devicesError.value = null
        ZunoEntitlementCacheStore.clear(context)
        ZunoDeviceLicenseCacheStore.clear(context)
        ZunoPendingPaymentStore.clear(context)
        purchaseMessage.value = null
        account.value = null
        remoteProfile.value = null
        onboardingName.value = ""
        onboardingBirthDate.value = ""
        // Onboarding text fields go back to blank, but gender resets to PREFER_NOT_TO_SAY rather
        // than to an empty string.
        onboardingGender.value = "PREFER_NOT_TO_SAY"
        onboardingMessage.value = null
        challengeId.value = null
        code.value = ""
        // IDLE is set before onLoggedOut runs, so the callback sees a fully reset screen.
        authState.value = ZunoProfileAuthState.IDLE
        onLoggedOut()
    }.onFailure {
        // Any exception from logout lands here. The session is treated as still active so the user
        // can retry.
        errorMessage.value = "No pudimos cerrar la sesión. Intenta nuevamente."
        authState.value = ZunoProfileAuthState.AUTHENTICATED
    }
}
