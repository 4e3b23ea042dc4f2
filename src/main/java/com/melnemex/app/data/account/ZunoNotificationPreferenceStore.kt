/*
 * Keeps a per-user rewards-and-news opt-in in shared preferences under three user-suffixed keys:
 * the value, whether it was chosen locally, and whether it still awaits upload.
 * setRewardsAndNewsEnabled marks a local choice pending. markReceiveNewsSynced clears the pending
 * flag. applyRemoteReceiveNews accepts a server value only while nothing is pending.
 */
package com.melnemex.app.data.account

import android.content.Context

/**
 * Stores local-first notification preference state.
 *
 * `pendingSync` stays true while a local signed-in choice has not yet been
 * written to the backend.
 */
object ZunoNotificationPreferenceStore {

    private const val PREFS = "zuno_notification_preferences"
    /**
     * Each key is a prefix plus the user id, so several users on one device keep separate values.
     */
    private const val KEY_PREFIX = "rewards_and_news_enabled:"
    private const val EXPLICIT_PREFIX = "rewards_and_news_explicit:"
    private const val PENDING_PREFIX = "rewards_and_news_pending:"

    data class Snapshot(
        val enabled: Boolean,
        val explicitLocalChoice: Boolean,
        val pendingSync: Boolean,
    )

    fun snapshot(context: Context, userId: String?): Snapshot {
        /**
         * A blank or null user gets the default: enabled, not explicit and not pending.
         */
        if (userId.isNullOrBlank()) return Snapshot(enabled = true, explicitLocalChoice = false, pendingSync = false)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val enabledKey = KEY_PREFIX + userId
        /**
         * A user with no stored value gets the same default as a missing user.
         */
        if (!prefs.contains(enabledKey)) {
            return Snapshot(enabled = true, explicitLocalChoice = false, pendingSync = false)
        }

        // Values stored without the explicit/pending flags count as explicit and still pending.
        val explicit = prefs.contains(EXPLICIT_PREFIX + userId) || prefs.contains(PENDING_PREFIX + userId)
        return Snapshot(
            enabled = prefs.getBoolean(enabledKey, true),
            explicitLocalChoice = prefs.getBoolean(EXPLICIT_PREFIX + userId, true),
            pendingSync = if (explicit) prefs.getBoolean(PENDING_PREFIX + userId, false) else true,
        )
    }

    fun isRewardsAndNewsEnabled(context: Context, userId: String?): Boolean {
        return snapshot(context, userId).enabled
    }

    fun setRewardsAndNewsEnabled(context: Context, userId: String, enabled: Boolean) {
        val safeUserId = userId.takeIf { it.isNotBlank() } ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PREFIX + safeUserId, enabled)
            .putBoolean(EXPLICIT_PREFIX + safeUserId, true)
            .putBoolean(PENDING_PREFIX + safeUserId, true)
            .apply()
    }

    fun applyRemoteReceiveNews(context: Context, userId: String, enabled: Boolean) {
        val safeUserId = userId.takeIf { it.isNotBlank() } ?: return
        val current = snapshot(context, safeUserId)
        // A pending local choice wins, so a change the user has not yet uploaded is not
        // overwritten by the server value.
        if (current.pendingSync) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PREFIX + safeUserId, enabled)
            .putBoolean(EXPLICIT_PREFIX + safeUserId, false)
            .putBoolean(PENDING_PREFIX + safeUserId, false)
            .apply()
    }

    /**
     * Stores the value as explicit with pending cleared, so later applyRemoteReceiveNews calls are
     * accepted again.
     */
    fun markReceiveNewsSynced(context: Context, userId: String, enabled: Boolean) {
        val safeUserId = userId.takeIf { it.isNotBlank() } ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PREFIX + safeUserId, enabled)
            .putBoolean(EXPLICIT_PREFIX + safeUserId, true)
            .putBoolean(PENDING_PREFIX + safeUserId, false)
            .apply()
    }

    /**
     * Ignores channel and the stored preference; only the three listed type strings return true.
     */
    fun shouldShow(type: String, channel: String): Boolean {
        return type == "ZUMI_REWARD" || type == "BIRTHDAY_REWARD" || type == "GENERAL"
    }
}
