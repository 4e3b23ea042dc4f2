/*
 * After a 150 ms delay, asks the requester to bring the referral into view.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester

import kotlinx.coroutines.delay

internal suspend fun scrollReferralIntoView(referralBringIntoView: BringIntoViewRequester) {
    delay(150L)
    referralBringIntoView.bringIntoView()
}
