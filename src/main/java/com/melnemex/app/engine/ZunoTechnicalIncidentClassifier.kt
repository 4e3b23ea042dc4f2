/*
 * Turns playback event strings into incident flags. For each episode, keyed "mediaId:generation",
 * it tracks which command sequence numbers carried play intent, play confirmation or a local
 * pause. observe parses space-separated key=value details. At most 64 episodes are kept, and the
 * one inserted first is evicted when the limit is reached. resetForOwner clears all episodes only
 * when the owner key changes, so history from one owner never carries over to another.
 */
package com.melnemex.app.engine

class ZunoTechnicalIncidentClassifier {
    private data class Episode(
        var playIntentSequences: MutableSet<Long> = mutableSetOf(),
        var confirmedPlaySequences: MutableSet<Long> = mutableSetOf(),
        var ownPauseSequences: MutableSet<Long> = mutableSetOf(),
    )

    private var ownerKey: String? = null
    private val episodes = LinkedHashMap<String, Episode>()
    private val maxEpisodes: Int = 64

    fun resetForOwner(owner: String?) {
        // A null owner is a valid key, so going from null to null keeps the history.
        if (owner != ownerKey) {
            ownerKey = owner
            episodes.clear()
        }
    }

    fun observe(event: String, details: String): TechnicalIncidentClassification {
        // Details without a usable mediaId and numeric generation return all-false flags and
        // create no episode. In that case even LOAD_FAILURE_CONFIRMED is not reported as terminal.
        val key = identity(details) ?: return TechnicalIncidentClassification()
        val episode = episodes.getOrPut(key) {
            // Evict the oldest episode once the limit is reached.
            if (episodes.size >= maxEpisodes) {
                // Lookups do not reorder a LinkedHashMap, so keys.first() is the earliest-inserted
                // episode.
                episodes.remove(episodes.keys.first())
            }
            Episode()
        }
        val sequence = number(details, "commandSequence")
        // The episode has already been created at this point. Without a numeric commandSequence,
        // only a load failure is reported.
        if (sequence == null) {
            return if (event == "LOAD_FAILURE_CONFIRMED") {
                TechnicalIncidentClassification(terminalFailure = true)
            } else {
                TechnicalIncidentClassification()
            }
        }
        return when (event) {
            "USER_PAUSE_REQUESTED", "PAUSE_COMMAND_SENT" -> {
                episode.ownPauseSequences += sequence
                TechnicalIncidentClassification()
            }
            "USER_PLAY_REQUESTED", "PLAY_COMMAND_SENT" -> {
                episode.playIntentSequences += sequence
                TechnicalIncidentClassification()
            }
            "PLAY_CONFIRMED" -> {
                episode.confirmedPlaySequences += sequence
                TechnicalIncidentClassification()
            }
            "STOP_RECONCILIATION_PAUSED" -> {
                val recovery = sequence in episode.playIntentSequences ||
                    sequence in episode.confirmedPlaySequences
                // Example: sequence 7 was sent as a play, the details contain "intent=pause", and
                // 7 was never a pause of ours, so the flag is true. The check is a plain substring
                // match.
                val revertsOwnPause = details.contains("intent=pause") &&
                    recovery &&
                    sequence !in episode.ownPauseSequences
                TechnicalIncidentClassification(unexpectedPause = revertsOwnPause)
            }
            "CONTROL_COMMAND_TIMEOUT" -> {
                // Forgetting the timed-out sequence means a later reconciliation pause for it is
                // no longer flagged.
                episode.playIntentSequences.remove(sequence)
                episode.confirmedPlaySequences.remove(sequence)
                TechnicalIncidentClassification()
            }
            "LOAD_FAILURE_CONFIRMED" ->
                TechnicalIncidentClassification(terminalFailure = true)
            else -> TechnicalIncidentClassification()
        }
    }

    private fun identity(details: String): String? {
        // Blank and "unknown" are rejected. For example, "mediaId=m1 generation=3" gives the key
        // "m1:3".
        val mediaId = value(details, "mediaId")?.takeIf { it.isNotBlank() && it != "unknown" }
            ?: return null
        val generation = value(details, "generation")?.takeIf { it.toLongOrNull() != null && it != "unknown" }
            ?: return null
        return "$mediaId:$generation"
    }

    private fun number(details: String, key: String): Long? =
        value(details, key)?.toLongOrNull()

    private fun value(details: String, key: String): String? =
        details.split(' ')
            .firstOrNull { it.startsWith("$key=") }
            ?.substringAfter('=')
}
