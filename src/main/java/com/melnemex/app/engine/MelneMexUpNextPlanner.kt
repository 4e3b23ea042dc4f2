/*
 * Builds up-next queues that spread picks across songs and artists. classify reduces a title and
 * artist to normalized keys and a confidence. plan drops the current video, duplicate items and
 * items in the current item's family, ranks the rest, and then picks greedily under per-family and
 * per-artist caps. fromSearch and fromRecommendations adapt their inputs to plan.
 */
package com.melnemex.app.engine

import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoRecommendationItem
import java.text.Normalizer

object MelneMexUpNextPlanner {
    private val variantPattern =
        Regex(
            // Title decorations removed before building the family key.
            "\\b(official\\s+audio|official\\s+video|lyrics?|lyric video|remaster(?:ed)?(?:\\s+\\d{4})?|live|audio|video|visualizer|hd|4k)\\b",
            RegexOption.IGNORE_CASE,
        )

    fun classify(title: String, artist: String): UpNextClassification {
        val normalizedArtist = normalize(artist)
        // Bracketed extras such as "(feat. X)" are cut before normalize, which drops the brackets.
        val normalizedTitle = normalize(title.replace(Regex("\\([^)]*\\)|\\[[^]]*]"), " "))
        val fallbackArtist =
            if (normalizedArtist.isNotBlank()) {
                normalizedArtist
            } else {
                // Titles may embed the artist as "Artist - Title";
                // use that prefix as the artist key.
                normalize(substringBeforeAny(title, " - ", " – ", " — ", " | "))
                    .trim()
            }
        // For example, with title "Song Official Video" and artist "Band", the title normalizes to
        // "song official video", this step leaves "song", and familyKey becomes "band::song".
        val strippedTitle = normalizedTitle.replace(variantPattern, " ")
        val titleKey = strippedTitle.replace(Regex("\\s+"), " ").trim()
        // plan uses the confidence as its second sort key.
        val confidence =
            when {
                fallbackArtist.isNotBlank() && titleKey.isNotBlank() -> 0.85f
                titleKey.isNotBlank() -> 0.55f
                else -> 0.00f
            }
        return UpNextClassification(
            artistKey = fallbackArtist,
            workKey = titleKey,
            familyKey = if (fallbackArtist.isNotBlank() && titleKey.isNotBlank()) "$fallbackArtist::$titleKey" else "",
            confidence = confidence,
        )
    }

    fun plan(
        current: PlaybackHistoryItem,
        candidates: List<PlaybackHistoryItem>,
        limit: Int = 10,
    ): List<PlaybackHistoryItem> {
        val currentClass = classify(current.title, current.artist)
        val ranked =
            candidates.asSequence()
                .filter { it.videoId.isNotBlank() && it.videoId != current.videoId }
                .distinctBy { it.videoId }
                .map { it to classify(it.title, it.artist) }
                .filter { (_, score) -> score.familyKey.isBlank() || score.familyKey != currentClass.familyKey }
                .sortedWith(
                    compareByDescending<Pair<PlaybackHistoryItem, UpNextClassification>> {
                        it.second.artistKey.isNotBlank() && it.second.artistKey == currentClass.artistKey
                    }.thenByDescending { it.second.confidence }
                        .thenBy { it.first.videoId },
                )
                .toList()
        val selected = mutableListOf<PlaybackHistoryItem>()
        val seenFamilies = mutableSetOf<String>()
        val artistCounts = mutableMapOf<String, Int>()
        for ((item, score) in ranked) {
            if (selected.size >= limit) break
            // Later items of a family already picked are skipped; blank families are never
            // tracked.
            if (score.familyKey.isNotBlank() && !seenFamilies.add(score.familyKey)) continue
            val used = artistCounts[score.artistKey].orZero()
            // An artist with two picks is skipped while ranked.size exceeds selected.size + 2. For
            // example, with 10 ranked and 3 selected the item is skipped, but with 4 ranked and 3
            // selected the cap lifts.
            if (score.artistKey.isNotBlank() && used >= 2 && ranked.size > selected.size + 2) continue
            selected += item
            if (score.artistKey.isNotBlank()) artistCounts[score.artistKey] = used + 1
        }
        return selected
    }

    fun fromSearch(
        selected: PlaybackHistoryItem,
        results: List<PlaybackHistoryItem>,
    ): List<PlaybackHistoryItem> =
        listOf(selected) + plan(selected, results).take(9)

    fun fromRecommendations(
        current: PlaybackHistoryItem,
        recommendations: List<ZunoRecommendationItem>,
    ): List<PlaybackHistoryItem> =
        plan(
            current,
            recommendations.map {
                PlaybackHistoryItem(
                    videoId = it.videoId,
                    title = it.title,
                    artist = it.artist,
                    thumbnailUrl = it.thumbnailUrl,
                    videoUrl = it.videoUrl.ifBlank { "https://www.youtube.com/watch?v=${it.videoId}" },
                    0L,
                    0L,
                    0L,
                )
            },
        )

    /**
     * Accents are removed after NFD decomposition, and each run of other characters becomes one
     * space, so "Café—Noir" becomes "cafe noir".
     */
    private fun normalize(value: String): String =
        Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()

    private fun substringBeforeAny(
        text: String,
        vararg delimiters: String,
    ): String {
        // Earliest delimiter position wins; with none, there is no prefix and "" is returned.
        val index =
            delimiters
                .map(text::indexOf)
                .filter { it >= 0 }
                .minOrNull()
        return if (index == null) "" else text.substring(0, index)
    }

    private fun Int?.orZero(): Int = this ?: 0
}
