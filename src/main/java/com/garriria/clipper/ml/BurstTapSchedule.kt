package com.garriria.clipper.ml

import kotlin.math.roundToLong

/**
 * When to tap a frame during a qualified burst window.
 *
 * Each qualify anchor maps to a fixed [framesPerBurst]-frame cadence starting at `anchor` (default
 * 12 frames, +0,150,…,1350 ms). [onQualified] registers a window; [shouldTap] advances matching
 * windows and returns true when this frame is due a tap. Windows are removed when exhausted.
 */
internal class BurstTapSchedule(
    private val framesPerBurst: Int = FRAMES_PER_BURST,
    private val stepMs: Long = STEP_MS,
) {
    private class Burst(val startSlot: Long) {
        var nextIndex = 0
    }

    private val bursts = mutableListOf<Burst>()

    /** Arm a burst whose first tap is near [epochMs] (snapped to the cadence grid). */
    fun onQualified(epochMs: Long) {
        // Snap to the 150 ms grid. Example: 1000 ms gives 6.67, rounded to slot 7 (1050 ms). A
        // second anchor on the same slot is ignored.
        val slot = (epochMs.toDouble() / stepMs).roundToLong()
        if (bursts.none { it.startSlot == slot }) {
            bursts += Burst(slot)
        }
    }

    /** True when [frameEpochMs] lands on the next unclaimed slot of any active burst window. */
    fun shouldTap(frameEpochMs: Long): Boolean {
        if (bursts.isEmpty()) return false
        var any = false
        val iter = bursts.iterator()
        while (iter.hasNext()) {
            val b = iter.next()
            var advanced = false
            // Every slot at or before this frame is claimed at once. After a frame gap several
            // slots collapse into one tap, so a burst can yield fewer than framesPerBurst frames.
            while (b.nextIndex < framesPerBurst && (b.startSlot + b.nextIndex) * stepMs <= frameEpochMs) {
                b.nextIndex++
                advanced = true
            }
            if (advanced) any = true
            // An exhausted burst is removed, so an empty list short-circuits later calls.
            if (b.nextIndex >= framesPerBurst) iter.remove()
        }
        return any
    }

    companion object {
        const val FRAMES_PER_BURST = 12
        const val STEP_MS = 150L
    }
}
