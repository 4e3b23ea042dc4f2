/*
 * Answers GeckoView permission prompts for a session. Autoplay content permissions, audible or
 * inaudible, are granted and logged. Other content permissions get no answer from this delegate.
 * Every camera or microphone request is rejected after logging what was asked for.
 */
package com.melnemex.app.engine

import android.util.Log
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession

class GeckoPermissionDelegate internal constructor() : GeckoSession.PermissionDelegate {
    override fun onContentPermissionRequest(
        session: GeckoSession,
        perm: GeckoSession.PermissionDelegate.ContentPermission,
    ): GeckoResult<Int>? {
        if (perm.permission == GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE ||
            perm.permission == GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE
        ) {
            Log.d("MelneMexMedia", "AUTOPLAY_PERMISSION_ALLOWED uri=${perm.uri} permission=${perm.permission}")
            // Both autoplay kinds get the same allow value, so audible and inaudible media are
            // treated alike.
            return GeckoResult.fromValue(GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW)
        }
        return null
    }

    override fun onMediaPermissionRequest(
        session: GeckoSession,
        uri: String,
        video: Array<GeckoSession.PermissionDelegate.MediaSource>?,
        audio: Array<GeckoSession.PermissionDelegate.MediaSource>?,
        callback: GeckoSession.PermissionDelegate.MediaCallback,
    ) {
        // A null source array counts as zero, so the log lines can be built without further null
        // checks.
        val videoCount = video?.size ?: 0
        val audioCount = audio?.size ?: 0
        // Camera and microphone capture requests are always rejected.
        when {
            // Audio is checked first, so a request with both audio and video sources is logged
            // only as kind=audio. The reject call is the same in every branch, so branch order
            // changes only the log line.
            audio?.isNotEmpty() == true -> {
                Log.d("MelneMexMedia", "permission.media.denied kind=audio count=$audioCount")
                callback.reject()
            }
            video?.isNotEmpty() == true -> {
                Log.d("MelneMexMedia", "permission.media.denied kind=video count=$videoCount")
                callback.reject()
            }
            else -> {
                Log.d("MelneMexMedia", "permission.media.denied kind=unspecified count=0")
                callback.reject()
            }
        }
    }
}
