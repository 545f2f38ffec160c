/*
 * Checks the scoring scheduler's admission and backlog: bursts go inline while their frames fit
 * the budget, the rest wait in a bounded backlog that sheds its oldest, and draining skips bursts
 * older than the TTL.
 */
package com.garriria.clipper.ml

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ScoringSchedulerTest {
    /**
     * Builds a burst of [frames] frames whose times all follow from [at], so each test varies only
     * load and age.
     */
    private fun burst(frames: Int, at: Long) = ScoringScheduler.PendingBurst(
        at, at + 1_000, at, at + 1_000, listOf(at), "/taps", BibCropMode.DEFAULT, frames, at,
    )

    @Test
    fun admitsInlineWithinBudgetAndDefersBeyondIt() {
        val s = ScoringScheduler(clock = { 0L })
        // Seed budget is 36 frames.
        assertEquals(ScoringScheduler.Admission.INLINE, s.admit(burst(30, 0)))
        assertEquals(ScoringScheduler.Admission.INLINE, s.admit(burst(6, 1)))
        // 30 + 6 frames fill the 36-frame budget exactly, so one more frame is deferred, while a
        // zero-frame burst still goes inline.
        assertEquals(ScoringScheduler.Admission.DEFERRED, s.admit(burst(1, 2)))
        assertEquals(ScoringScheduler.Admission.INLINE, s.admit(burst(0, 3)))
        assertEquals(36, s.pendingFrames())
        assertEquals(1, s.backlogSize())
    }

    @Test
    fun shedsOldestWhenBacklogOverflows() {
        val s = ScoringScheduler(ScoringScheduler.Config(backlogMaxBursts = 1), clock = { 0L })
        s.admit(burst(36, 0))
        val older = burst(10, 1)
        val newer = burst(10, 2)
        assertEquals(ScoringScheduler.Admission.DEFERRED, s.admit(older))
        // With room for one burst, admitting the newer sheds the older: only the newer stays and
        // the shed count becomes 1.
        assertEquals(ScoringScheduler.Admission.DEFERRED_SHED, s.admit(newer))
        assertEquals(setOf(newer), s.backlogSnapshot())
        assertEquals(1L, s.shedCount)
    }

    @Test
    fun drainsAfterQuietGapButExpiresBurstsPastTtl() {
        val s = ScoringScheduler(clock = { 0L })
        s.admit(burst(36, 0))
        val stale = burst(10, 0)
        val fresh = burst(10, 100_000)
        s.admit(stale)
        s.admit(fresh)
        assertNull("in-flight inline work holds the backlog", s.nextDrainable(100_500))
        s.noteScored(36, 30_000)
        // 160 s: the first deferred burst is past the 150 s TTL, the second is 60 s old.
        assertEquals(fresh, s.nextDrainable(160_000))
        assertEquals(1L, s.expiredCount)
    }
}
