package com.melnemex.app.engine

import android.util.Log
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession

class GeckoPermissionDelegate internal constructor() : GeckoSession.PermissionDelegate {
    override fun onContentPermissionRequest(
        session: GeckoSession,
        perm: GeckoSession.PermissionDelegate.ContentPermission,
    ): GeckoResult<Int>? {
        // Both audible and inaudible autoplay are always allowed, so playback can start without a
        // user gesture.
        if (perm.permission == GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE ||
            perm.permission == GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE
        ) {
            Log.d("MelneMexMedia", "AUTOPLAY_PERMISSION_ALLOWED uri=${perm.uri} permission=${perm.permission}")
            return GeckoResult.fromValue(GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW)
        }
        // Other content permissions are left to GeckoView.
        return null
    }
}
