package com.garriria.clipper.capture

/**
 * When to rotate the current segment, decided **pre-write**.
 *
 * The roll happens on a key frame once either the **media-timestamp** span ([elapsedUs]) or the
 * wall-clock span ([wallElapsedMs]) reaches the target. The wall-clock input is a stall backstop:
 * a single late frame can carry a huge timestamp, while the wall clock still reflects real time.
 * Without a key frame, the segment is force-closed once it grows too long on either clock.
 */
object SegmentBoundary {
    /** Ask for a sync frame at SYNC_NUDGE_MULTIPLE/SYNC_NUDGE_DIVISOR × target so the roll comes promptly. */
    private const val SYNC_NUDGE_MULTIPLE = 3L
    private const val SYNC_NUDGE_DIVISOR = 2L

    /** Finalise once the wall-clock span reaches this multiple of the target. */
    const val WALL_FORCE_MULTIPLE = 5L

    /** Finalise once the media-time span reaches `FORCE_MULTIPLE` × target. */
    private const val FORCE_MULTIPLE = 3L

    /**
     * Decide what to do for the current frame.
     *
     * @param elapsedUs             media-time span (µs) of the current segment.
     * @param isKeyFrame            whether the current frame is a key frame.
     * @param syncAlreadyRequested  whether we have already asked the encoder for a sync frame.
     * @param targetSegmentUs       the target segment duration in microseconds.
     * @param wallElapsedMs         wall-clock span (ms) the current segment has been open. Defaults 0 so
     *   a caller without a wall clock falls back to the media-timestamp triggers alone.
     */
    fun decide(
        elapsedUs: Long,
        isKeyFrame: Boolean,
        syncAlreadyRequested: Boolean,
        targetSegmentUs: Long,
        wallElapsedMs: Long = 0L,
    ): SegmentAction {
        // Integer division truncates, so 2_000_999 µs gives 2000 ms. A target under 1000 µs gives
        // 0 ms, which makes every wall-clock check true.
        val targetMs = targetSegmentUs / 1000L
        return when {
            // ROLL is tested first, so a key frame past a force limit still rolls cleanly.
            isKeyFrame && (elapsedUs >= targetSegmentUs || wallElapsedMs >= targetMs) -> SegmentAction.ROLL
            // With a 2 s target, force-close comes at 6 s of media time or 10 s of wall time.
            elapsedUs >= FORCE_MULTIPLE * targetSegmentUs -> SegmentAction.FORCE_CLOSE
            wallElapsedMs >= WALL_FORCE_MULTIPLE * targetMs -> SegmentAction.FORCE_CLOSE
            // With a 2 s target, the nudge comes at 3 s on either clock, and only once per
            // segment.
            !syncAlreadyRequested &&
                (elapsedUs >= targetSegmentUs * SYNC_NUDGE_MULTIPLE / SYNC_NUDGE_DIVISOR ||
                    wallElapsedMs >= SYNC_NUDGE_MULTIPLE * targetMs / SYNC_NUDGE_DIVISOR) ->
                SegmentAction.REQUEST_SYNC
            else -> SegmentAction.CONTINUE
        }
    }
}
