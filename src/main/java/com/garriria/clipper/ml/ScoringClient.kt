package com.garriria.clipper.ml

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference

/**
 * Thin main-app client for [ScoringService].
 *
 * Owns a single background worker thread that processes scoring requests one
 * at a time. The worker calls into the scoring process via AIDL with a
 * per-call timeout; if the scoring process crashes or hangs, the call returns
 * null without taking the app process down.
 *
 * Lifecycle:
 *   - create with applicationContext.
 *   - start() — bind the service and start the deferred-burst drain ticker.
 *   - scoreAsync(...) — non-blocking. Returns immediately; result delivered
 *     on the worker thread via [onResult] (null at once if the backlog drops the burst).
 *   - drain() — block the caller until the queue is empty or the timeout elapses.
 *   - shutdown() — release the binding.
 *
 * The binding is (re-)established by [start] and before each scoring call.
 */
class ScoringClient(context: Context) {
    private val appContext = context.applicationContext

    /** Decides whether a burst is scored inline or deferred to the backlog. Fed recorder
     *  health via [noteRecorderHealth]. Guarded by its own monitor. */
    private val scheduler: ScoringScheduler = ScoringScheduler()

    /**
     * A single thread scores bursts one at a time in submission order. Each runScore blocks it for
     * the full connect and call wait.
     */
    private val queue: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ScoringClient-queue").apply { priority = Thread.MIN_PRIORITY + 1 }
    }

    // AIDL calls run on a small separate pool so a hung call can't pin the [queue]
    // worker. [SynchronousQueue] hands each task straight to a worker; with all
    // workers busy a submit is rejected.
    private val callPool = ThreadPoolExecutor(
        /* corePoolSize    = */ 0,
        /* maximumPoolSize = */ 4,
        /* keepAliveTime   = */ 30L,
        /* unit            = */ TimeUnit.SECONDS,
        /* workQueue       = */ SynchronousQueue(),
    )

    /**
     * Periodic tick that promotes deferred bursts the [scheduler] reports as ready.
     * Runs until [drain] or [shutdown].
     */
    private val drainTicker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "ScoringClient-drain").apply { priority = Thread.MIN_PRIORITY + 1 }
    }

    /** The deferred bursts' result callbacks, parked while they wait in the [scheduler]
     *  backlog. Touched only inside the scheduler lock. */
    private val deferredCallbacks =
        HashMap<ScoringScheduler.PendingBurst, (ScoreResult?) -> Unit>()

    @Volatile private var bound: Boolean = false
    private val binderRef = AtomicReference<IScoringService?>(null)
    // Re-created on disconnect so later calls wait for the next connect.
    @Volatile private var connectLatch = CountDownLatch(1)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            binderRef.set(IScoringService.Stub.asInterface(service))
            connectLatch.countDown()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Service process went away; keep the binding and wait for a reconnect.
            Log.w(TAG, "scoring process disconnected")
            binderRef.set(null)
            // A fresh latch makes later calls wait for the next connect instead of seeing the old,
            // already-released latch and a null binder.
            connectLatch = CountDownLatch(1)
        }

        // The binding is no longer usable; drop back to the unbound state so the
        // next call re-binds.
        override fun onBindingDied(name: ComponentName?) {
            Log.w(TAG, "scoring binding died")
            binderRef.set(null)
            connectLatch = CountDownLatch(1)
            // Clearing the flag lets the next ensureBound issue a new bindService.
            bound = false
            try {
                appContext.unbindService(this)
            } catch (_: Exception) {
                // already unbound
            }
        }
    }

    /**
     * Bind the scoring service and start the deferred-burst drain ticker. Without it,
     * deferred bursts would not drain until [drain].
     */
    fun start() {
        ensureBound()
        // The ticker executor cannot be restarted; calling start after drain or shutdown makes
        // this schedule call throw RejectedExecutionException.
        drainTicker.scheduleWithFixedDelay(
            ::tickDrain, DRAIN_TICK_MS, DRAIN_TICK_MS, TimeUnit.MILLISECONDS,
        )
    }

    /**
     * Feed the recorder's delivered frame rate into the [scheduler].
     */
    fun noteRecorderHealth(deliveredFps: Double) {
        synchronized(scheduler) { scheduler.noteRecorderHealth(deliveredFps) }
    }

    /** Compact scheduler-state line for diagnostics. */
    fun schedulingDiag(): String =
        synchronized(scheduler) { scheduler.diagSummary() }

    /** Promote the next deferred burst that [scheduler.nextDrainable] says is ready.
     *  Taken under the lock; submitted outside it. */
    private fun tickDrain() {
        val next = try {
            synchronized(scheduler) {
                val burst = scheduler.nextDrainable()
                // The callback can be missing if it was pruned in scoreAsync; the burst is still
                // scored, but its result goes nowhere.
                if (burst != null) burst to deferredCallbacks.remove(burst) else null
            }
        } catch (t: Throwable) {
            // Keep the ticker alive: an exception here would cancel future ticks.
            Log.w(TAG, "drain tick failed", t)
            null
        } ?: return
        val (burst, callback) = next
        Log.d(TAG, "draining deferred burst ${burst.windowStartMs}: ${schedulingDiag()}")
        submitToQueue(burst, callback ?: { })
    }

    /**
     * Binding is best-effort — [runScore] short-circuits when not bound or when
     * [binderRef] is null.
     */
    @Synchronized
    private fun ensureBound() {
        if (bound) return
        val intent = Intent(appContext, ScoringService::class.java)
        val ok = try {
            appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (_: Exception) {
            false
        }
        if (ok) {
            bound = true
        } else {
            // Release the failed registration and retry the bind next time.
            try {
                appContext.unbindService(connection)
            } catch (_: Exception) {
                // already not bound
            }
            Log.e(TAG, "bindService to ScoringService failed (scoring unavailable this burst)")
        }
    }

    /**
     * Score a window asynchronously. The [onResult] callback fires on the client's
     * background thread — `null` indicates the call failed or the scoring process
     * is unavailable.
     *
     * `tapDir` is the directory of frames captured by `BurstFrameTap` during this
     * window. The [scheduler] decides whether the burst is scored now or deferred;
     * a deferred burst's [onResult] fires once it is drained, or with `null` on the
     * submitting thread once the backlog drops it.
     */
    fun scoreAsync(
        windowStartMs: Long,
        windowEndMs: Long,
        eventStartMs: Long,
        eventEndMs: Long,
        trackAnchorsMs: List<Long>,
        tapDir: File,
        bibCropMode: BibCropMode = BibCropMode.DEFAULT,
        onResult: (ScoreResult?) -> Unit,
    ) {
        val frames = try {
            // Number of tapped frames in the window, used by the scheduler's admission decision.
            BurstFrameTap.framesIn(tapDir, windowStartMs, windowEndMs).size
        } catch (t: Throwable) {
            // Don't drop the burst on a counting failure — let the scorer itself try
            // to walk the dir.
            Log.w(TAG, "tap count failed for window $windowStartMs", t)
            // With a count of 0, the scheduler admits the burst as if it had no frames.
            0
        }

        val burst = ScoringScheduler.PendingBurst(
            windowStartMs = windowStartMs,
            windowEndMs = windowEndMs,
            eventStartMs = eventStartMs,
            eventEndMs = eventEndMs,
            trackAnchorsMs = trackAnchorsMs,
            tapDirPath = tapDir.absolutePath,
            cropMode = bibCropMode,
            frames = frames,
            submittedAtMs = System.currentTimeMillis(),
        )
        // Decision and (if deferred) callback registration happen together under the lock.
        val admission = synchronized(scheduler) {
            val outcome = scheduler.admit(burst)
            // Every non-inline outcome registers the callback first. Bursts the scheduler no longer
            // keeps in its backlog (shed or expired, this one included) get their null result now.
            if (outcome != ScoringScheduler.Admission.INLINE) {
                deferredCallbacks[burst] = onResult
                val kept = scheduler.backlogSnapshot()
                deferredCallbacks.keys.filter { it !in kept }.forEach { deferredCallbacks.remove(it)?.invoke(null) }
            }
            outcome
        }

        if (admission == ScoringScheduler.Admission.INLINE) {
            submitToQueue(burst, onResult)
        } else {
            val diag = schedulingDiag()
            Log.d(TAG, "deferred burst ${windowStartMs} (${frames} frames, ${admission}): $diag")
        }
    }

    /** Queue [burst] for scoring and deliver its result to [onResult] on the queue thread;
     *  the outcome is fed back to the scheduler. */
    private fun submitToQueue(
        burst: ScoringScheduler.PendingBurst,
        onResult: (ScoreResult?) -> Unit,
    ) {
        // The queue may already be shut down; tolerate a rejected execute rather than
        // letting the exception propagate to the caller.
        try {
            queue.execute {
                // The measured time includes the bind attempt, up to 5 s of connect wait and up to
                // 60 s of AIDL time, not just scoring.
                val t0 = System.currentTimeMillis()
                val result = try {
                    runScore(
                        burst.windowStartMs, burst.windowEndMs,
                        burst.eventStartMs, burst.eventEndMs,
                        burst.trackAnchorsMs, File(burst.tapDirPath),
                        burst.cropMode,
                    )
                } catch (t: Throwable) {
                    Log.w(TAG, "scoreAsync failed for window ${burst.windowStartMs}", t)
                    null
                }
                // The scheduler sees the outcome before onResult runs, so a callback that reads
                // schedulingDiag already sees this burst counted.
                synchronized(scheduler) {
                    if (result != null) {
                        scheduler.noteScored(burst.frames, System.currentTimeMillis() - t0)
                    } else {
                        scheduler.noteFailed(burst.frames)
                    }
                }
                onResult(result)
            }
        } catch (_: RejectedExecutionException) {
            // After shutdown the burst still counts as failed, but onResult is never called.
            synchronized(scheduler) { scheduler.noteFailed(burst.frames) }
        }
    }

    private fun runScore(
        windowStartMs: Long,
        windowEndMs: Long,
        eventStartMs: Long,
        eventEndMs: Long,
        trackAnchorsMs: List<Long>,
        tapDir: File,
        bibCropMode: BibCropMode,
    ): ScoreResult? {
        ensureBound()
        if (!bound) return null
        // This wait runs on the single queue thread, so every burst behind it is delayed by up to
        // CONNECT_TIMEOUT_MS (5 s).
        if (!connectLatch.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            Log.w(TAG, "scoring service not connected; skipping window $windowStartMs")
            return null
        }
        // The binder can be cleared by a disconnect between the latch check and this read.
        val svc = binderRef.get() ?: return null

        // Issue the AIDL call on [callPool] so a hung scoring process can't
        // pin the [queue] worker forever.
        val future = callPool.submit<String?> {
            svc.scoreWindow(
                windowStartMs, windowEndMs,
                eventStartMs, eventEndMs,
                trackAnchorsMs.toLongArray(),
                tapDir.absolutePath,
                bibCropMode.wire,
            )
        }

        val json = try {
            future.get(SCORE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            // Interrupting the pool thread may not end a binder call already in progress, so that
            // thread can stay busy after the timeout. With four threads and a SynchronousQueue, a
            // fifth overlapping call is then rejected at submit.
            future.cancel(true)
            Log.w(TAG, "scoring timed out for window $windowStartMs")
            null
        } catch (e: Exception) {
            // Log only the class of the underlying cause.
            val cause = e.cause
            Log.w(
                TAG,
                "scoring call failed (scorer process may have crashed) for window $windowStartMs: " +
                    cause?.javaClass?.simpleName,
            )
            null
        }

        return json?.let { ScoreResult.parse(it) }
    }

    /**
     * Wait for all in-flight scoring work to finish.
     *
     * Bursts still waiting in the [scheduler] backlog are submitted to the queue first.
     *
     * Returns when the queue is empty or [timeoutMs] elapses, whichever comes first.
     */
    fun drain(timeoutMs: Long) {
        // Stop the ticker so it no longer promotes bursts on its own.
        drainTicker.shutdownNow()
        val drained = try {
            synchronized(scheduler) {
                // Callbacks are removed per drained burst before the clear, so only callbacks of
                // bursts drainAll did not return (expired) are left; they get a null result.
                scheduler.drainAll().map { it to deferredCallbacks.remove(it) }
                    .also { deferredCallbacks.values.forEach { it(null) }; deferredCallbacks.clear() }
            }
        } catch (_: Throwable) {
            // Never let a scheduler fault skip the queue shutdown/await below.
            emptyList()
        }
        if (drained.isNotEmpty()) {
            Log.d(TAG, "post-session drain: ${drained.size} deferred bursts")
            for ((b, cb) in drained) submitToQueue(b, cb ?: { })
        }
        // Shutdown comes after the drained bursts are submitted; in the other order execute would
        // reject them and they would only be noted as failed.
        queue.shutdown()
        try {
            if (!queue.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "scoring queue did not fully drain in ${timeoutMs}ms")
            }
        } catch (e: InterruptedException) {
            // Restore the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt()
        }
    }

    fun shutdown() {
        // Stop the drain ticker first. Result callbacks of bursts still deferred are
        // dropped, not scored.
        drainTicker.shutdownNow()
        synchronized(scheduler) { deferredCallbacks.clear() }
        // Bursts still waiting in the queue are discarded without their callbacks running. The
        // running one is interrupted.
        queue.shutdownNow()
        callPool.shutdownNow()
        if (bound) {
            try {
                appContext.unbindService(connection)
            } catch (_: Exception) {
                // already not bound
            }
            bound = false
        }
    }

    companion object {
        private const val TAG = "ScoringClient"
        private const val CONNECT_TIMEOUT_MS = 5_000L
        private const val SCORE_TIMEOUT_MS = 60_000L
        private const val DRAIN_TICK_MS = 5_000L
    }
}
