/*
 * Pins the segment-boundary rules with fixed cases. SegmentPlanner.plan weighs a flag, an elapsed
 * value, a key-frame flag and a further flag against a target and returns a four-flag SamplePlan.
 * SegmentBoundary.decide returns a SegmentAction and also weighs a wall-clock time in
 * milliseconds.
 */
package com.garriria.clipper.capture

import org.junit.Assert.assertEquals
import org.junit.Test

class SegmentPlannerTest {
    /**
     * One shared target of 1,000,000; the elapsed values below are multiples of it, so each case
     * sits just under the target, at it, or well past it.
     */
    private val target = 1_000_000L

    @Test
    fun onlyAKeyFrameOpensASegment() {
        // With the first argument false, a key frame gives a plan with its second and third flags
        // set; without a key frame every flag stays false.
        assertEquals(SamplePlan(false, true, true, false), SegmentPlanner.plan(false, 0, true, false, target))
        assertEquals(SamplePlan(false, false, false, false), SegmentPlanner.plan(false, 0, false, false, target))
    }

    @Test
    fun keyFrameAtTheTargetRollsEvenPastTheForceLimit() {
        assertEquals(SamplePlan(true, true, true, false), SegmentPlanner.plan(true, target, true, false, target))
        // Four times the target with the last argument true still gives the same plan as at the
        // target itself, so a key frame is taken over the forced path.
        assertEquals(SamplePlan(true, true, true, false), SegmentPlanner.plan(true, 4 * target, true, true, target))
        // One below the target only the third flag is set, so nothing rolls early.
        assertEquals(SamplePlan(false, false, true, false), SegmentPlanner.plan(true, target - 1, true, false, target))
    }

    @Test
    fun withoutAKeyFrameItNudgesOnceThenForcesTheClose() {
        // At one and a half targets without a key frame the fourth flag is raised; when the fourth
        // argument already says so (next line), it is not raised again.
        assertEquals(SamplePlan(false, false, true, true), SegmentPlanner.plan(true, target * 3 / 2, false, false, target))
        assertEquals(SamplePlan(false, false, true, false), SegmentPlanner.plan(true, target * 3 / 2, false, true, target))
        // At three targets, still without a key frame, the first and fourth flags are set and the
        // third is cleared.
        assertEquals(SamplePlan(true, false, false, true), SegmentPlanner.plan(true, 3 * target, false, true, target))
    }

    @Test
    fun theWallClockBacksUpAStalledTimestamp() {
        // The timestamp stays at 0, yet 1,000 ms of wall time is enough for a key frame to roll
        // against the 1,000,000 target.
        assertEquals(SegmentAction.ROLL, SegmentBoundary.decide(0, true, false, target, wallElapsedMs = 1_000))
        // 5,000 ms forces the close and 4,999 ms does not, so the boundary sits exactly at 5,000
        // ms for this target.
        assertEquals(SegmentAction.FORCE_CLOSE, SegmentBoundary.decide(0, false, true, target, wallElapsedMs = 5_000))
        assertEquals(SegmentAction.CONTINUE, SegmentBoundary.decide(0, false, true, target, wallElapsedMs = 4_999))
    }
}
