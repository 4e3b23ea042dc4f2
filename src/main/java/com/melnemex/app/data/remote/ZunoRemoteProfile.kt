/*
 * Holds a remote user profile with optional referral data, which defaults to null when omitted.
 */
package com.melnemex.app.data.remote

data class ZunoRemoteProfile(
    val userId: String,
    val preferredName: String?,
    val birthDate: String?,
    val genderIdentity: String?,
    val onboardingCompletedAt: String?,
    val referralCode: String? = null,
    val provisioningVersion: Int,
    val onboardingRequired: Boolean,
    val referralAttribution: ZunoReferralAttribution? = null,
    val referralEligibility: ZunoReferralEligibility? = null,
) {
    /**
     * Requires non-blank preferredName and birthDate only; other fields, including
     * onboardingRequired, are ignored.
     */
    val isComplete: Boolean
        get() = !preferredName.isNullOrBlank() && !birthDate.isNullOrBlank()
}
