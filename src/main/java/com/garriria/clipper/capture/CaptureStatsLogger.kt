package com.garriria.clipper.capture

import android.content.Context
import android.os.BatteryManager
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Capture telemetry: one JSON object per minute, to logcat (tag [TAG]) and a session file
 * under filesDir/capture_stats/. Series: delivered fps, drop-rate EWMA, spans, thermal
 * status, mitigation rung, battery, free storage, wakelock.
 *
 * The instance is long-lived: start(newSession) writes a boundary line; stop() writes a
 * final line. Totals may reset between ticks; an interval with a negative delta is skipped,
 * so no negative rate is ever logged.
 */
class CaptureStatsLogger(context: Context) {
    data class Snapshot(
        val fedFrames: Long,
        val analyzedFrames: Long,
        val offeredFrames: Long,
        val droppedFrames: Long,
        val smoothedDropRate: Double,
        val spanCount: Int,
        val thermalStatus: Int,
        val frameDivisor: Int,
        val bitRate: Int,
        val mitigationRung: Int,
        val paused: Boolean,
        val wakelockHeld: Boolean,
        /**
         * Livestream metrics for the periodic log line; null leaves the live_* keys out of
         * the line.
         */
        val livestream: LivestreamSnapshot? = null,
    )

    /** Snapshot of the livestream's connection metrics. */
    data class LivestreamSnapshot(
        val state: String,
        val reconnects: Int,
        val sendBitrateBps: Long,
        val rttMs: Int,
        val pktRetrans: Long,
        val droppedVideoMs: Long,
        val bufferedBytes: Long,
        val localCopyActive: Boolean,
        /** Size of the local copy in bytes, or null. */
        val localCopyBytes: Long?,
    )

    private val appContext = context.applicationContext
    /**
     * One thread runs every file append and every tick, so the last* baselines are read and
     * written in order.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "CaptureStatsLogger")
    }
    private var tickFuture: ScheduledFuture<*>? = null
    @Volatile private var file: File? = null
    private var startedElapsedMs = 0L
    private var lastTickElapsedMs = 0L
    private var lastFed = 0L
    private var lastAnalyzed = 0L
    private var lastOffered = 0L
    private var lastDropped = 0L

    /**
     * Receives the latest interval's delivered fps. Invoked on the logger's executor thread;
     * listener failures are logged. Null = no listener.
     */
    @Volatile
    var onDeliveredFps: ((Double) -> Unit)? = null

    fun start(sessionId: String, width: Int, height: Int, encoderName: String, provider: () -> Snapshot) {
        // Ends any previous session first. Its stop line is queued on the single executor thread
        // ahead of this session's start line, so the two files never interleave.
        stop()
        val startedAt = SystemClock.elapsedRealtime()
        // The baselines are reset on the executor thread, behind any tick already running or
        // queued, so no tick of the previous session can overwrite them. Zero baselines make the
        // first interval's deltas equal to the snapshot totals themselves.
        executor.execute {
            startedElapsedMs = startedAt
            lastTickElapsedMs = startedAt
            lastFed = 0
            lastAnalyzed = 0
            lastOffered = 0
            lastDropped = 0
        }
        val dir = File(appContext.filesDir, "capture_stats").apply { mkdirs() }
        pruneOldSessions(dir)
        file = File(dir, "session-${System.currentTimeMillis()}.jsonl")
        writeLine(
            JSONObject()
                .put("event", "start")
                .put("at", System.currentTimeMillis())
                .put("session_id", sessionId)
                .put("size", "${width}x$height")
                .put("encoder", encoderName),
        )
        // The first periodic line is written one TICK_MS after start, not immediately.
        tickFuture = executor.scheduleAtFixedRate(
            { tick(provider) },
            TICK_MS,
            TICK_MS,
            TimeUnit.MILLISECONDS,
        )
    }

    fun stop(provider: (() -> Snapshot)? = null) {
        tickFuture?.cancel(false)
        tickFuture = null
        // Clearing file before queuing makes a second stop() a no-op, and any scheduled tick()
        // that is still pending returns without writing.
        val f = file ?: return
        file = null
        executor.execute {
            // Uses the same baselines as the periodic ticks, so this covers only the partial
            // interval since the last logged tick.
            if (provider != null) tickTo(f, provider) // final tick into the session file
            appendLine(
                f,
                JSONObject()
                    .put("event", "stop")
                    .put("at", System.currentTimeMillis()),
            )
        }
    }

    /**
     * Stops the current session without a final tick and shuts the executor down; writes
     * already queued still complete.
     */
    fun shutdown() {
        stop()
        // Called after stop() so its queued stop line still runs. Calling start() after this makes
        // scheduleAtFixedRate throw RejectedExecutionException.
        executor.shutdown()
    }

    private fun tick(provider: () -> Snapshot) {
        val f = file ?: return
        tickTo(f, provider)
    }

    private fun tickTo(f: File, provider: () -> Snapshot) {
        try {
            val snap = provider()
            val nowElapsed = SystemClock.elapsedRealtime()
            // Clamped to 1 ms so the rates below never divide by zero, for example when the final
            // tick from stop() lands in the same millisecond as a scheduled one.
            val intervalMs = (nowElapsed - lastTickElapsedMs).coerceAtLeast(1)
            val dFed = snap.fedFrames - lastFed
            val dAnalyzed = snap.analyzedFrames - lastAnalyzed
            val dOffered = snap.offeredFrames - lastOffered
            val dDropped = snap.droppedFrames - lastDropped
            // When any total went backwards, the totals were reset: this interval is not logged,
            // so no negative rate is ever written, and the baselines restart from the new totals.
            val reset = dFed < 0 || dAnalyzed < 0 || dOffered < 0 || dDropped < 0
            lastFed = snap.fedFrames
            lastAnalyzed = snap.analyzedFrames
            lastOffered = snap.offeredFrames
            lastDropped = snap.droppedFrames
            lastTickElapsedMs = nowElapsed
            if (reset) return
            // Example: 1800 frames fed over 60000 ms gives 30.0 fps.
            val fedFps = dFed * 1000.0 / intervalMs
            // The listener gets the same fed_fps value that goes into the log line.
            try {
                // Runs before the line is written. A listener exception does not stop the line
                // from being appended.
                onDeliveredFps?.invoke(fedFps)
            } catch (e: Exception) {
                Log.w(TAG, "delivered-fps listener failed", e)
            }
            // Encoded fps is offered minus dropped. For example, 1800 offered and 90 dropped over
            // 60 s gives 28.5 fps and a drop_rate of 0.05.
            val line = statsLine(
                atMs = System.currentTimeMillis(),
                uptimeMin = (nowElapsed - startedElapsedMs) / 60_000.0,
                fedFps = fedFps,
                analyzedFps = dAnalyzed * 1000.0 / intervalMs,
                encodedFps = (dOffered - dDropped) * 1000.0 / intervalMs,
                dropRate = if (dOffered > 0) dDropped.toDouble() / dOffered else 0.0,
                snap = snap,
                batteryPct = batteryPercent() ?: -1,
                // An unknown free space (-1) stays -1.
                storageFreeMb = storageFreeBytes().let { if (it < 0) -1L else it / (1024L * 1024L) },
            )
            appendLine(f, line)
        } catch (e: Exception) {
            // A failure in the provider or while building the JSON drops this tick. If it fails
            // before the baselines are updated, the next tick covers both intervals.
            Log.w(TAG, "stats tick failed", e)
        }
    }

    private fun writeLine(line: JSONObject) {
        val f = file ?: return
        executor.execute { appendLine(f, line) }
    }

    private fun appendLine(f: File, line: JSONObject) {
        val text = line.toString()
        // The line still reaches logcat when the file write fails.
        Log.i(TAG, text)
        try {
            f.appendText(text + "\n")
        } catch (e: Exception) {
            Log.w(TAG, "stats file write failed", e)
        }
    }

    private fun batteryPercent(): Int? {
        val bm = appContext.getSystemService(BatteryManager::class.java) ?: return null
        val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Readings outside 0..100 become null, which is logged as -1.
        return pct.takeIf { it in 0..100 }
    }

    private fun storageFreeBytes(): Long = try {
        StatFs(appContext.filesDir.absolutePath).availableBytes
    } catch (e: Exception) {
        -1L
    }

    /**
     * Keeps the newest MAX_SESSION_FILES - 1 files, leaving room for the new session file;
     * timestamped names sort chronologically.
     */
    private fun pruneOldSessions(dir: File) {
        // listFiles returns null when the directory cannot be listed; in that case nothing is
        // pruned.
        dir.listFiles { f -> f.name.endsWith(".jsonl") }
            ?.sortedByDescending { it.name }
            ?.drop(MAX_SESSION_FILES - 1)
            ?.forEach { it.delete() }
    }

    companion object {
        private const val TAG = "CaptureStats"
        private const val TICK_MS = 60_000L
        private const val MAX_SESSION_FILES = 20

        /**
         * One stats tick as the JSON line appended to logcat and the session file.
         * Pure: no Context, no clock.
         */
        fun statsLine(
            atMs: Long,
            uptimeMin: Double,
            fedFps: Double,
            analyzedFps: Double,
            encodedFps: Double,
            dropRate: Double,
            snap: Snapshot,
            batteryPct: Int,
            storageFreeMb: Long,
        ): JSONObject = JSONObject()
            .put("at", atMs)
            .put("uptime_min", uptimeMin)
            .put("fed_fps", fedFps)
            .put("analyzed_fps", analyzedFps)
            .put("encoded_fps", encodedFps)
            .put("drop_rate", dropRate)
            .put("drop_rate_ewma", snap.smoothedDropRate)
            .put("fed_total", snap.fedFrames)
            .put("spans", snap.spanCount)
            .put("thermal", snap.thermalStatus)
            .put("mitigation_rung", snap.mitigationRung)
            .put("frame_divisor", snap.frameDivisor)
            .put("bitrate_kbps", snap.bitRate / 1000)
            .put("paused", snap.paused)
            .put("wakelock", snap.wakelockHeld)
            .put("battery_pct", batteryPct)
            .put("storage_free_mb", storageFreeMb)
            .apply {
                // Livestream keys are left out when there is no livestream snapshot.
                snap.livestream?.let { ls ->
                    put("live_state", ls.state)
                    put("live_reconnects", ls.reconnects)
                    // Integer division truncates. For example, 2_500_999 bps is logged as 2500
                    // kbps.
                    put("live_send_kbps", ls.sendBitrateBps / 1000)
                    put("live_rtt_ms", ls.rttMs)
                    put("live_retrans", ls.pktRetrans)
                    put("live_dropped_video_ms", ls.droppedVideoMs)
                    put("live_buffered_kb", ls.bufferedBytes / 1024)
                    put("local_copy", ls.localCopyActive)
                    ls.localCopyBytes?.let { put("local_copy_mb", it / (1024L * 1024L)) }
                }
            }
    }
}
