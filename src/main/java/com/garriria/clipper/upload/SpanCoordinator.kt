package com.garriria.clipper.upload

import android.system.Os
import android.util.Log
import com.garriria.clipper.capture.Mp4Fragments
import com.garriria.clipper.capture.SegmentInfo
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Bridges the capture loop (which seals segments with epoch boundaries) to a [SpanUploader].
 *
 * Threading:
 * - The capture-side entry points ([onSegment], [onEventTriggered], [onEventEnded],
 *   [setDatasetCapture]) run under [stateLock] and never touch the network: they stage segment files
 *   on disk ([stage]) and queue commands.
 * - A single daemon worker thread drains the command queue: Open (create + open an uploader),
 *   Segment (read the staged file, rebase and append it), Close (close the span, retrying later if
 *   the close does not land).
 *
 * Event spans: a rolling buffer of the last [preRollMs] of footage plus [PRE_ROLL_MARGIN_MS] is kept
 * in [recent]. On a trigger the buffered pre-roll opens a new event span, which keeps receiving
 * segments until the post-trigger hold has passed. While no event is live and dataset capture is on,
 * segments that age out of the buffer are recorded into "discard" spans instead.
 */
class SpanCoordinator(
    private val identityResolver: () -> LinkedInstall,
    private val httpClient: OkHttpClient,
    /** First decodable frame of `[init ++ seg]` as a JPEG, or null. */
    private val frameExtractor: (ByteArray) -> ByteArray?,
    private val apiBaseUrl: String,
    private val s3EndpointBase: String? = null,
    private val appBuildId: Long = 0L,
    /** Live playlist window forwarded to each span's uploader. */
    private val rollingWindowSegments: Int = 60,
    /** Location snapshot taken at span open. Optional. */
    private val locationProvider: () -> JSONObject? = { null },
    private val label: String = "",
    /** Thumbnail cadence: at most one JPEG per interval inside a span; ≤ 0 disables thumbnails. */
    private val thumbnailIntervalMs: Long = 10_000L,
    /** Pre-roll kept before a trigger, and the post-trigger hold. The hold is a deadline checked
     *  against each incoming segment's start, not a sleep holding [stateLock]. */
    private val preRollMs: Long = 2_000L,
    private val postHoldMs: Long = 1_500L,
    /** Optional local retention store: spans register on open and mirror their forwarded segments.
     *  Null → nothing is retained. */
    private val retentionStore: SpanRetentionStore? = null,
    /** Notified after each retained segment. Null = never notified. */
    private val evictionGuard: SpanEvictionGuard? = null,
    /** Worker poll interval; also paces upload and close retries. */
    private val retryIntervalMs: Long = 5_000,
    private val pendingMaxBytes: Long = 48_000_000L,
    /**
     * Staging dir for forwarded segments: capture hard-links (or copies) every forwarded segment here
     * and the worker reads and deletes it. Null → a `span-staging` dir beside the segment output dir
     * (`<outputDir>/../span-staging`) is derived on first use.
     */
    private val stagingDir: File? = null,
    /** Max staged segments; beyond it the oldest un-uploaded ones are dropped. */
    private val stagingMaxSegments: Int = 900,
    /**
     * Age guards for event spans: once a span is older than [spanSoftCapMs], a trigger clear closes it
     * without the post-hold; a span reaching [spanHardCapMs] is rotated into a fresh span. ≤ 0
     * disables the respective guard.
     */
    private val spanSoftCapMs: Long = 600_000L,
    private val spanHardCapMs: Long = 900_000L,
    /** Supplies the init segment prepended for thumbnails and stored with retained spans. Null = no init. */
    private val initProvider: (() -> ByteArray?)? = null,
    /**
     * Invoked when a span that was never activated fails to close, instead of queueing it for close
     * retries. Null = nothing is scheduled.
     */
    private val scheduleReconcile: (() -> Unit)? = null,
    /** Dataset capture on at construction; changed later via [setDatasetCapture]. */
    datasetCapture: Boolean = false,
    /** Max length of a discard span before it is closed and the next segment opens a fresh one
     *  (≤ 0 disables). */
    private val discardSpanMaxMs: Long = 60_000L,
) {

    companion object {
        /** From this many close retries on, each retry is forced. */
        private const val CLOSE_FORCE_AFTER = 24
        /** Close retries are abandoned after this many attempts. */
        private const val CLOSE_GIVE_UP = 240

        const val CLASS_EVENT = "event"

        /** Class of the spans recording footage outside events while dataset capture is on. */
        const val CLASS_DISCARD = "discard"
        private const val TAG = "SpanCoordinator"
        /** Extra history kept in [recent] beyond [preRollMs]. */
        private const val PRE_ROLL_MARGIN_MS = 2_000L
        /** Gap tolerance between contiguous segments. */
        private const val SNAP_TOLERANCE_MS = 100L
        /** Name of the derived staging dir. */
        private const val STAGING_DIR_NAME = "span-staging"
    }

    /** Whether footage outside events is recorded into discard spans. Guarded by [stateLock]. */
    private var datasetCaptureOn = datasetCapture
    /** True while a discard span is open (only ever set while [datasetCaptureOn]). Guarded by [stateLock]. */
    private var discardOpen = false
    /** Start epoch of the open discard span; bounds its length by [discardSpanMaxMs]. */
    private var discardOriginMs = 0L
    /** End epoch (ms) of the last segment forwarded into the open discard span. A segment starting more
     *  than [SNAP_TOLERANCE_MS] past it closes the open discard span so the next one starts fresh. */
    private var discardThroughMs = 0L

    /** Origin epoch of the open event span, used by the soft and hard caps. */
    private var spanOriginMs = 0L
    /** End epoch of the newest footage handled by the worker; the close epoch used on stop. */
    private var lastFootageEpoch = 0L
    /** Number of event spans opened since construction. */
    @Volatile var eventSpansOpened = 0
        private set
    /** Epoch at which the current event's post-hold ends; Long.MAX_VALUE while no hold is armed. */
    private var postHoldDeadline = Long.MAX_VALUE

    // --- capture-thread state (guarded by stateLock) ---
    private val stateLock = Any()
    private val recent = ArrayDeque<Buffered>()
    private var inEvent = false
    private var stageSeq = 0L // unique staged file names

    // --- the single-worker-thread drain ---
    private val queue = LinkedBlockingQueue<Cmd>()
    /** Staged files not yet deleted by the worker; [stop] clears them once the worker has finished. */
    private val staged = ConcurrentLinkedDeque<File>()
    private var worker: Thread? = null
    private var span: SpanUploader? = null

    // --- worker-thread-only state ---
    /** Resolved staging dir (explicit [stagingDir] or the derived one). */
    private var stagingResolved: File? = null
    private var linkable = true // flips off on first link failure → copy mode for the session
    /** Decode-time rebase state for the open span; cleared on each open. */
    private val spanTfdtBase = HashMap<Int, Long>()
    /** Time of the last close-retry pass. */
    private var lastCloseRetryNanos = 0L
    /** Class of the currently-open span; set in [open], read by [handle] to skip thumbnails for
     *  discard spans. */
    private var spanClass = CLASS_EVENT
    /** Epoch of the last thumbnail taken in the open span. */
    private var lastThumbEpoch: Long? = null
    /** Spans whose close never landed; retried on the worker's poll cadence until [CLOSE_GIVE_UP]. */
    private val closing = ArrayList<Closing>()

    /** A span whose close never landed, with its retry count. */
    private class Closing(val span: SpanUploader, var attempts: Int)

    fun start() {
        // The daemon flag keeps a stuck upload from holding the process open.
        worker = Thread({ run() }, "span-worker[$label]").apply {
            isDaemon = true
            start()
        }
    }

    fun stop(timeoutMs: Long = 30_000) {
        // Stop queues behind pending commands, so earlier segments and closes are handled before
        // the final close.
        queue.put(Cmd.Stop)
        val w = worker
        w?.join(timeoutMs)
        worker = null
        // A worker still draining may still read the staged files, so they are left in place.
        if (w?.isAlive == true) {
            Log.w(TAG, "span worker still draining ${staged.size} staged segments at stop; leaving them for the next arm to clear")
            return
        }
        // Files are deleted only once the worker has exited, so it never reads a file that is
        // gone.
        while (true) staged.pollFirst()?.delete() ?: break
    }

    // --- dataset capture toggle ---

    val isDatasetCaptureEnabled: Boolean get() = synchronized(stateLock) { datasetCaptureOn }

    /**
     * Turns dataset capture on or off. Turning it off closes any open discard span; turning it on takes
     * effect with the next segment handed to [retainDiscardLocked].
     */
    fun setDatasetCapture(enabled: Boolean) = synchronized(stateLock) {
        // Setting the current value again is a no-op.
        if (datasetCaptureOn == enabled) return@synchronized
        datasetCaptureOn = enabled
        if (!enabled) closeDiscardLocked()
    }

    // --- capture-thread entry points ---

    /**
     * Event trigger. The first trigger closes any open discard span, opens an event span and forwards
     * the buffered pre-roll into it. A trigger during an event cancels a pending post-hold.
     */
    fun onEventTriggered(triggerEpochMs: Long) = synchronized(stateLock) {
        if (!inEvent) {
            // Pre-roll = the buffered segments that end after trigger - preRollMs and that no
            // earlier span has consumed.
            val cutoff = triggerEpochMs - preRollMs
            // A segment that straddles the cutoff still counts as pre-roll. Example: trigger
            // 10_000, preRollMs 2_000 gives cutoff 8_000, so 7_500–8_500 is kept and 7_000–8_000
            // goes to discard.
            val retained = recent.filter { it.seg.endedAtEpochMillis > cutoff && !it.consumed }
            // Older buffered segments go to the discard path.
            for (b in recent) {
                // Order matters here: older buffered segments must reach the discard path before
                // the discard span is closed and before inEvent is set, because
                // retainDiscardLocked ignores everything while an event is live.
                if (b.seg.endedAtEpochMillis <= cutoff) retainDiscardLocked(b)
            }
            closeDiscardLocked()
            inEvent = true
            eventSpansOpened++
            postHoldDeadline = Long.MAX_VALUE
            spanOriginMs = triggerEpochMs - preRollMs
            // The replay can start before spanOriginMs when the first pre-roll segment straddles
            // the cutoff (7_500 against 8_000 above). With an empty buffer the span opens at
            // spanOriginMs.
            val replayStart = retained.firstOrNull()?.seg?.startedAtEpochMillis ?: spanOriginMs
            queue.put(Cmd.Open(replayStart, CLASS_EVENT))
            for (b in retained) forwardLocked(b)
        } else {
            // A trigger during an event cancels an armed hold; the span stays open.
            postHoldDeadline = Long.MAX_VALUE
        }
    }

    /**
     * Called for every segment the capture loop seals. Buffers it for pre-roll, hands segments that age
     * out of the buffer to the discard path, and while an event is live forwards it into the event span:
     * the span is closed once a segment starts at or past the post-hold deadline, and rotated at the
     * hard cap.
     */
    fun onSegment(segment: SegmentInfo) {
        synchronized(stateLock) {
            val b = Buffered(segment)
            recent.addLast(b)
            // Example: a segment ending at 20_000 with the defaults gives a cutoff of 20_000 -
            // (2_000 + 2_000) = 16_000. Buffered segments ending before 16_000 leave the buffer,
            // and consumed ones are ignored by the discard path.
            val pruneCutoff = segment.endedAtEpochMillis - (preRollMs + PRE_ROLL_MARGIN_MS)
            while (recent.isNotEmpty() && recent.first().seg.endedAtEpochMillis < pruneCutoff) {
                retainDiscardLocked(recent.removeFirst())
            }
            if (!inEvent) return
            // This check runs before the hard cap and the forward, so the segment that crosses the
            // deadline is not forwarded into the event span. It stays in recent unconsumed and can
            // reach the discard path once pruned.
            if (segment.startedAtEpochMillis >= postHoldDeadline) {
                inEvent = false
                // The span ends at the deadline, not at the start of this segment, which may be
                // later.
                val closeEpoch = postHoldDeadline // the span's end = where the hold ran out
                postHoldDeadline = Long.MAX_VALUE
                queue.put(Cmd.Close(closeEpoch))
                return
            }
            // Example: with origin 0 and the 900_000 default, the segment starting at 900_000 is
            // the first one in the rotated span.
            if (spanHardCapMs > 0 && segment.startedAtEpochMillis - spanOriginMs >= spanHardCapMs) {
                rotateSpanLocked(b)
                return
            }
            forwardLocked(b)
        }
    }

    /**
     * Trigger cleared. The first clear arms the post-hold; a later clear does not move it. A span already
     * older than [spanSoftCapMs] gets no hold, so it closes at the next segment.
     */
    fun onEventEnded(endedEpochMs: Long) = synchronized(stateLock) {
        if (inEvent) {
            // The deadline is only armed from its unarmed value, so a repeated clear keeps the
            // first deadline. A new trigger resets it in onEventTriggered.
            if (postHoldDeadline == Long.MAX_VALUE) {
                val elapsedMs = endedEpochMs - spanOriginMs
                val holdMs =
                    if (spanSoftCapMs > 0 && elapsedMs >= spanSoftCapMs) 0L else postHoldMs
                // With the soft cap hit, the hold is 0 and the deadline equals endedEpochMs. The
                // next segment starting at or after it closes the span.
                postHoldDeadline = endedEpochMs + holdMs
            }
        }
    }

    // --- call only under stateLock ---

    /** Closes the event span at [b]'s start, opens a fresh one there and forwards [b] into it. */
    private fun rotateSpanLocked(b: Buffered) {
        val cutAt = b.seg.startedAtEpochMillis
        queue.put(Cmd.Close(cutAt))
        spanOriginMs = cutAt
        queue.put(Cmd.Open(cutAt, CLASS_EVENT))
        forwardLocked(b)
    }

    /** Forwards an unconsumed segment outside an event into the discard span while dataset capture is
     *  on: opens the span if none is open, splits it on a gap, and closes it at [discardSpanMaxMs]. */
    private fun retainDiscardLocked(b: Buffered) {
        // The consumed check keeps pre-roll and event segments out of discard spans when they
        // later age out of recent.
        if (inEvent || !datasetCaptureOn || b.consumed) return
        val seg = b.seg
        // A gap since the last forwarded segment ends the open discard span.
        if (discardOpen && seg.startedAtEpochMillis - discardThroughMs > SNAP_TOLERANCE_MS) closeDiscardLocked()
        if (!discardOpen) {
            discardOpen = true
            discardOriginMs = seg.startedAtEpochMillis
            discardThroughMs = seg.startedAtEpochMillis
            queue.put(Cmd.Open(seg.startedAtEpochMillis, CLASS_DISCARD))
        }
        forwardLocked(b)
        discardThroughMs = seg.endedAtEpochMillis
        // Example: a discard span starting at 0 closes after the segment ending at or past 60_000.
        // The next eligible segment opens a fresh one.
        if (discardSpanMaxMs > 0 && seg.endedAtEpochMillis - discardOriginMs >= discardSpanMaxMs) {
            closeDiscardLocked()
        }
    }

    /** Queues a close for the open discard span at its last forwarded segment. No-op when none is open. */
    private fun closeDiscardLocked() {
        if (!discardOpen) return
        discardOpen = false
        queue.put(Cmd.Close(discardThroughMs))
    }

    private fun forwardLocked(b: Buffered) {
        val seg = b.seg
        // The segment is marked consumed before staging, so a segment that cannot be staged is
        // never offered to another span either.
        b.consumed = true
        // Stage first, then enqueue the command that points at the staged file.
        val stagedFile = stage(seg) ?: return // the segment cannot be staged and is not shipped
        // A segment ending before it starts is given a duration of 0.
        val durMs = (seg.endedAtEpochMillis - seg.startedAtEpochMillis).coerceAtLeast(0L)
        staged.addLast(stagedFile)
        queue.put(Cmd.Segment(seg.startedAtEpochMillis, durMs, stagedFile))
        // Drop the oldest staged files when the worker falls too far behind.
        var dropped = 0
        // The worker may still hold a Segment command for a dropped file. Its read then fails,
        // readStaged skips it, and the finally block in handle tolerates the missing file.
        while (staged.size > stagingMaxSegments) {
            val front = staged.pollFirst() ?: break
            front.delete()
            dropped++
        }
        if (dropped > 0) Log.w(TAG, "span staging over $stagingMaxSegments segments; dropped $dropped oldest un-uploaded segments (uplink is far behind the capture rate)")
    }

    /**
     * Hard-links [seg] into the staging dir. After the first failed link, segments are byte-copied for the
     * rest of the session. Returns the staged file, or null if the segment cannot be staged.
     */
    private fun stage(seg: SegmentInfo): File? {
        val dir = resolveStagingDir(seg) ?: return null
        // stageSeq keeps names unique even when two segments share a start epoch.
        val out = File(dir, "fwd_${seg.startedAtEpochMillis}_${stageSeq++}.m4s")
        if (linkable) {
            var cause: String
            try {
                Os.link(seg.file.absolutePath, out.absolutePath)
                if (out.exists()) return out
                cause = "link() reported success but no file appeared"
            } catch (e: Exception) {
                cause = e.toString()
            }
            // Log once, then copy for the rest of the session.
            linkable = false
            Log.w(TAG, "span staging cannot hard-link (expected on Android: SELinux denies untrusted_app link on app_data_file); byte-copying every segment instead (~${seg.file.length() / 1024} KiB each): $cause")
        }
        return try {
            // overwrite = true replaces a partial file a failed link may have left under the same
            // name.
            seg.file.copyTo(out, overwrite = true)
            out
        } catch (e: Exception) {
            Log.w(TAG, "span segment ${seg.startedAtEpochMillis} unstageable, skipping: ${e.message}")
            null
        }
    }

    /** Resolves the staging dir once: the explicit [stagingDir], else a dir beside the segment output
     *  (`<outputDir>/../span-staging`). Files left in it are cleared. Returns null if the segment has no
     *  parent dir or the staging dir cannot be prepared. */
    private fun resolveStagingDir(sample: SegmentInfo): File? {
        stagingResolved?.let { return it }
        // Example: a segment at /d/out/a.m4s yields /d/span-staging. A parent directory without a
        // parent of its own yields <parent>/span-staging.
        val dir = stagingDir ?: (sample.file.parentFile ?: return null)
            .let { File(it.parentFile ?: it, STAGING_DIR_NAME) }
        return try {
            dir.mkdirs()
            // Clearing here also removes files stop() left behind while a worker was still
            // draining.
            dir.listFiles()?.forEach { it.delete() }
            dir
        } catch (e: Exception) {
            Log.w(TAG, "span staging dir unavailable at ${dir.absolutePath}: ${e.message}")
            null
        }.also { stagingResolved = it }
    }

    // --- the worker: one loop, every network call off the capture thread ---

    private fun run() {
        while (true) {
            // The poll timeout doubles as the retry clock. With no commands, pending uploads and
            // closes are retried every retryIntervalMs.
            val cmd = queue.poll(retryIntervalMs, TimeUnit.MILLISECONDS)
            if (cmd == null) {
                // Idle: retry the open span's pending uploads and any pending closes.
                span?.takeIf { it.isOpen }?.retry()
                retryClosing()
                continue
            }
            if (cmd is Cmd.Stop) {
                // Close the open span, then make a final forced attempt on pending closes.
                span?.takeIf { it.isOpen }?.let { safeClose(lastFootageEpoch) }
                // This is a single forced attempt per pending close; failures are not retried
                // after the worker exits.
                for (c in closing) tryClose(c.span, force = true)
                return
            }
            try {
                handle(cmd)
            } catch (e: Exception) {
                Log.e(TAG, "span worker error handling $cmd", e)
            }
            // Runs after every command as well as when idle, and is throttled inside retryClosing.
            retryClosing()
        }
    }

    private fun handle(cmd: Cmd) {
        when (cmd) {
            is Cmd.Open -> open(cmd.originEpochMs, cmd.spanClass)
            is Cmd.Segment -> {
                // This is updated even when no span is open, so a later Stop closes at the newest
                // footage seen.
                lastFootageEpoch = cmd.epochMs + cmd.durationMs
                // The bytes come from the staged file, which is deleted afterwards in every case.
                try {
                    // Returning here still runs the finally block, so the staged file is deleted
                    // even when no span is open or the read fails.
                    val s = span?.takeIf { it.isOpen } ?: return
                    val bytes = readStaged(cmd) ?: return
                    s.addSegmentBytes(cmd.epochMs, cmd.durationMs, bytes)
                    // No thumbnails for discard spans.
                    if (spanClass != CLASS_DISCARD) maybeThumbnail(s, cmd.epochMs, bytes)
                    // Mirror the uploaded bytes into the retention store.
                    val spanId = s.spanId
                    if (retentionStore != null && spanId != null) {
                        // The init segment is stored again with every retained segment.
                        initProvider?.invoke()?.let { init -> retentionStore.storeInit(spanId, init) }
                        retentionStore.retainSegment(spanId, cmd.epochMs, cmd.durationMs, bytes)
                        evictionGuard?.maybeNotify()
                    }
                } finally {
                    staged.remove(cmd.file)
                    cmd.file.delete()
                }
            }
            is Cmd.Close -> {
                lastFootageEpoch = cmd.endedEpochMs
                safeClose(cmd.endedEpochMs)
            }
            Cmd.Stop -> Unit // handled in run()
        }
    }

    /** Reads a staged segment and rebases its decode times for the open span. */
    private fun readStaged(cmd: Cmd.Segment): ByteArray? {
        val segBytes = try {
            cmd.file.readBytes()
        } catch (e: IOException) {
            Log.w(TAG, "span segment ${cmd.epochMs} staged bytes unavailable, skipping: ${e.message}")
            return null
        }
        return try {
            // spanTfdtBase carries rebase state across the span's segments and is reset only in
            // open.
            Mp4Fragments.rebaseTfdt(segBytes, spanTfdtBase)
        } catch (e: Exception) {
            segBytes // keep the segment if rebasing fails
        }
    }

    /** Takes at most one thumbnail per [thumbnailIntervalMs] inside a span. The init segment is prepended
     *  so the fragment is decodable; a null extraction is skipped silently. */
    private fun maybeThumbnail(s: SpanUploader, epochMs: Long, segBytes: ByteArray) {
        if (thumbnailIntervalMs <= 0) return
        val prev = lastThumbEpoch
        if (prev != null && epochMs - prev < thumbnailIntervalMs) return
        // The slot is taken before extraction, so a failed extraction still suppresses thumbnails
        // for one interval. Example: interval 10_000, last thumbnail at 0, so a segment at 9_999
        // is skipped and one at 10_000 is taken.
        lastThumbEpoch = epochMs
        val init = initProvider?.invoke()
        val standalone = if (init != null) init + segBytes else segBytes
        val jpeg = frameExtractor(standalone) ?: return
        s.addThumbnail(epochMs, jpeg)
    }

    private fun open(originEpochMs: Long, openClass: String) {
        spanTfdtBase.clear()
        spanClass = openClass
        val identity = try {
            identityResolver()
        } catch (e: Exception) {
            Log.w(TAG, "span open skipped; identity unavailable: ${e.message}")
            // With span null, Segment commands are skipped until the next Open succeeds.
            span = null
            return
        }
        lastThumbEpoch = null
        val location = try {
            locationProvider()
        } catch (e: Exception) {
            Log.w(TAG, "span location snapshot failed: ${e.message}")
            null
        }
        val uploader = SpanUploader(
            httpClient = httpClient, credentials = identity, apiBaseUrl = apiBaseUrl,
            s3EndpointBase = s3EndpointBase, appBuildId = appBuildId,
            rollingWindowSegments = rollingWindowSegments, spanClass = openClass,
            pendingMaxBytes = pendingMaxBytes,
            initProvider = initProvider,
            liveVideoRetained = openClass == CLASS_DISCARD,
        )
        val actuallyActivated = uploader.open(originEpochMs, location)
        // The uploader is kept even when it was not activated. safeClose then routes it to
        // reconcile instead of close retries.
        span = uploader
        // Register the span with the retention store as soon as it has an id.
        val uploaderSpanId = uploader.spanId
        if (retentionStore != null && uploaderSpanId != null) {
            retentionStore.register(
                spanId = uploaderSpanId, spanClass = openClass, originMs = originEpochMs,
                installId = identity.installId, opened = actuallyActivated,
                location = location?.toString(),
            )
        }
    }

    private fun safeClose(endedEpochMs: Long) {
        val s = span ?: return
        // The span is cleared before closing, so a failed close never leaves it receiving
        // segments. Retries go through closing instead.
        span = null
        if (!s.isOpen) return
        // The retained extent, if the retention store holds segments for this span.
        val uploaderSpanId = s.spanId
        val retained = uploaderSpanId?.let { retentionStore?.get(it) }
            ?.takeIf { it.segments.isNotEmpty() }
        var settled = false
        try {
            settled = s.close(endedEpochMs, retained?.fromMs, retained?.throughMs)
        } catch (e: Exception) {
            Log.w(TAG, "span close failed: ${e.message}")
        }
        if (settled) return
        // Only activated spans are retried here. The rest go to scheduleReconcile, and nothing
        // happens when it is null.
        if (s.isActivated) {
            closing.add(Closing(s, 0))
        } else {
            // Never activated: handed to the reconciler instead of close retries.
            Log.i(TAG, "span ${s.spanId} closed offline (un-granted); handed to reconcile")
            scheduleReconcile?.invoke()
        }
    }

    /** Retries pending closes at most once per [retryIntervalMs]. From [CLOSE_FORCE_AFTER] attempts on
     *  each retry is forced; after [CLOSE_GIVE_UP] attempts the span is given up. */
    private fun retryClosing() {
        if (closing.isEmpty()) return
        val now = System.nanoTime()
        // The first pass runs at once (lastCloseRetryNanos is 0). Later passes wait
        // retryIntervalMs, e.g. 5_000 ms = 5_000_000_000 ns.
        if (lastCloseRetryNanos != 0L && now - lastCloseRetryNanos < retryIntervalMs * 1_000_000L) return
        lastCloseRetryNanos = now
        val it = closing.iterator()
        while (it.hasNext()) {
            val c = it.next()
            c.attempts++
            val atCap = c.attempts >= CLOSE_FORCE_AFTER
            if (tryClose(c.span, atCap)) it.remove()
            else if (c.attempts >= CLOSE_GIVE_UP) {
                Log.e(TAG, "span ${c.span.spanId} close never landed after ${c.attempts} attempts; its playlist stays a stale live view (footage retained on disk; the span drain can still recover it)")
                it.remove()
            }
        }
    }

    private fun tryClose(s: SpanUploader, force: Boolean): Boolean = try {
        s.retryClose(force)
    } catch (e: Exception) {
        Log.w(TAG, "span ${s.spanId} close retry failed: ${e.message}")
        false
    }

    // --- data ---

    /** A buffered segment; [consumed] = already forwarded into a span, so it is not forwarded twice. */
    private class Buffered(val seg: SegmentInfo, var consumed: Boolean = false)

    private sealed class Cmd {
        data class Open(val originEpochMs: Long, val spanClass: String) : Cmd()
        data class Segment(val epochMs: Long, val durationMs: Long, val file: File) : Cmd()
        data class Close(val endedEpochMs: Long) : Cmd()
        object Stop : Cmd()
    }
}
