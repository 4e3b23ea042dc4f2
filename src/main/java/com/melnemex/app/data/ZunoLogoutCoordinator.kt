/*
 * Tears down the signed-in state on logout. It stops presence and playback, and empties the
 * in-memory playback and playlist state. It wipes the persisted histories and account caches,
 * marks the account as logged out, then tries a remote logout and finally drops the local session.
 * All local clearing finishes before any network wait.
 */
package com.melnemex.app.data

import android.content.Context
import android.content.Intent

import com.melnemex.app.data.account.ZunoDeviceLicenseCacheStore
import com.melnemex.app.data.account.ZunoEntitlementCacheStore
import com.melnemex.app.data.account.ZunoPendingPaymentStore
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.repository.ZunoAuthRepository
import com.melnemex.app.engine.GeckoEngine
import com.melnemex.app.engine.GeckoMediaBridge
import com.melnemex.app.engine.MelneMexMediaService
import com.melnemex.app.engine.MelneMexPlaybackContext
import com.melnemex.app.engine.MelneMexPlaybackQueue
import com.melnemex.app.engine.MelneMexUiBridge

import kotlinx.coroutines.withTimeoutOrNull

object ZunoLogoutCoordinator {
    suspend fun logout(
        context: Context,
        authRepository: ZunoAuthRepository
    ) {
        val appContext = context.applicationContext
        ZunoPresenceManager.stop()
        // Only the pause and the service stop are wrapped, so a failure in them does not halt the
        // clearing below. An exception from any later clear call leaves logout before the session
        // is removed.
        runCatching { GeckoEngine.pauseMedia() }
        runCatching {
            appContext.stopService(
                Intent(appContext, MelneMexMediaService::class.java)
            )
        }
        MelneMexPlaybackQueue.clear()
        MelneMexPlaybackContext.clear()
        GeckoMediaBridge.reset()
        MelneMexUiBridge.clearReadyVideoId()
        MelneMexUiBridge.setMediaPlaybackAuthorized(false)
        MelneMexPlaybackHistory.clearHistory(appContext)
        MelneMexSearchHistory.clearHistory(appContext)
        ZunoLibraryStore.clear(appContext)
        ZunoUserPlaylistStore.clear(appContext)
        ZunoPendingActionStore.clear(appContext)
        ZunoPendingPaymentStore.clear(appContext)
        ZunoEntitlementCacheStore.clear(appContext)
        ZunoDeviceLicenseCacheStore.clear(appContext)
        ZunoRecommendationState.clear()
        ZunoPlaylistState.clear()
        ZunoAccountResetState.markLoggedOut()

        // Remote logout is best effort; the local session is cleared either way.
        withTimeoutOrNull(5_000) {
            runCatching { authRepository.logout() }
        }
        // Runs whether the remote call succeeded, threw, or hit the 5000 ms limit.
        ZunoSessionStore.clearSession(appContext)
    }
}
