/*
 * Packages a referral code and context as a no-argument callback that passes them to share.
 */
package com.melnemex.app.ui

import android.content.Context

class ZunoReferralShareAction(
    private val code: String,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        share(code, context)
    }
}
