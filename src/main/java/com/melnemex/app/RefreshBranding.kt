/*
 * Asks the branding store to refresh using the given context.
 */
package com.melnemex.app

import android.content.Context
import com.melnemex.app.data.ZunoBrandingStore

internal suspend fun refreshBranding(context: Context) {
    ZunoBrandingStore.refresh(context)
}
