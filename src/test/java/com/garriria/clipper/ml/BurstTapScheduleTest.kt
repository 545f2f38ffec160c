/*
 * Checks when bursts of taps fire: a qualified time starts twelve taps 150 ms apart from a snapped
 * anchor, and frames that arrive late catch up with a single tap.
 */
package com.garriria.clipper.ml

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BurstTapScheduleTest {
    @Test
    fun tapsTwelveFramesOnTheGridFromTheSnappedAnchor() {
        val schedule = BurstTapSchedule()
        schedule.onQualified(1_000)
        schedule.onQualified(1_010) // same 150 ms slot: no second burst
        // Frames every 50 ms; the anchor snaps to slot 7 (1050 ms).
        val taps = (0..60).map { 1_000L + it * 50 }.filter { schedule.shouldTap(it) }
        assertEquals((0 until 12).map { 1_050L + it * 150 }, taps)
    }

    @Test
    fun frameGapCollapsesDueSlotsIntoOneTap() {
        val schedule = BurstTapSchedule()
        schedule.onQualified(0)
        assertFalse(schedule.shouldTap(-10))
        // At 5000 ms every slot from the anchor at 0 is overdue, yet they give one tap.
        assertTrue(schedule.shouldTap(5_000))
        assertFalse(schedule.shouldTap(5_150))
    }
}
