/*
 * Drives the engine's playback rules directly, with no Gecko runtime. Most of them key their state
 * to a MelneMexPlaybackGeneration; song is generation 3 of v1. The tests show that state bound to
 * one generation, such as a spent recovery or a finished auto-advance, doesn't carry over to
 * generation 4 of the same video. Each check feeds plain positions, durations and flags, then
 * reads back a decision or a boolean.
 */
package com.melnemex.app.engine

import com.melnemex.app.data.PlaybackHistoryItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineRulesTest {
    private val song = MelneMexPlaybackGeneration(3, "v1")

    @Test
    fun completionWatchdogConfirmsOnlyAHeldEndWithEvidence() {
        val watchdog = MelneMexCompletionWatchdog()
        // Fixes video v1, a 200 000 ms duration and generation 3. By default the position sits 50
        // ms before the end, and the last two arguments are evidence and real.
        fun at(now: Long, position: Long = 199_950, evidence: Boolean = false, real: Boolean = false) =
            watchdog.observe("v1", position, 200_000, true, false, now, 3, evidence, real)
        // 150 000 of 200 000 is far from the end, so there is nothing to judge.
        assertEquals(CompletionWatchdogDecision.NONE, at(0, position = 150_000))
        // The first time the end is seen, at 1 000, it only becomes a candidate.
        assertEquals(CompletionWatchdogDecision.CANDIDATE, at(1_000, real = true))
        // Held long enough, but the page never reported the end.
        assertEquals(CompletionWatchdogDecision.CANDIDATE, at(2_100))
        // The end was held from 1 000 to 2 200 and the page now reports it, so it becomes
        // CONFIRMED.
        assertEquals(CompletionWatchdogDecision.CONFIRMED, at(2_200, evidence = true))
        // A user seek suppresses endings until a position near its target is seen.
        assertTrue(watchdog.markSeek(song, 100_000))
        assertEquals(CompletionWatchdogDecision.NONE, at(3_000, evidence = true, real = true))
        // 150 000 is 50 s away from the 100 000 seek target, so the seek stays pending.
        assertFalse(watchdog.resolveUserAction(song, 150_000, 200_000))
        // 101 000 is within a second of the target, so the seek resolves.
        assertTrue(watchdog.resolveUserAction(song, 101_000, 200_000))
        // Endings count again, but only as CANDIDATE: the hold starts over after the seek.
        assertEquals(CompletionWatchdogDecision.CANDIDATE, at(3_100, evidence = true, real = true))
    }

    @Test
    fun naturalEndCountsOnlyForTheActiveIdentityEverywhere() {
        // The surrounding spaces in the first id are ignored. Each false case below changes
        // exactly one input: the generation, the fourth id, the fifth id, or a null generation.
        assertTrue(MelneMexNaturalEndIdentityPolicy.isCurrent(" v1 ", 3, song, "v1", "v1"))
        assertFalse(MelneMexNaturalEndIdentityPolicy.isCurrent("v1", 2, song, "v1", "v1"))
        assertFalse(MelneMexNaturalEndIdentityPolicy.isCurrent("v1", 3, song, "v2", "v1"))
        assertFalse(MelneMexNaturalEndIdentityPolicy.isCurrent("v1", 3, song, "v1", "v2"))
        assertFalse(MelneMexNaturalEndIdentityPolicy.isCurrent("v1", 3, null, "v1", "v1"))
    }

    @Test
    fun autoNextAdvancesOncePerMediaNearTheEndWithoutPendingSeek() {
        val guard = MelneMexAutoNextGuard()
        // Duration is 300 000 ms, and the default position is 3 s before the end.
        fun advance(position: Long = 297_000, playing: Boolean = true, hasNext: Boolean = true) =
            guard.shouldAdvance("v1", "v1", position, 300_000, playing, false, hasNext)
        guard.onNewMedia("v1", 3)
        // 10 s before the end is not near enough to advance.
        assertFalse(advance(position = 290_000))
        assertFalse(advance(hasNext = false))
        assertFalse(advance(playing = false))
        // A pending user seek blocks the advance even at the default near-end position.
        guard.markUserSeek(song, 297_000)
        assertFalse(advance())
        // 297 500 is close to the 297 000 target, so the seek resolves and the advance is allowed
        // again.
        assertTrue(guard.resolveSeek(song, 297_500, 300_000))
        assertTrue(advance())
        // Once it has advanced, the same media never advances a second time.
        assertFalse(advance())
        // A new generation of the same video re-arms the guard.
        guard.onNewMedia("v1", 4)
        assertTrue(advance())
    }

    @Test
    fun upNextSkipsTheCurrentSongItsVariantsAndCapsAnArtist() {
        // Expected result: v1 is the current song; v2 and v7 are bracketed variants of "Song" and
        // "Tune"; Band keeps only v3 and v4, so v5 drops. Numbered titles like "Tune 2" are not
        // treated as variants.
        fun item(id: String, title: String, artist: String) = PlaybackHistoryItem(id, title, artist, "", "", 0, 0, 0)
        val current = item("v1", "Song", "Band")
        val planned = MelneMexUpNextPlanner.plan(
            current,
            listOf(
                item("v1", "Song", "Band"),
                item("v2", "Song (Official Video)", "Band"),
                item("v3", "Other", "Band"),
                item("v4", "Third", "Band"),
                item("v5", "Fourth", "Band"),
                item("v6", "Tune", "Singer"),
                item("v7", "Tune (Lyrics)", "Singer"),
                item("v8", "Tune 2", "Someone"),
                item("v9", "Tune 3", "Someone Else"),
            ),
        )
        assertEquals(listOf("v3", "v4", "v6", "v8", "v9"), planned.map { it.videoId })
    }

    @Test
    fun recoveryBudgetAllowsOneReloadPerGeneration() {
        // A budget of 1 is counted separately for each generation.
        val budget = MelneMexRecoveryBudget(1)
        assertTrue(budget.tryConsume(song))
        assertFalse(budget.tryConsume(song))
        assertEquals(1, budget.usedFor(song))
        val next = MelneMexPlaybackGeneration(4, "v1")
        assertEquals(0, budget.usedFor(next))
        assertTrue(budget.tryConsume(next))
    }

    @Test
    fun transitionTimeoutReconcilesOnceOnlyForAReadyRequestedBinding() {
        // RECONCILE_ONCE is returned only when the first three flags are true and the fourth is
        // false; changing any one of them ends in TERMINAL_FAILURE.
        assertEquals(MelneMexTransitionTimeoutAction.RECONCILE_ONCE, MelneMexTransitionTimeoutPolicy.action(true, true, true, false))
        assertEquals(MelneMexTransitionTimeoutAction.TERMINAL_FAILURE, MelneMexTransitionTimeoutPolicy.action(true, true, true, true))
        assertEquals(MelneMexTransitionTimeoutAction.TERMINAL_FAILURE, MelneMexTransitionTimeoutPolicy.action(true, false, true, false))
        assertEquals(MelneMexTransitionTimeoutAction.TERMINAL_FAILURE, MelneMexTransitionTimeoutPolicy.action(false, true, true, false))
        assertEquals(MelneMexTransitionTimeoutAction.TERMINAL_FAILURE, MelneMexTransitionTimeoutPolicy.action(true, true, false, false))
    }

    @Test
    fun aPlayCommandTimesOutOnlyItsOwnRequestAcrossPlaybacks() {
        val commands = MelneMexPlaybackCommandState()
        // This request's sequence comes from before initialize, so its timeout is ignored (null).
        val old = commands.request(true).sequence
        commands.initialize(true)
        val fresh = commands.request(true).sequence
        assertNull(commands.timeout(old))
        // The timeout for the current request reports that playback is not actually playing.
        assertFalse(commands.timeout(fresh)!!.actualIsPlaying)
    }
}
