/*
 * Keeps the last 20 search queries as one JSON array string in private shared preferences, with
 * the newest first. addSearch reads the stored list through getHistory, places the trimmed query
 * at the front, drops older entries equal to it ignoring case, and then saves and returns the list
 * capped at 20. None of these methods are synchronized, so two concurrent addSearch calls can each
 * read the same list and the last save wins.
 */
package com.melnemex.app.data

import android.content.Context

import org.json.JSONArray

object MelneMexSearchHistory {
    private const val PREFERENCES_NAME = "project_player_search_history"
    private const val KEY_HISTORY = "search_history"
    private const val MAX_ITEMS = 20

    fun getHistory(context: Context): List<String> {
        val preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )
        val raw = preferences.getString(KEY_HISTORY, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            val output = mutableListOf<String>()
            for (index in 0 until array.length()) {
                val value = array.optString(index).trim()
                if (value.isNotEmpty()) output.add(value)
            }
            // distinct is case-sensitive, so stored "Rock" and "rock" both survive a read,
            // although addSearch collapses them.
            output.distinct().take(MAX_ITEMS)
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun addSearch(context: Context, query: String): List<String> {
        val normalizedQuery = query.trim()
        if (normalizedQuery.isEmpty()) return getHistory(context)
        val updated = mutableListOf(normalizedQuery)
        // For example, history ["rock", "Jazz"] with addSearch(" ROCK ") becomes ["ROCK", "Jazz"].
        getHistory(context).forEach { item ->
            if (!item.equals(normalizedQuery, ignoreCase = true)) {
                updated.add(item)
            }
        }
        val limited = updated.take(MAX_ITEMS)
        saveHistory(context, limited)
        return limited
    }

    fun clearHistory(context: Context) {
        context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        ).edit().remove(KEY_HISTORY).apply()
    }

    private fun saveHistory(context: Context, history: List<String>) {
        val array = JSONArray()
        history.take(MAX_ITEMS).forEach { query -> array.put(query) }
        context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        ).edit().putString(KEY_HISTORY, array.toString()).apply()
    }
}
