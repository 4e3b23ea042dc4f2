/*
 * Names three referral eligibility states, with no values or behaviour attached.
 */
package com.melnemex.app.data.remote

enum class ZunoReferralEligibility {
    ELIGIBLE,
    BOUND,
    CLOSED,
}
