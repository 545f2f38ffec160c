package com.garriria.clipper.ml

import java.util.Locale

/**
 * Decides, moment to moment, whether a fresh burst is scored inline or deferred to a backlog that
 * is drained later. A small state machine calibrated by observed completions and recorder health,
 * with an injectable clock.
 *
 * The budget is latency-based rather than a fixed frame cap: inline frames must stay
 * scoreable within ~[Config.targetQueueLatencyMs]. An EMA of scoring throughput ([rateFps]) sets the
 * budget; each measured completion is blended in.
 *
 * A burst is admitted inline when it carries no frames, when nothing is in flight, or when its
 * frames plus [inflightFrames] fit the budget; otherwise it is put on [backlog]. While the recorder
 * is sagging ([recorderHealthy] false) nothing drains from the backlog.
 */
class ScoringScheduler(
    val config: Config = Config(),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    data class Config(
        /** Target inline scoring queue latency (ms); budget = rate × this / 1000. */
        val targetQueueLatencyMs: Long = 30_000L,
        val minBudgetFrames: Int = 24,
        val maxBudgetFrames: Int = 96,
        /** Starting throughput estimate until measurements land. */
        val seedRateFps: Double = 1.2,
        /** EMA weight for completion-measured throughput. */
        val rateAlpha: Double = 0.3,
        val backlogMaxBursts: Int = 32,
        /** Deferred work older than this is dropped. */
        val backlogTtlMs: Long = 150_000L,
        /** Quiet gap after the last submission before a deferred burst drains inline. */
        val quietMs: Long = 20_000L,
        /** Recorder frame-delivery fraction of baseline below which it counts as sagging. */
        val healthyFpsFraction: Double = 0.9,
        /** Absolute delivered-fps floor below which the recorder counts as sagging. */
        val minHealthyFps: Double = 12.0,
        /** How long delivery must stay healthy before the recorder counts as healthy again. */
        val healthRecoveryMs: Long = 60_000L,
    )

    data class PendingBurst(
        val windowStartMs: Long,
        val windowEndMs: Long,
        val eventStartMs: Long,
        val eventEndMs: Long,
        val trackAnchorsMs: List<Long>,
        val tapDirPath: String,
        val cropMode: BibCropMode,
        val frames: Int,
        val submittedAtMs: Long,
    )

    /** Where [admit] put the burst: scored inline now, or deferred to the backlog. */
    enum class Admission { INLINE, DEFERRED, DEFERRED_SHED }

    var shedCount = 0L
        private set
    var deferredCount = 0L
        private set
    var expiredCount = 0L
        private set

    private val backlog = ArrayDeque<PendingBurst>()
    private var lastSubmitMs = 0L
    private var inflightFrames = 0          // frames admitted inline but not yet done
    private var rateFps = config.seedRateFps
    private var baselineFps = 0.0           // highest delivered fps this session
    private var healthySinceMs = 0L         // clock when delivery last entered healthy band
    private var everSampled = false
    private var burstsMeasured = 0L         // rate samples; the first is warmup-discarded

    fun pendingFrames(): Int = inflightFrames
    fun backlogSize(): Int = backlog.size
    fun backlogSnapshot(): Set<PendingBurst> = backlog.toSet()
    fun rateFps(): Double = rateFps

    /** Latency-sized frame budget per inline burst at the current throughput. */
    fun inlineBudgetFrames(): Int {
        // At the seed rate, 1.2 × 30000 / 1000 = 36 frames. Below 0.8 fps the budget is held at
        // the 24-frame floor, and above 3.2 fps at the 96-frame cap.
        val frames = (rateFps * config.targetQueueLatencyMs / 1000.0).toInt()
        return frames.coerceIn(config.minBudgetFrames, config.maxBudgetFrames)
    }

    fun admit(burst: PendingBurst): Admission {
        // The quiet gap is timed from the burst's own submission time, including inline bursts.
        lastSubmitMs = burst.submittedAtMs
        expire(burst.submittedAtMs)
        // A burst without frames carries no inline work, so it never contends for the budget.
        if (burst.frames <= 0 || inflightFrames == 0 || inflightFrames + burst.frames <= inlineBudgetFrames()) {
            inflightFrames += burst.frames
            return Admission.INLINE
        }
        // New bursts go to the front; when the backlog overflows, the oldest entry at the back is
        // dropped, not this one, and the result is still reported as shed.
        deferredCount++
        backlog.addFirst(burst)
        if (backlog.size > config.backlogMaxBursts) {
            backlog.removeLast()
            shedCount++
            return Admission.DEFERRED_SHED
        }
        return Admission.DEFERRED
    }

    /** An inline burst finished: [frames] resolved, [wallMs] the wall time it took. */
    fun noteScored(frames: Int, wallMs: Long) {
        // Clamped so a repeated or oversized report cannot drive the in-flight count negative.
        inflightFrames = (inflightFrames - frames).coerceAtLeast(0)
        if (frames <= 0 || wallMs <= 0) return
        // The session's first measured burst is discarded as warmup; only bursts after it feed the EMA.
        burstsMeasured++
        if (burstsMeasured == 1L) return
        val measured = frames * 1000.0 / wallMs
        // For example, 10 frames in 5000 ms measures 2.0 fps, and 0.3 × 2.0 + 0.7 × 1.2 = 1.44.
        rateFps = config.rateAlpha * measured + (1 - config.rateAlpha) * rateFps
    }

    /** An inline burst errored after consuming [frames]. */
    fun noteFailed(frames: Int) {
        inflightFrames = (inflightFrames - frames).coerceAtLeast(0)
    }

    fun noteRecorderHealth(deliveredFps: Double) {
        val now = clock()
        // The baseline only ratchets upward, so a sample that raises it always passes the fraction
        // test.
        if (deliveredFps > baselineFps) baselineFps = deliveredFps
        val healthy = deliveredFps >= baselineFps * config.healthyFpsFraction &&
            deliveredFps >= config.minHealthyFps
        // Zero marks "not in the healthy band"; any unhealthy sample restarts the recovery wait.
        if (!healthy) healthySinceMs = 0L
        else if (healthySinceMs == 0L) healthySinceMs = now
        everSampled = true
    }

    /**
     * Healthy only once delivery has stayed in the healthy band for [Config.healthRecoveryMs];
     * until a sample has ever arrived it counts as healthy.
     */
    fun recorderHealthy(nowMs: Long = clock()): Boolean {
        if (!everSampled) return true
        if (healthySinceMs == 0L) return false
        return nowMs - healthySinceMs >= config.healthRecoveryMs
    }

    /** Next deferred burst, if the quiet gap has passed and the recorder is healthy. */
    fun nextDrainable(nowMs: Long = clock()): PendingBurst? {
        expire(nowMs)
        if (backlog.isEmpty()) return null
        // Only one deferred burst runs at a time, and only once inline work has finished.
        if (inflightFrames > 0) return null
        if (nowMs - lastSubmitMs < config.quietMs) return null
        if (!recorderHealthy(nowMs)) return null
        // Drains newest first; older entries are left to expire.
        val burst = backlog.removeFirst()
        // The caller must report this burst through noteScored or noteFailed, or draining stalls.
        inflightFrames += burst.frames
        return burst
    }

    /** Everything left in the backlog — expired entries excluded. */
    fun drainAll(nowMs: Long = clock()): List<PendingBurst> {
        expire(nowMs)
        val all = backlog.toList()
        backlog.clear()
        return all
    }

    private fun expire(nowMs: Long) {
        // The backlog holds the newest burst at the front and the oldest at the back, so expiry
        // trims from the back and stops at the first entry still within the TTL.
        while (backlog.isNotEmpty() && nowMs - backlog.last().submittedAtMs > config.backlogTtlMs) {
            backlog.removeLast()
            expiredCount++
        }
    }

    fun diagSummary(): String =
        "rate ${"%.2f".format(Locale.US, rateFps)} f/s, budget ${inlineBudgetFrames()} frames, " +
            "inflight $inflightFrames, backlog ${backlogSize()} (deferred $deferredCount, " +
            "shed $shedCount, expired $expiredCount), recorder ${if (recorderHealthy()) "ok" else "sagging"}" +
            " (baseline ${"%.1f".format(Locale.US, baselineFps)} fps)"
}
