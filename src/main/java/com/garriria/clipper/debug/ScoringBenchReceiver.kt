/*
 * Runs a repeatable scoring bench from a broadcast: it scores the same frame directory over and
 * over until a time limit or a stop request, and appends one JSON line per event to a results
 * file. onReceive reads the extras and starts a background thread. That thread either calls a
 * bound IScoringService directly, one blocking call at a time, or submits work through
 * ScoringClient at a fixed rate and counts the callbacks. Two companion flags are shared by every
 * instance in the process: running lets only one bench run at a time and is cleared in each
 * runner's finally block, and stopRequested is polled by both loops and by the delay wait. Each
 * run goes through the same steps in order: an abort if there are no frames, an optional armed
 * wait, start, the loop, then done.
 */
package com.garriria.clipper.debug

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.BatteryManager
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import com.garriria.clipper.ml.BibCropMode
import com.garriria.clipper.ml.IScoringService
import com.garriria.clipper.ml.ScoringClient
import com.garriria.clipper.ml.ScoringService
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Repeatable stress bench for the scorer. Scores the SAME recorded tap
 * frames over and over via `IScoringService.scoreWindow` (or through
 * [ScoringClient] with `via_client`), so runs are comparable.
 *
 * Extras: `dir` (frames directory, default files/bench_frames), `seconds`,
 * `anchors`, `delay` (arm the bench and wait this many seconds first),
 * `crop`, `via_client`, `submit_ms`, and `stop` to end a running bench.
 *
 * Per-iteration JSONL lines are APPENDED, live, to
 * files/bench_results/bench-<millis>.jsonl with a `batt` (%) sample per
 * iteration, so partial results survive if the run is cut short.
 */
class ScoringBenchReceiver : BroadcastReceiver() {
    /**
     * Runs on the broadcast's calling thread, so it only parses extras and hands the long work to
     * a new thread. The defaults are 900 seconds, 2 anchors, no delay, no crop from a null wire
     * value, and a 2000 ms submit interval.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // --ez stop true: ask a running bench to stop.
        if (intent.getBooleanExtra("stop", false)) {
            // Only raises the flag; a loop sees it at its next check, which is within about one
            // sleep, await or submit interval. It returns before the running guard, so a stop
            // broadcast never starts a run.
            stopRequested.set(true)
            Log.i(TAG, "stop requested")
            return
        }
        // Single-run guard: duplicate broadcasts must not start two bench loops.
        if (!running.compareAndSet(false, true)) {
            Log.w(TAG, "bench already running; ignoring")
            return
        }
        // Cleared only after this call has claimed running, so a stop left over from an earlier
        // run cannot end the new run at once.
        stopRequested.set(false)

        // The worker thread outlives this onReceive call, so it keeps the application context and
        // not the receiver's context.
        val appContext = context.applicationContext
        val dir = intent.getStringExtra("dir")
            ?: File(appContext.filesDir, "bench_frames").absolutePath
        val seconds = intent.getIntExtra("seconds", 15 * 60)
        val anchors = intent.getIntExtra("anchors", 2)
        val delay = intent.getIntExtra("delay", 0)
        val cropMode = BibCropMode.fromWire(intent.getStringExtra("crop"))
        val viaClient = intent.getBooleanExtra("via_client", false)
        val submitMs = intent.getIntExtra("submit_ms", 2000)
        // Plain thread: the bench blocks for its whole duration.
        Thread({
            if (viaClient) {
                runScheduledBench(appContext, File(dir), seconds, anchors, delay,
                    cropMode, submitMs)
            } else {
                runBench(appContext, File(dir), seconds, anchors, delay, cropMode)
            }
        }, "ScoringBench").start()
    }

    /**
     * Adds an "at" wall-clock timestamp to the object (put mutates and returns it), logs the line
     * and appends it with a newline. A failed write is logged and swallowed, so a disk error loses
     * that line but does not end the bench.
     */
    private fun emit(results: File, json: JSONObject) {
        val line = json.put("at", System.currentTimeMillis()).toString()
        Log.i(TAG, line)
        try {
            results.appendText(line + "\n")
        } catch (e: Exception) {
            Log.w(TAG, "results write failed", e)
        }
    }

    /**
     * Bench through [ScoringClient] (its scheduler and queue) instead of
     * calling the bound service directly, to compare with the runs below.
     */
    private fun runScheduledBench(
        context: Context,
        dir: File,
        seconds: Int,
        anchorCount: Int,
        delaySeconds: Int,
        cropMode: BibCropMode,
        submitMs: Int,
    ) {
        // Named by the start time in millis, so each run writes a new file; mkdirs does no harm
        // when the folder already exists.
        val resultsDir = File(context.filesDir, "bench_results").apply { mkdirs() }
        val results = File(resultsDir, "bench-${System.currentTimeMillis()}.jsonl")
        val client = ScoringClient(context)
        try {
            // Counts only names ending in .jpg. listFiles gives null for a missing path or a
            // non-directory, which counts as 0 and aborts. The return still runs finally, which
            // shuts down the client and clears running.
            val frameCount = dir.listFiles()?.count { it.name.endsWith(".jpg") } ?: 0
            if (frameCount == 0) {
                emit(results, JSONObject().put("event", "abort")
                    .put("reason", "no frames in $dir"))
                return
            }
            if (delaySeconds > 0) {
                emit(results, JSONObject().put("event", "armed")
                    .put("delay_s", delaySeconds).put("batt", batteryPct(context))
                    .put("plugged", plugged(context)))
                // Multiplies as Long so a large delay in seconds cannot overflow Int. The loop
                // polls once a second, so a stop cuts the wait short.
                val until = SystemClock.elapsedRealtime() + delaySeconds * 1000L
                while (SystemClock.elapsedRealtime() < until && !stopRequested.get()) {
                    SystemClock.sleep(1000)
                }
            }
            // Started only after the armed wait, so the delay does not count toward the
            // scheduler's work.
            client.start()
            val t0 = SystemClock.elapsedRealtime()
            val deadline = t0 + seconds * 1000L
            // Anchor offsets step by 500 ms from 1000 ms; for example, anchorCount 3 gives 1000,
            // 1500 and 2000.
            val anchorsMs = LongArray(anchorCount) { 1000L + it * 500L }
            var iter = 0
            // Atomic because the scoreAsync callback updates them, and it may not run on this
            // loop's thread.
            val scored = AtomicInteger()
            val nulls = AtomicInteger()
            emit(results, JSONObject().put("event", "start").put("mode", "via_client")
                .put("dir", dir.absolutePath).put("seconds", seconds)
                .put("anchors", anchorCount).put("crop", cropMode.wire)
                .put("submit_ms", submitMs)
                .put("batt", batteryPct(context)).put("plugged", plugged(context)))
            // Submits without waiting for results, so iter counts submissions, not completed
            // scores.
            while (SystemClock.elapsedRealtime() < deadline && !stopRequested.get()) {
                iter++
                // Full bench window, submitted asynchronously at a fixed cadence.
                client.scoreAsync(
                    BENCH_WINDOW_START_MS, BENCH_WINDOW_END_MS, BENCH_WINDOW_START_MS, BENCH_WINDOW_END_MS,
                    anchorsMs.toList(), dir, cropMode,
                ) { result ->
                    if (result != null) scored.incrementAndGet() else nulls.incrementAndGet()
                }
                // Progress is logged every fifth submission; with submit_ms 2000 that is about
                // every 10 seconds.
                if (iter % 5 == 0) {
                    emit(results, JSONObject().put("event", "iter").put("iter", iter)
                        .put("scored", scored.get()).put("null", nulls.get())
                        .put("sched", client.schedulingDiag())
                        .put("since_s", (SystemClock.elapsedRealtime() - t0) / 1000)
                        .put("batt", batteryPct(context)).put("plugged", plugged(context)))
                }
                SystemClock.sleep(submitMs.toLong())
            }
            emit(results, JSONObject().put("event", "draining")
                .put("sched", client.schedulingDiag()))
            // Waits up to POST_SESSION_DRAIN_MS for queued work, so late callbacks still reach
            // scored or null before the final line.
            client.drain(POST_SESSION_DRAIN_MS)
            val wall = SystemClock.elapsedRealtime() - t0
            // If submitted is greater than scored plus null, some results were not delivered
            // before the drain ended.
            emit(results, JSONObject().put("event", "done").put("mode", "via_client")
                .put("submitted", iter).put("scored", scored.get()).put("null", nulls.get())
                .put("sched", client.schedulingDiag())
                .put("wall_s", wall / 1000.0)
                .put("batt", batteryPct(context)).put("plugged", plugged(context)))
        } finally {
            // Shutdown errors are ignored so that running is always cleared and a later broadcast
            // can start a new bench.
            try { client.shutdown() } catch (_: Exception) {}
            running.set(false)
        }
    }

    /**
     * Calls the bound service directly and synchronously, one call at a time, timing each call and
     * counting the frames it returns.
     */
    private fun runBench(
        context: Context,
        dir: File,
        seconds: Int,
        anchorCount: Int,
        delaySeconds: Int,
        cropMode: BibCropMode,
    ) {
        try {
            // Created inside try, so any failure from here on still clears running in finally.
            val resultsDir = File(context.filesDir, "bench_results").apply { mkdirs() }
            val results = File(resultsDir, "bench-${System.currentTimeMillis()}.jsonl")

            val frameCount = dir.listFiles()?.count { it.name.endsWith(".jpg") } ?: 0
            if (frameCount == 0) {
                Log.e(TAG, "no tap JPEGs in $dir; aborting")
                emit(results, JSONObject().put("event", "abort")
                    .put("reason", "no frames in $dir"))
                return
            }
            if (delaySeconds > 0) {
                emit(results, JSONObject().put("event", "armed")
                    .put("delay_s", delaySeconds).put("batt", batteryPct(context))
                    .put("plugged", plugged(context)))
                val until = SystemClock.elapsedRealtime() + delaySeconds * 1000L
                while (SystemClock.elapsedRealtime() < until && !stopRequested.get()) {
                    SystemClock.sleep(1000)
                }
            }

            // Bind the app's scoring service.
            val binderRef = AtomicReference<IScoringService?>(null)
            // The latch is held in a reference so a disconnect can swap in a fresh, closed latch;
            // the loop then blocks on that latch until onServiceConnected opens it again.
            val connLatch = AtomicReference(CountDownLatch(1))
            val conn = object : ServiceConnection {
                override fun onServiceConnected(n: ComponentName, b: IBinder) {
                    binderRef.set(IScoringService.Stub.asInterface(b))
                    connLatch.get().countDown()
                }
                override fun onServiceDisconnected(n: ComponentName) {
                    // Clears the binder before swapping the latch. A loop pass that sees the old,
                    // already open latch finds a null binder and retries.
                    binderRef.set(null); connLatch.set(CountDownLatch(1))
                }
            }
            // BIND_AUTO_CREATE creates the service if it is not running. A false result means no
            // connection will arrive, so the run aborts.
            val bound = context.bindService(
                Intent(context, ScoringService::class.java),
                conn, Context.BIND_AUTO_CREATE,
            )
            if (!bound) {
                Log.e(TAG, "bindService failed; aborting")
                emit(results, JSONObject().put("event", "abort")
                    .put("reason", "bindService failed"))
                return
            }

            // Timing starts before the connection is confirmed, so the first wait for the bind
            // counts toward the deadline and toward wall_s.
            val t0 = SystemClock.elapsedRealtime()
            val deadline = t0 + seconds * 1000L
            val anchorsMs = LongArray(anchorCount) { 1000L + it * 500L }
            var iter = 0
            var crashes = 0
            var totalFrames = 0L
            emit(results, JSONObject().put("event", "start").put("dir", dir.absolutePath)
                .put("files", frameCount).put("seconds", seconds)
                .put("anchors", anchorCount).put("crop", cropMode.wire)
                .put("batt", batteryPct(context)).put("plugged", plugged(context)))

            while (SystemClock.elapsedRealtime() < deadline && !stopRequested.get()) {
                // Re-await the bind after a disconnect; bounded wait so a
                // stop request or the deadline is still noticed.
                if (!connLatch.get().await(10L, TimeUnit.SECONDS)) {
                    // continue goes back to the loop test, so the deadline and stop flag are
                    // checked between the 10-second waits.
                    Log.w(TAG, "scoring service not connected; retrying")
                    continue
                }
                val svc = binderRef.get() ?: continue
                val ts = SystemClock.elapsedRealtime()
                try {
                    // A blocking cross-process call; the returned envelope is text and may be
                    // null, which counts as 0 frames.
                    val envelope = svc.scoreWindow(
                        BENCH_WINDOW_START_MS, BENCH_WINDOW_END_MS, BENCH_WINDOW_START_MS, BENCH_WINDOW_END_MS,
                        anchorsMs, dir.absolutePath, cropMode.wire,
                    )
                    // Incremented only after a call returns, so iters counts successful calls
                    // only.
                    iter++
                    val frames = envelope?.let { FRAME_TIME_KEY.findAll(it).count() } ?: 0
                    // Frames are counted as occurrences of the literal "t": in the envelope text;
                    // for example, an envelope with three such keys adds 3.
                    totalFrames += frames
                    // wall_ms times only this scoreWindow call, while since_s is measured from t0.
                    emit(results, JSONObject().put("event", "iter").put("iter", iter)
                        .put("wall_ms", SystemClock.elapsedRealtime() - ts)
                        .put("frames", frames).put("total_frames", totalFrames)
                        .put("since_s", (SystemClock.elapsedRealtime() - t0) / 1000)
                        .put("batt", batteryPct(context)).put("plugged", plugged(context)))
                } catch (e: Exception) {
                    // Count scorer failures and keep going, up to MAX_CRASHES.
                    crashes++
                    Log.w(TAG, "scoreWindow failed (scorer crash? $crashes/$MAX_CRASHES): ${e.javaClass.simpleName}")
                    // The test is greater-than, so the sixth failure ends the loop. Successes
                    // never reset the count. After each failure that stays within the limit, the
                    // loop pauses 2 s.
                    if (crashes > MAX_CRASHES) {
                        Log.e(TAG, "too many scorer crashes; aborting bench")
                        break
                    }
                    SystemClock.sleep(2000)
                }
            }
            val wallSec = (SystemClock.elapsedRealtime() - t0) / 1000.0
            // sustained_fps is rounded to two decimals; for example, 1234 frames over 600.0 s
            // gives round(205.67) = 206, which becomes 2.06. A zero wallSec reports 0.0.
            emit(results, JSONObject().put("event", "done").put("iters", iter)
                .put("frames", totalFrames).put("wall_s", wallSec)
                .put("sustained_fps", if (wallSec > 0) Math.round(totalFrames * 100.0 / wallSec) / 100.0 else 0.0)
                .put("crashes", crashes).put("crop", cropMode.wire)
                .put("batt", batteryPct(context)).put("plugged", plugged(context)))
            // Unbinding happens only on the normal path after done; errors are ignored.
            try { context.unbindService(conn) } catch (_: Exception) {}
        } finally {
            running.set(false)
        }
    }

    /**
     * Battery charge as a percentage, or -1 if the BatteryManager service is unavailable.
     */
    private fun batteryPct(context: Context): Int {
        val bm = context.getSystemService(BatteryManager::class.java)
        return bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
    }

    /** BATTERY_PLUGGED_* bitmask; 0 = on battery, -1 = unknown. */
    private fun plugged(context: Context): Int {
        // Registering a null receiver returns the last sticky battery-changed intent without
        // registering anything; when it is absent the result is -1.
        val i = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        return i?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
    }

    companion object {
        private const val TAG = "ScoringBench"
        // Score window covering the whole library (up to 2100-01-01 UTC).
        private const val BENCH_WINDOW_START_MS = 0L
        private const val BENCH_WINDOW_END_MS = 4_102_444_800_000L
        // How long to wait for queued scoring to finish after the run.
        private const val POST_SESSION_DRAIN_MS = 60_000L
        private const val MAX_CRASHES = 5
        /**
         * Kept in the companion so every receiver instance in the process sees the same running
         * state and stop request.
         */
        private val running = AtomicBoolean(false)
        private val stopRequested = AtomicBoolean(false)
        /**
         * Matches only "t": with no space before the colon, so the frame count depends on the
         * envelope's exact formatting.
         */
        private val FRAME_TIME_KEY = Regex("\"t\":")
    }
}
