package com.garriria.clipper.livestream

/**
 * Steps the capture bitrate down when the sender stays under pressure, and back
 * up toward the target when it stays calm.
 *
 * The sustain windows are not symmetric: a step down needs a short stretch of
 * pressure, a step up a long stretch of calm.
 */
class LivestreamBitrateGovernor(
    private val targetBps: Int,
    private val floorBps: Int = DEFAULT_FLOOR_BPS
) {
    private var currentBps = targetBps
    private var pressureMs = 0L
    private var healthyMs = 0L

    val bitrateBps: Int get() = currentBps

    /**
     * @return the new bitrate when it moved, null when it held.
     */
    fun onSample(bufferedBytes: Long, sendBufferFillPercent: Int, intervalMs: Long): Int? {
        // Bytes, not a percentage: the backlog allowed is a few seconds of
        // data at the current bitrate.
        val backlogBudgetBytes = currentBps / 8L * BACKLOG_SECONDS
        // Either signal alone counts as pressure. Example: at 4,000,000 bps the budget is 500,000
        // bytes/s × 2 s = 1,000,000 bytes.
        val unhealthy = bufferedBytes > backlogBudgetBytes ||
            sendBufferFillPercent > SEND_BUFFER_PRESSURE_PERCENT

        return if (unhealthy) {
            // One unhealthy sample wipes the calm stretch, so recovery needs 60 s without a single
            // break.
            healthyMs = 0
            pressureMs += intervalMs
            if (pressureMs >= PRESSURE_SUSTAIN_MS && currentBps > floorBps) {
                pressureMs = 0
                // Example: 4,000,000 → 3,000,000 → 2,250,000 → 1,687,500 → 1,265,625 → 1,200,000
                // (clamped). The floor check above stops further steps once there.
                val next = (currentBps * (1 - DECREASE_FRACTION)).toInt().coerceAtLeast(floorBps)
                if (next == currentBps) null else {
                    currentBps = next
                    currentBps
                }
            } else null
        } else {
            // One healthy sample wipes the pressure stretch, so a step down needs 6 s of unbroken
            // pressure.
            pressureMs = 0
            healthyMs += intervalMs
            if (healthyMs >= RECOVERY_SUSTAIN_MS && currentBps < targetBps) {
                healthyMs = 0
                // Example: 3,000,000 → 3,375,000, capped at targetBps. Steps up are half the size
                // of steps down and need ten times as long.
                val next = (currentBps * (1 + INCREASE_FRACTION)).toInt().coerceAtMost(targetBps)
                if (next == currentBps) null else {
                    currentBps = next
                    currentBps
                }
            } else null
        }
    }

    /**
     * Moves the governor straight to [bitrateBps] (never below the floor) and
     * clears the pressure and recovery history.
     *
     * Returns the new bitrate when the requested one differs from the current
     * one, null otherwise — the same contract [onSample] has.
     */
    fun retarget(bitrateBps: Int): Int? {
        if (bitrateBps == currentBps) return null
        // Only the floor is applied here; a value above targetBps is kept, and recovery steps
        // still stop at targetBps.
        currentBps = bitrateBps.coerceAtLeast(floorBps)
        pressureMs = 0
        healthyMs = 0
        return currentBps
    }

    companion object {
        // Send-buffer fill percentage above which the link counts as pressured.
        const val SEND_BUFFER_PRESSURE_PERCENT = 50

        // Backlog the sender may hold before the bitrate is declared too high,
        // in seconds at the current bitrate.
        const val BACKLOG_SECONDS = 2

        const val PRESSURE_SUSTAIN_MS = 6_000L
        const val RECOVERY_SUSTAIN_MS = 60_000L

        const val DECREASE_FRACTION = 0.25
        const val INCREASE_FRACTION = 0.125

        const val DEFAULT_FLOOR_BPS = 1_200_000
    }
}
