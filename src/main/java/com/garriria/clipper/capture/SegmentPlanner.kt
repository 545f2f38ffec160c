package com.garriria.clipper.capture

/**
 * Pure decision logic for sample routing — no Android dependencies, so it is
 * unit-testable on the JVM. [SegmentMuxer] owns the actual muxers and feeds
 * the planner one sample at a time.
 */
object SegmentPlanner {

    /**
     * Plan what to do with one video sample. With no open segment, only a
     * keyframe opens one; otherwise [SegmentBoundary] decides, and its
     * action is mapped to a [SamplePlan].
     *
     * [wallElapsedMs] is the wall-clock time elapsed since the open segment
     * started, passed through to [SegmentBoundary].
     */
    fun plan(
        hasOpenSegment: Boolean,
        elapsedUs: Long,
        isKeyFrame: Boolean,
        syncAlreadyRequested: Boolean,
        targetSegmentUs: Long,
        wallElapsedMs: Long = 0L,
    ): SamplePlan {
        // With nothing open, the elapsed times and sync flag are irrelevant.
        if (!hasOpenSegment) {
            // Only open on a keyframe: opening on a bare P-frame would leave
            // the file without the codec config that arrives with I-frames,
            // and the segment could not play standalone.
            return if (isKeyFrame) {
                SamplePlan(
                    closeCurrent = false, openNew = true,
                    writeSample = true, requestSync = false,
                )
            } else {
                // A non-keyframe with no open segment is dropped; nothing is requested here.
                SamplePlan(
                    closeCurrent = false, openNew = false,
                    writeSample = false, requestSync = false,
                )
            }
        }

        val boundary = SegmentBoundary.decide(
            elapsedUs, isKeyFrame, syncAlreadyRequested, targetSegmentUs, wallElapsedMs
        )
        return when (boundary) {
            SegmentAction.CONTINUE ->
                SamplePlan(false, false, true, false)

            SegmentAction.ROLL ->
                // Keyframe at the target: the new segment gets full codec
                // config, so the old one can close immediately.
                SamplePlan(closeCurrent = true, openNew = true, writeSample = true, requestSync = false)

            SegmentAction.REQUEST_SYNC ->
                // Keep writing and ask the encoder for a keyframe.
                SamplePlan(false, false, true, requestSync = true)

            // The dropped sample's segment is never reopened; the next keyframe opens a fresh one
            // through the no-segment branch above.
            SegmentAction.FORCE_CLOSE ->
                // Close now without writing this sample, do not reopen until
                // a keyframe arrives, and ask the encoder for one.
                SamplePlan(closeCurrent = true, openNew = false, writeSample = false, requestSync = true)
        }
    }
}
