/*
 * Holds at most one pending action in private shared preferences as a type name and a value; save
 * overwrites it, and consume reads it once and then wipes it.
 */
package com.melnemex.app.data

import android.content.Context

import com.melnemex.app.data.remote.ZunoAction
import com.melnemex.app.data.remote.ZunoActionType

object ZunoPendingActionStore {
    private const val PREFS = "zuno_pending_action"
    private const val TYPE = "type"
    private const val VALUE = "value"

    fun clear(context: Context) {
        // Uses commit rather than apply, so the prefs are written empty before clear returns.
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .commit()
    }

    fun save(context: Context, action: ZunoAction) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(TYPE, action.type.name)
            .putString(VALUE, action.value)
            .apply()
    }

    fun consume(context: Context): ZunoAction? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or unknown stored type name makes valueOf fail and falls back to NONE, so
        // consume returns null but still clears the entry.
        val type = runCatching {
            ZunoActionType.valueOf(prefs.getString(TYPE, ZunoActionType.NONE.name) ?: ZunoActionType.NONE.name)
        }.getOrDefault(ZunoActionType.NONE)
        val value = prefs.getString(VALUE, null)
        prefs.edit().clear().apply()
        return if (type == ZunoActionType.NONE) null else ZunoAction(type, value)
    }
}
