/*
 * Turns a stream of short recorded segments into stitched MP4 clips around detected events and
 * keeps the output folder within storage limits. Segments reach handleSegment on the main looper.
 * There they sit in a rolling pre-roll buffer, are spooled into gap footage, or join the current
 * event. Event chunks are cut at chunk boundaries into clips of roughly five to ten seconds, and
 * consecutive clips are marked as continuing one another. Stitching, file deletion and storage
 * cleanup run one task at a time on a single worker thread. Finished clips are posted back to the
 * main thread for the listener.
 */
package com.garriria.clipper.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.garriria.clipper.capture.SegmentInfo
import com.garriria.clipper.capture.SegmentStitcher
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Holds the event state machine. Idle means neither tracking nor finalizing. Tracking starts in
 * onEventTriggered, onEventEnded adds finalizing on top of tracking, and tryFinalizeEvent clears
 * both.
 */
class VideoManager(private val context: Context) {
    /**
     * One recorded segment file and the wall-clock span it covers; all clip timing is done in
     * these epoch milliseconds.
     */
    private data class RecordedChunk(
        val file: File,
        val startedAtEpochMillis: Long,
        val endedAtEpochMillis: Long,
    )

    /**
     * Footage kept before the trigger time; together with bufferMarginMs it sets the 4_000 ms
     * window that pruneBuffer keeps.
     */
    private val preRollMs = 2_000L
    private val bufferMarginMs = 2_000L
    /**
     * Shortest final clip. It is used both as the coverage requirement in tryFinalizeEvent and as
     * the threshold for folding a short remainder into the previous clip.
     */
    private val minClipDurationMs = 5_000L
    /**
     * Target clip length. Clips end at the first chunk boundary at or past this length, so a clip
     * can run slightly longer.
     */
    private val maxClipDurationMs = 10_000L
    /**
     * Pre-event buffer, oldest first. It only fills while no event is being tracked or finalized.
     */
    private val bufferChunks = ArrayDeque<RecordedChunk>()
    // Pruned buffer chunks waiting to be stitched into gap clips.
    private val gapChunks = mutableListOf<RecordedChunk>()
    /**
     * Event footage not yet emitted, in arrival order. The front-based boundary search and take
     * assume chunk end times rise along the list.
     */
    private val eventChunks = mutableListOf<RecordedChunk>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread, so stitches and cleanups never overlap and clips are written in the order
     * they were requested.
     */
    private val stitchingExecutor = Executors.newSingleThreadExecutor()
    private val settingsPrefs = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE)

    /**
     * Capture everything (dataset mode): pruned gap footage is stored
     * as DISCARD clips. Off by default.
     */
    @Volatile
    var datasetCaptureEnabled = settingsPrefs.getBoolean(KEY_DATASET_CAPTURE, false)
        set(value) {
            // Writes the preference only on a real change, so setting the same value again does no
            // disk write.
            if (field == value) return
            field = value
            settingsPrefs.edit().putBoolean(KEY_DATASET_CAPTURE, value).apply()
        }
    // Rotation hint passed to the stitcher for each clip.
    var clipOrientationHintDegrees: Int = 0

    /**
     * Read by the worker thread as well as by the public listing methods.
     */
    private var outputDirectory: File = getOutputDirectory()
    private val clipMetadataStore = ClipMetadataStore(context)
    private val evictionLedger = EvictionLedger(context)
    /**
     * Volatile because stitch tasks read it on the worker thread to drop clips finished after
     * stop().
     */
    @Volatile private var isBuffering = false
    private var isTrackingEvent = false
    private var isFinalizingEvent = false
    private var clipListener: ((RecordedClip) -> Unit)? = null
    /**
     * Epoch start of the next clip to emit. Each emitted clip moves it to that clip's end, so
     * back-to-back clips share a boundary.
     */
    private var clipStartEpoch = 0L
    private var eventStartedAtEpochMillis: Long? = null
    private var eventEndedAtEpochMillis: Long? = null
    /**
     * Counts clips emitted in the current event; any count above zero marks later clips as
     * continuing the previous one.
     */
    private var clipsEmittedThisEvent = 0
    /**
     * End of the last clip of the finished event, used by onEventTriggered to join a new event
     * onto it.
     */
    private var previousEventClipEndEpoch: Long? = null
    private var firstClipContinuesPrevious = false

    /**
     * Uses a VideoClipper folder under the first external media directory when one exists after
     * mkdirs, otherwise app-private filesDir.
     */
    private fun getOutputDirectory(): File {
        val externalDir =
            context.externalMediaDirs.firstOrNull()?.let { dir ->
                File(dir, "VideoClipper").apply { mkdirs() }
            }
        return if (externalDir != null && externalDir.exists()) {
            externalDir
        } else {
            context.filesDir
        }
    }

    fun startBuffering() {
        isBuffering = true
        stitchingExecutor.execute {
            cleanupStorageSafely()
        }
    }

    fun setClipListener(listener: ((RecordedClip) -> Unit)?) {
        clipListener = listener
    }

    /**
     * Lists non-empty final_clip_*.mp4 files, newest first. Files with other names or zero length
     * are ignored, and a null listFiles result gives an empty list.
     */
    fun listSavedClips(): List<StoredClip> {
        val files =
            outputDirectory.listFiles { file ->
                file.isFile &&
                    file.name.startsWith(FINAL_CLIP_PREFIX) &&
                    file.extension.equals("mp4", ignoreCase = true) &&
                    file.length() > 0L
            } ?: emptyArray()

        return files
            .map { file ->
                val metadata =
                    clipMetadataStore.metadataFor(file)
                        ?: ClipMetadata.fallbackFor(file)
                // Recording time comes from metadata, then from the millis in the file name, then
                // from the file's modified time.
                StoredClip(
                    file = file,
                    recordedAtEpochMillis =
                        metadata?.recordedAtEpochMillis
                            ?: timestampFromFinalClipName(file)
                            ?: file.lastModified(),
                    metadata = metadata,
                )
            }
            .sortedByDescending { it.recordedAtEpochMillis }
    }

    /**
     * Walks every saved clip. PENDING and DEFERRED clips add to the count and to the total
     * duration, with negative spans counted as 0. FAILED and NOT_QUEUED clips add to failedCount,
     * and clips without metadata are skipped.
     */
    fun pendingUploadStats(): PendingUploadStats {
        var clipCount = 0
        var totalMs = 0L
        var failedCount = 0
        for (clip in listSavedClips()) {
            val metadata = clip.metadata ?: continue
            if (metadata.syncStatus == ClipSyncStatus.PENDING ||
                metadata.syncStatus == ClipSyncStatus.DEFERRED
            ) {
                clipCount++
                totalMs += (metadata.clipEndedAtEpochMillis - metadata.clipStartedAtEpochMillis)
                    .coerceAtLeast(0L)
            }
            if (metadata.syncStatus == ClipSyncStatus.FAILED ||
                metadata.syncStatus == ClipSyncStatus.NOT_QUEUED
            ) {
                failedCount++
            }
        }
        return PendingUploadStats(clipCount, totalMs, failedCount)
    }

    /** Clip ids of saved clips whose sync status is AWAITING_CLAIM. */
    fun listClipIdsAwaitingClaim(): List<String> =
        listSavedClips().mapNotNull { clip ->
            clip.metadata
                ?.takeIf { it.syncStatus == ClipSyncStatus.AWAITING_CLAIM }
                ?.clipId
        }

    /**
     * Hands the segment to the main looper, so all chunk lists and event fields are changed on one
     * thread.
     */
    fun onSegment(segment: SegmentInfo) {
        mainHandler.post {
            handleSegment(segment)
        }
    }

    private fun handleSegment(segment: SegmentInfo) {
        // After stop() or before startBuffering(), arriving segment files are deleted rather than
        // kept.
        if (!isBuffering) {
            segment.file.delete()
            return
        }

        val chunk = RecordedChunk(segment.file, segment.startedAtEpochMillis, segment.endedAtEpochMillis)
        // Routes by state. While idle, chunks enter the pre-roll buffer; while tracking or
        // finalizing, they go straight to the event.
        if (!isTrackingEvent && !isFinalizingEvent) {
            bufferChunks.addLast(chunk)
            pruneBuffer(chunk.endedAtEpochMillis)
        } else {
            eventChunks.add(chunk)
        }

        // A finalizing event checks whether the new chunk covers the required tail; a tracking
        // event tries to emit full-length clips.
        if (isFinalizingEvent) {
            tryFinalizeEvent()
        } else if (isTrackingEvent) {
            emitWhileTracking()
        }
    }

    /**
     * Drops chunks that end before now minus 4_000 ms. For example, with now at 10_000, a chunk
     * ending at 5_900 is pruned and one ending at 6_000 stays.
     */
    private fun pruneBuffer(nowEpoch: Long) {
        val keepFrom = nowEpoch - (preRollMs + bufferMarginMs)
        // Keep at least one chunk.
        while (bufferChunks.size > 1 && bufferChunks.first().endedAtEpochMillis < keepFrom) {
            accumulateGap(bufferChunks.removeFirst())
        }
    }

    /** Spool pruned footage into short DISCARD gap clips. */
    private fun accumulateGap(chunk: RecordedChunk) {
        // With dataset capture off, pruned footage and any gap already spooled are deleted at
        // once.
        if (!datasetCaptureEnabled) {
            gapChunks.forEach { it.file.delete() }
            gapChunks.clear()
            chunk.file.delete()
            return
        }

        val previous = gapChunks.lastOrNull()
        // A break of more than 100 ms starts a new gap clip. A chunk starting at 1_150 after one
        // ending at 1_000 flushes the old run first.
        if (previous != null && chunk.startedAtEpochMillis - previous.endedAtEpochMillis > SNAP_TOLERANCE_MS) {
            flushGap()
        }
        gapChunks.add(chunk)
        // The chunk that reaches 60_000 ms from the run's start is included before the flush, so a
        // gap clip can slightly exceed that length.
        if (chunk.endedAtEpochMillis - gapChunks.first().startedAtEpochMillis >= GAP_CLIP_MAX_MS) {
            flushGap()
        }
    }

    private fun flushGap() {
        if (gapChunks.isEmpty()) return
        // The list is copied before clearing because the stitch runs later on the worker thread.
        val pending = gapChunks.toList()
        gapChunks.clear()

        val gapStart = pending.first().startedAtEpochMillis
        val gapEnd = pending.last().endedAtEpochMillis
        // A head skip of 0 keeps the whole of each gap segment.
        stitchAndPublish(pending.map(RecordedChunk::file), 0L, "gap clip") { output ->
            RecordedClip(
                file = output,
                clipStartedAtEpochMillis = gapStart,
                clipEndedAtEpochMillis = gapEnd,
                eventStartedAtEpochMillis = gapStart,
                eventEndedAtEpochMillis = gapEnd,
                continuesPreviousClip = false,
                captureIntent = CaptureIntent.DISCARD,
            )
        }
    }

    /** Stitch [files] off-thread and deliver the built clip on the main thread. */
    private fun stitchAndPublish(
        files: List<File>,
        headSkipUs: Long,
        label: String,
        buildClip: (File) -> RecordedClip,
    ) {
        // The listener and orientation are read now, on the caller's thread, not when the worker
        // runs the stitch.
        val listener = clipListener
        val orientationHint = clipOrientationHintDegrees
        stitchingExecutor.execute {
            // The file name carries the stitch-time millis that timestampFromFinalClipName parses
            // back.
            val output = File(outputDirectory, "$FINAL_CLIP_PREFIX${System.currentTimeMillis()}.mp4")
            val stitched = SegmentStitcher.stitch(files, output, headSkipUs, orientationHint)
            // Source segments are deleted whether or not the stitch succeeded; the list owned
            // them.
            files.forEach { it.delete() }

            if (!stitched) {
                Log.e(TAG, "Stitch failed; dropping $label ${output.name}")
                output.delete()
            } else if (!isBuffering) {
                // Disarm happened while stitching; don't hand off the clip.
                Log.d(TAG, "Disarmed mid-stitch; dropping $label ${output.name}")
                output.delete()
            } else {
                val clip = buildClip(output)
                // Delivers the clip on the main thread even though it was built on the worker.
                mainHandler.post {
                    listener?.invoke(clip)
                }
            }
            cleanupStorageSafely()
        }
    }

    /**
     * Start tracking an event, or resume an event that is finalizing.
     * Returns the epoch start of a brand-new event (null when resuming or
     * already tracking).
     */
    fun onEventTriggered(): Long? {
        // A retrigger inside the finalizing window keeps the same event start and clip start, so
        // the footage continues without a new event.
        if (isFinalizingEvent) {
            Log.d(TAG, "Event resumed during finalization window")
            isFinalizingEvent = false
            eventEndedAtEpochMillis = null
            // New segments extend the same event.
            emitWhileTracking()
            return null
        }

        if (isTrackingEvent) {
            return null
        }

        Log.d(TAG, "Event Triggered! Saving buffer...")
        val triggerEpochMillis = System.currentTimeMillis()
        isTrackingEvent = true
        eventStartedAtEpochMillis = triggerEpochMillis
        eventEndedAtEpochMillis = null
        clipsEmittedThisEvent = 0

        val preRollStart = triggerEpochMillis - preRollMs
        // Start at the previous clip's end when the buffered footage reaches
        // back to it.
        val lastEventClipEnd = previousEventClipEndEpoch
        // Example: trigger at 20_000 with the previous clip ending at 17_000. 17_000 is within
        // 4_000 ms, and a buffered chunk starting at 16_500 is within 100 ms of it. The new event
        // therefore starts at 17_000 instead of 18_000.
        val touchesPrevious =
            lastEventClipEnd != null &&
                lastEventClipEnd >= triggerEpochMillis - (preRollMs + bufferMarginMs) &&
                bufferChunks.firstOrNull()
                    ?.let { it.startedAtEpochMillis <= lastEventClipEnd + SNAP_TOLERANCE_MS } == true
        clipStartEpoch = if (touchesPrevious) lastEventClipEnd!! else preRollStart
        firstClipContinuesPrevious = touchesPrevious
        if (touchesPrevious) {
            Log.d(TAG, "New event butts against previous clip end ($lastEventClipEnd)")
        }

        // Seed the event with pre-roll; older chunks become gap footage.
        for (chunk in bufferChunks) {
            // A chunk that reaches past clipStartEpoch is kept whole; emitClip later trims its
            // head with headSkipUs.
            if (chunk.endedAtEpochMillis > clipStartEpoch) {
                eventChunks.add(chunk)
            } else {
                accumulateGap(chunk)
            }
        }
        bufferChunks.clear()
        // Closes the gap run right away, so gap footage before the event becomes a clip of its
        // own.
        flushGap()
        return triggerEpochMillis
    }

    /**
     * The event ended. Keep collecting segments until the final clip is
     * covered, then finalize.
     * Returns true if a finalization window was actually armed.
     */
    fun onEventEnded(): Boolean {
        // Only an event being tracked and not yet finalizing can be ended; repeated calls return
        // false.
        if (!isTrackingEvent || isFinalizingEvent) {
            return false
        }

        Log.d(TAG, "Event Ended! Draining to final clip...")
        isFinalizingEvent = true
        eventEndedAtEpochMillis = System.currentTimeMillis()
        // May finalize at once if the chunks already collected cover the required tail.
        tryFinalizeEvent()
        return true
    }

    /**
     * Example: clipStart at 18_000 gives a target of 28_000. With chunks ending at 20_000, 24_000
     * and 28_500, the boundary is 28_500, all three are taken, and the next clip starts at 28_500.
     */
    private fun emitWhileTracking() {
        // Emit only complete maximum-size clips while the event is still in progress.
        while (true) {
            // The loop stops when no recorded chunk yet reaches the target, leaving the rest for
            // later segments.
            val boundary = frontBoundaryAtLeast(clipStartEpoch + maxClipDurationMs) ?: break
            val clipChunks = takeChunksEndingAtOrBefore(boundary)
            if (clipChunks.isEmpty()) break
            emitClip(clipChunks, clipStartEpoch, boundary, eventEnd = null)
            clipStartEpoch = boundary
        }
    }

    /**
     * Nothing is emitted until the last chunk reaches the required coverage; each new segment
     * calls this again.
     */
    private fun tryFinalizeEvent() {
        val eventEnd = eventEndedAtEpochMillis ?: System.currentTimeMillis()
        // The final clip must run at least the minimum duration, even if the
        // event itself ended sooner.
        val requiredCoverage = maxOf(eventEnd, clipStartEpoch + minClipDurationMs)
        val lastChunk = eventChunks.lastOrNull()

        // Example: clipStart 28_500 with the event ending at 30_000 requires coverage to 33_500,
        // the later of the event end and the 5_000 ms minimum.
        if (lastChunk != null && lastChunk.endedAtEpochMillis >= requiredCoverage) {
            flushRemainingChunks(eventEnd)
            // After the flush clipStartEpoch equals the last emitted clip's end, which the next
            // trigger can join onto.
            previousEventClipEndEpoch = clipStartEpoch
            isTrackingEvent = false
            isFinalizingEvent = false
            eventStartedAtEpochMillis = null
            eventEndedAtEpochMillis = null
        }
    }

    /**
     * Empties eventChunks into clips. When no chunk reaches the full length, the boundary falls
     * back to the last chunk's end.
     */
    private fun flushRemainingChunks(eventEnd: Long) {
        while (eventChunks.isNotEmpty()) {
            val boundary =
                frontBoundaryAtLeast(clipStartEpoch + maxClipDurationMs)
                    ?: eventChunks.last().endedAtEpochMillis
            val clipChunks = takeChunksEndingAtOrBefore(boundary).toMutableList()
            if (clipChunks.isEmpty()) {
                // Nothing ends at the boundary: take the rest whole rather
                // than loop forever.
                clipChunks.addAll(eventChunks)
                eventChunks.clear()
            }

            var clipEnd = clipChunks.last().endedAtEpochMillis
            // Example: a clip ends at 38_600 and the leftover chunks end at 41_000. The 2_400 ms
            // leftover is under 5_000, so it joins this clip.
            if (eventChunks.isNotEmpty() && eventChunks.last().endedAtEpochMillis - clipEnd < minClipDurationMs) {
                // Don't leave a stub clip behind — fold the remainder in.
                clipChunks.addAll(eventChunks)
                eventChunks.clear()
                clipEnd = clipChunks.last().endedAtEpochMillis
            }

            // Only the clip that takes the last chunks gets the real event end; earlier clips
            // treat the event as running to their own end.
            val isEventTail = eventChunks.isEmpty()
            emitClip(clipChunks, clipStartEpoch, clipEnd, eventEnd = if (isEventTail) eventEnd else null)
            clipStartEpoch = clipEnd
        }
    }

    /** End of the first accumulated chunk at or after [target], if recorded. */
    private fun frontBoundaryAtLeast(target: Long): Long? =
        eventChunks.firstOrNull { it.endedAtEpochMillis >= target }?.endedAtEpochMillis

    /**
     * Removes chunks from the front up to the boundary and stops at the first chunk ending after
     * it.
     */
    private fun takeChunksEndingAtOrBefore(boundary: Long): List<RecordedChunk> {
        val taken = mutableListOf<RecordedChunk>()
        while (eventChunks.isNotEmpty() && eventChunks.first().endedAtEpochMillis <= boundary) {
            taken.add(eventChunks.removeAt(0))
        }
        return taken
    }

    /**
     * Converts one clip's chunks into a stitch request, working out the trim and the event span as
     * seen in this clip.
     */
    private fun emitClip(
        chunks: List<RecordedChunk>,
        clipStart: Long,
        clipEnd: Long,
        eventEnd: Long?,
    ) {
        if (chunks.isEmpty()) return
        val firstChunkStart = chunks.first().startedAtEpochMillis
        // Example: clipStart 18_000 with the first chunk starting at 16_000 skips 2_000 ms, that
        // is 2_000_000 µs, and the clip then starts at 18_000.
        val headSkipUs = (clipStart - firstChunkStart).coerceAtLeast(0L) * 1_000L
        val actualStart = maxOf(clipStart, firstChunkStart)
        val eventStart = eventStartedAtEpochMillis ?: actualStart
        // Later clips of a long event get an event start clamped to their own start, and the event
        // end is clamped into the clip.
        val clipEventStart = eventStart.coerceIn(actualStart, clipEnd)
        val clipEventEnd = (eventEnd ?: clipEnd).coerceIn(clipEventStart, clipEnd)
        // The first clip of an event continues the previous one only when onEventTriggered joined
        // it to the last clip's end.
        val continuesPrevious = clipsEmittedThisEvent > 0 || firstClipContinuesPrevious
        clipsEmittedThisEvent++

        stitchAndPublish(chunks.map(RecordedChunk::file), headSkipUs, "clip") { output ->
            RecordedClip(
                file = output,
                clipStartedAtEpochMillis = actualStart,
                clipEndedAtEpochMillis = clipEnd,
                eventStartedAtEpochMillis = clipEventStart,
                eventEndedAtEpochMillis = clipEventEnd,
                continuesPreviousClip = continuesPrevious,
            )
        }
    }

    /**
     * Any exception from cleanup is logged and swallowed, so it cannot end a stitch task.
     */
    private fun cleanupStorageSafely() {
        try {
            cleanupStorageIfNeeded()
        } catch (exception: Exception) {
            Log.w(TAG, "Storage cleanup failed", exception)
        }
    }

    /**
     * Without dataset mode, nothing is done while at least 2_000_000_000 bytes are free. Free
     * space is tracked as an estimate, with freed file sizes added instead of measuring the disk
     * again.
     */
    private fun cleanupStorageIfNeeded() {
        var estimatedFreeBytes = outputDirectory.usableSpace
        if (!datasetCaptureEnabled && estimatedFreeBytes >= LOW_STORAGE_WATERMARK_BYTES) return

        val clips = listSavedClips()
        // Dataset DISCARD backlog has its own cap, independent of free space.
        estimatedFreeBytes += pruneDiscardBacklog(clips)
        // Stops when the DISCARD pruning alone brought free space back over the low watermark.
        if (estimatedFreeBytes >= LOW_STORAGE_WATERMARK_BYTES) return

        val evictionOrder = storageEvictionOrder(clips)

        // First reclaim space only from synced clips, searching down the
        // whole list until the recovery target is reached.
        for (clip in evictionOrder) {
            if (estimatedFreeBytes >= STORAGE_RECOVERY_TARGET_BYTES) break
            val metadata = clip.metadata
            if (metadata?.syncStatus == ClipSyncStatus.SYNCED &&
                clip.file.exists()
            ) {
                Log.d(TAG, "Storage low: deleting synced clip ${clip.file.name}")
                estimatedFreeBytes += evictClip(clip)
            }
        }
        // Deleting unsynced clips starts only below 750_000_000 bytes; both passes aim for
        // 4_000_000_000 bytes.
        if (estimatedFreeBytes < CRITICAL_STORAGE_WATERMARK_BYTES) {
            // Still too low after deleting synced clips; allow unsynced eviction
            // as a last resort to recover to a safe threshold.
            for (clip in evictionOrder) {
                if (estimatedFreeBytes >= STORAGE_RECOVERY_TARGET_BYTES) break
                if (!clip.file.exists()) continue
                Log.w(TAG, "Storage critical: deleting unsynced clip ${clip.file.name}")
                estimatedFreeBytes += evictClip(clip)
            }
        }

        deleteOrphanedMetadata()
    }

    /**
     * Returns the file length read before deletion as the bytes freed. Unsynced clips with an id
     * are recorded in the ledger before the file and its metadata are removed.
     */
    private fun evictClip(clip: StoredClip): Long {
        val freedBytes = clip.file.length()
        val metadata = clip.metadata
        val clipId = metadata?.clipId
        // Record clips that are removed before they were synced.
        if (metadata != null && clipId != null &&
            metadata.syncStatus != ClipSyncStatus.SYNCED
        ) {
            evictionLedger.record(clipId)
        }
        clip.file.delete()
        clipMetadataStore.deleteFor(clip.file)
        return freedBytes
    }

    /**
     * Returns the bytes freed, or 0 while DISCARD clips total no more than 8_000_000_000 bytes.
     * Synced clips sort first because false orders before true.
     */
    private fun pruneDiscardBacklog(clips: List<StoredClip>): Long {
        val discardClips = clips.filter {
            it.metadata?.captureIntent == CaptureIntent.DISCARD
        }
        var discardBytes = discardClips.sumOf { it.file.length() }
        if (discardBytes <= DISCARD_BACKLOG_CAP_BYTES) return 0L

        // Over cap: oldest already-synced discard clips go first, then oldest
        // unsynced as a last resort.
        val victims =
            discardClips.sortedWith(
                compareBy<StoredClip> { it.metadata?.syncStatus != ClipSyncStatus.SYNCED }
                    .thenBy { it.recordedAtEpochMillis },
            )
        var freed = 0L
        for (clip in victims) {
            // Deletion stops as soon as the running total is back under the cap, not when all
            // candidates are gone.
            if (discardBytes <= DISCARD_BACKLOG_CAP_BYTES) break
            Log.d(TAG, "Discard backlog over cap: deleting ${clip.file.name}")
            val bytes = evictClip(clip)
            discardBytes -= bytes
            freed += bytes
        }
        return freed
    }

    /**
     * Treats a name ending in METADATA_SUFFIX as belonging to the clip named by the rest, and
     * deletes it when that clip file is gone.
     */
    private fun deleteOrphanedMetadata() {
        outputDirectory.listFiles { file ->
            file.name.endsWith(METADATA_SUFFIX)
        }?.forEach { metadataFile ->
            val clipName = metadataFile.name.removeSuffix(METADATA_SUFFIX)
            if (!File(outputDirectory, clipName).exists()) {
                metadataFile.delete()
            }
        }
    }

    /**
     * Resets all event state so a later session starts fresh, with no join onto an earlier clip.
     */
    fun stop() {
        isBuffering = false
        clipListener = null
        isTrackingEvent = false
        isFinalizingEvent = false
        eventStartedAtEpochMillis = null
        eventEndedAtEpochMillis = null
        previousEventClipEndEpoch = null
        firstClipContinuesPrevious = false
        // Segments no stitch has taken are deleted with their lists.
        (eventChunks + bufferChunks + gapChunks).forEach { it.file.delete() }
        eventChunks.clear()
        bufferChunks.clear()
        gapChunks.clear()
        // Stitch tasks already queued still run after shutdown, but see isBuffering false and
        // delete their output.
        stitchingExecutor.shutdown()
    }

    /**
     * Returns null for names whose middle part is not a whole number.
     */
    private fun timestampFromFinalClipName(file: File): Long? {
        return file.name
            .removePrefix(FINAL_CLIP_PREFIX)
            .removeSuffix(".mp4")
            .toLongOrNull()
    }

    /**
     * Reports space for the output folder's volume; low uses the same watermark as cleanup.
     */
    fun storageStats(): StorageStats {
        val free = outputDirectory.usableSpace
        return StorageStats(
            freeBytes = free,
            totalBytes = outputDirectory.totalSpace,
            low = free < LOW_STORAGE_WATERMARK_BYTES,
        )
    }

    data class StorageStats(
        val freeBytes: Long,
        val totalBytes: Long,
        val low: Boolean,
    )

    data class PendingUploadStats(
        val clipCount: Int,
        val totalMs: Long,
        val failedCount: Int,
    )

    /**
     * A saved clip file; recordedAtEpochMillis is the value used for sorting and for oldest-first
     * eviction.
     */
    data class StoredClip(
        val file: File,
        val recordedAtEpochMillis: Long,
        val metadata: ClipMetadata?,
    )

    companion object {
        private const val TAG = "VideoManager"
        private const val FINAL_CLIP_PREFIX = "final_clip_"
        private const val METADATA_SUFFIX = ".metadata.json"
        /** Segment boundaries within this window of each other are treated as contiguous. */
        private const val SNAP_TOLERANCE_MS = 100L
        /** Gap footage spools into short clips; long gaps roll over at this size. */
        private const val GAP_CLIP_MAX_MS = 60_000L
        private const val LOW_STORAGE_WATERMARK_BYTES = 2_000_000_000L
        /**
         * Recovery target of 4_000_000_000 bytes, twice the low watermark, so cleanup frees well
         * past the trigger point.
         */
        private const val STORAGE_RECOVERY_TARGET_BYTES = LOW_STORAGE_WATERMARK_BYTES * 2
        private const val CRITICAL_STORAGE_WATERMARK_BYTES = 750_000_000L
        /** Storage cap for the DISCARD dataset backlog. */
        private const val DISCARD_BACKLOG_CAP_BYTES = 8_000_000_000L
        private const val SETTINGS_PREFS = "capture_settings"
        private const val KEY_DATASET_CAPTURE = "dataset_capture_enabled"

        /**
         * Clips whose ML confidence is at or above this are evicted after
         * less certain ones. Clips without ML results count as 1.0.
         */
        private const val LIKELY_REAL_CONFIDENCE = 0.35f

        /**
         * Eviction order for storage cleanup: DISCARD clips first, then
         * clips below [LIKELY_REAL_CONFIDENCE]; within a group, oldest first.
         */
        internal fun storageEvictionOrder(clips: List<StoredClip>): List<StoredClip> =
            clips.sortedWith(
                compareBy<StoredClip> { it.metadata?.captureIntent != CaptureIntent.DISCARD }
                    .thenBy { (it.metadata?.derivedMlConfidence() ?: 1f) >= LIKELY_REAL_CONFIDENCE }
                    .thenBy { it.recordedAtEpochMillis },
            )
    }
}
