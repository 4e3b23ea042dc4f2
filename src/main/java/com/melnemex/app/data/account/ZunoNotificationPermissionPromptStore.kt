/*
 * Persists a one-time flag that the notification-permission explanation was shown. shouldExplain
 * returns true until markExplained runs, and both use the application context so they share one
 * preferences file.
 */
package com.melnemex.app.data.account

import android.content.Context

object ZunoNotificationPermissionPromptStore {

    private const val PREFERENCES = "zuno_notification_permission_prompt"
    private const val KEY_EXPLAINED = "explained"

    fun shouldExplain(context: Context): Boolean {
        return !context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(KEY_EXPLAINED, false)
    }

    /**
     * apply writes to disk asynchronously, but later reads in this process already see true.
     */
    fun markExplained(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_EXPLAINED, true)
            .apply()
    }
}
