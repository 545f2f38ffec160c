package com.garriria.clipper.detection

import java.util.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * Buffers per-track samples reported through [TrackEmissionListener] over a rolling horizon
 * and serializes them as JSON `tracks` blocks.
 *
 * Consumers:
 *  - [serializeWindow]: every qualified track with samples in a window, with per-track and
 *    total sample caps.
 *  - [serializeTracksFull]: the same tracks with their full stored samples, uncapped.
 *  - [serializeEndedTracks]: only tracks that have stopped reporting, filtered by a per-id
 *    watermark the caller passes back in.
 *
 * Samples are stored at most every 1000/[hz] ms per track. All mutable state is guarded by
 * [lock].
 */
class TrackRecorder(
    private val hz: Int = EMISSION_HZ,
    private val horizonMs: Long = HORIZON_MS
) : TrackEmissionListener {

    /** Minimum spacing between stored samples of one track. */
    private val intervalMs = 1000L / hz

    // Guards all mutable state below.
    private val lock = Any()

    /**
     * The grid is fixed when the track is first seen. Later samples with other dimensions do not
     * change it.
     */
    private class RecordedTrack(
        val emitId: Long,
        val gridCols: Int,
        val gridRows: Int
    ) {
        // Rows: epochMs, x, y, w, h, area, held(0/1).
        val samples = ArrayDeque<LongArray>()
        var everQualified = false

        /** Epoch of the first qualification, or Long.MIN_VALUE until then. */
        var qualifiedAtMs: Long = Long.MIN_VALUE
        var lastSeenMs = 0L
        // The sentinel makes the first sample of a track always stored.
        var lastEmitMs = Long.MIN_VALUE
    }

    /** Keyed by (generation shl 32) | trackId. */
    private val tracks = HashMap<Long, RecordedTrack>()

    /** Bumped on every detector swap so tracker ids from different detectors get distinct keys. */
    private var generation = 0

    /**
     * 0 means no sample yet.
     */
    private var sessionBaseId = 0L
    private var nextEmitId = 1L

    /** Epochs of detector swaps; an export window containing one is marked `truncated`. */
    private val swapMarks = ArrayDeque<Long>()

    /** Latest epochMs seen; pruning runs against this, not the wall clock. */
    private var nowMs = 0L

    /** Fires (outside the lock) the first time a track qualifies. */
    @Volatile
    var onTrackQualified: ((Long) -> Unit)? = null

    /** Detector swap: starts a new track-key generation and records a swap mark (at [nowMs]
     *  when [epochMs] is negative). */
    fun onDetectorSwap(epochMs: Long = -1L) = synchronized(lock) {
        // After a swap, reused tracker ids map to new keys. The old generation's tracks stay until
        // pruned.
        generation++
        swapMarks.addLast(if (epochMs >= 0) epochMs else nowMs)
    }

    override fun onTrackSample(trackId: Int, epochMs: Long, x: Int, y: Int, w: Int, h: Int,
                               area: Int, held: Boolean, everQualified: Boolean,
                               gridCols: Int, gridRows: Int) {
        var justQualified = false
        synchronized(lock) {
            if (epochMs > nowMs) nowMs = epochMs
            // Masking to 32 bits stops a negative trackId from sign-extending into the generation
            // half. Without it, -1 under any generation would become key -1.
            val key = generation.toLong() shl 32 or (trackId.toLong() and 0xFFFFFFFFL)
            var track = tracks[key]
            if (track == null) {
                // Set once, from the first sample seen. For example, epochMs 5_000 gives 5 shl 20
                // = 5_242_880, so the first emit id is 5_242_881.
                if (sessionBaseId == 0L) sessionBaseId = (epochMs / 1000) shl ID_COUNTER_BITS
                track = RecordedTrack(sessionBaseId + nextEmitId++, gridCols, gridRows)
                tracks[key] = track
            }
            // lastSeenMs is updated before the rate-limit check, so a track whose samples are
            // being skipped still counts as alive for pruning and the grace test.
            track.lastSeenMs = epochMs
            // The rising edge of everQualified marks the first qualification.
            if (everQualified) {
                if (!track.everQualified) {
                    track.everQualified = true
                    track.qualifiedAtMs = epochMs
                    justQualified = true
                }
                track.everQualified = true
            }
            // Per-track stored-sample rate limit: samples closer than intervalMs to the last
            // stored one are skipped.
            if (track.lastEmitMs != Long.MIN_VALUE && epochMs - track.lastEmitMs < intervalMs) {
                // A skipped sample still advanced nowMs, so pruning must run on this path too.
                pruneLocked()
                return@synchronized
            }
            track.samples.addLast(
                longArrayOf(epochMs, x.toLong(), y.toLong(), w.toLong(), h.toLong(),
                    area.toLong(), if (held) 1 else 0))
            track.lastEmitMs = epochMs
            // Drop samples older than the horizon.
            val cutoff = epochMs - horizonMs
            // The trim is relative to this sample, not nowMs. At 10 Hz with a 180 s horizon a
            // track holds about 1800 samples.
            while (track.samples.isNotEmpty() && track.samples.first()[0] < cutoff) {
                track.samples.removeFirst()
            }
            pruneLocked()
        }
        // The callback runs after the lock is released, so listener code never runs while holding
        // [lock].
        if (justQualified) onTrackQualified?.invoke(epochMs)
    }

    /** Advances [nowMs] and prunes, so tracks that stop reporting still expire. */
    fun onFrame(epochMs: Long) = synchronized(lock) {
        if (epochMs > nowMs) nowMs = epochMs
        pruneLocked()
    }

    private fun pruneLocked() {
        val cutoff = nowMs - horizonMs
        // Whole tracks expire by their last sighting, even if they still hold samples inside the
        // horizon.
        tracks.entries.removeAll { it.value.lastSeenMs < cutoff }
        while (swapMarks.isNotEmpty() && swapMarks.first() < cutoff) swapMarks.removeFirst()
    }

    /** Qualified tracks whose stored held=0 samples span at least [MIN_TRACK_SPAN_MS], paired
     *  with their samples inside [startMs..endMs] minus trailing held ones; tracks left without
     *  a held=0 sample in the window are skipped. */
    private fun windowCandidatesLocked(startMs: Long, endMs: Long)
            : List<Pair<RecordedTrack, List<LongArray>>> {
        val out = ArrayList<Pair<RecordedTrack, List<LongArray>>>()
        for (track in tracks.values) {
            if (!track.everQualified) continue
            // The span test looks at all stored samples, not just the window. A short window slice
            // of a long-lived track still qualifies.
            val real = track.samples.filter { it[6] == 0L }
            if (real.isEmpty() || real.last()[0] - real.first()[0] < MIN_TRACK_SPAN_MS) continue
            val kept = track.samples
                .filter { it[0] in startMs..endMs }
                .toMutableList()
            // Trailing held samples are dropped, so an exported track always ends on a held=0
            // sample.
            while (kept.isNotEmpty() && kept.last()[6] == 1L) kept.removeAt(kept.size - 1)
            if (kept.none { it[6] == 0L }) continue
            out += track to kept
        }
        return out
    }

    /** Sorted, distinct qualification epochs of the window's candidate tracks, clamped into
     *  [startMs..endMs]. */
    fun qualificationAnchors(startMs: Long, endMs: Long): List<Long> = synchronized(lock) {
        // A qualification that happened before the window is reported as startMs.
        windowCandidatesLocked(startMs, endMs)
            .map { (track, _) ->
                if (track.qualifiedAtMs == Long.MIN_VALUE) null
                else track.qualifiedAtMs.coerceIn(startMs, endMs)
            }
            .filterNotNull()
            .distinct()
            .sorted()
    }

    /** Full serialization of the window's candidate tracks: each track's whole stored sample
     *  list minus trailing held samples, with no sample caps. null when nothing survives. */
    fun serializeTracksFull(startMs: Long, endMs: Long): JSONObject? {
        val candidates = ArrayList<Pair<RecordedTrack, List<LongArray>>>()
        var truncated: Boolean
        synchronized(lock) {
            truncated = swapMarks.any { it in startMs..endMs }
            for ((track, _) in windowCandidatesLocked(startMs, endMs)) {
                // This uses the whole stored list, not the windowed slice, but only for tracks
                // that passed the window test.
                val kept = track.samples.toMutableList()
                while (kept.isNotEmpty() && kept.last()[6] == 1L) kept.removeAt(kept.size - 1)
                if (kept.isNotEmpty()) candidates += track to kept
            }
        }
        if (candidates.isEmpty()) return null
        // Sorted by first sample epoch, so the last entry is the track that started most recently,
        // and its grid wins.
        candidates.sortBy { it.second.first()[0] }
        val newest = candidates.last().first
        val (gridCols, gridRows) = newest.gridCols to newest.gridRows
        val tracksArr = JSONArray()
        for ((track, kept) in candidates) {
            if (track.gridCols != gridCols || track.gridRows != gridRows) {
                truncated = true; continue
            }
            val t0 = kept.first()[0]
            val samples = JSONArray()
            for (s in kept) {
                // Sample times are written as offsets from t0, so each track's first offset is 0.
                samples.put(JSONArray().put(s[0] - t0).put(s[1]).put(s[2])
                    .put(s[3]).put(s[4]).put(s[5]).put(s[6]))
            }
            tracksArr.put(JSONObject().put("id", track.emitId).put("t0", t0).put("s", samples))
        }
        if (tracksArr.length() == 0) return null
        return JSONObject()
            .put("grid", JSONArray().put(gridCols).put(gridRows))
            .put("hz", hz)
            .put("truncated", truncated)
            .put("items", tracksArr)
    }

    /** Result of an ended-track export pass: the `tracks` block (null when nothing was
     *  exportable), the new per-id watermarks, and the qualification epochs of the selected
     *  tracks. */
    data class EndedTracks(
        val block: JSONObject?,
        val pushed: Map<Long, Long>,
        /** Sorted, distinct qualification epochs of the selected ended tracks. */
        val anchors: List<Long> = emptyList(),
        /** Earliest first-sample / latest last-sample epoch among the selected tracks. */
        val windowStartMs: Long = 0,
        val windowEndMs: Long = 0
    )

    /**
     * Ended tracks: qualified, not seen since [nowMs] - graceMs, with at least
     * [MIN_TRACK_SPAN_MS] between their first and last held=0 samples, and with a last sample
     * newer than their [pushed] watermark. Each selected track exports its whole stored sample
     * list minus trailing held samples; the returned map holds each exported track's last
     * sample epoch.
     */
    fun serializeEndedTracks(
        graceMs: Long = 3000L,
        pushed: Map<Long, Long> = emptyMap()
    ): EndedTracks = synchronized(lock) {
        val ended = ArrayList<Pair<RecordedTrack, List<LongArray>>>()
        for (track in tracks.values) {
            // Given nowMs 10_000 and graceMs 3000, only tracks last seen before 7_000 count as
            // ended.
            if (!track.everQualified || track.lastSeenMs >= nowMs - graceMs) continue
            val kept = track.samples.toMutableList()
            while (kept.isNotEmpty() && kept.last()[6] == 1L) kept.removeAt(kept.size - 1)
            val realFirst = kept.firstOrNull { it[6] == 0L }?.get(0) ?: continue
            val realLast = kept.lastOrNull { it[6] == 0L }?.get(0) ?: continue
            if (realLast - realFirst < MIN_TRACK_SPAN_MS) continue
            // An id missing from [pushed] compares as Long.MIN_VALUE, so the track is always
            // exported. A track is exported again only once it has a sample newer than its
            // watermark.
            if ((pushed[track.emitId] ?: Long.MIN_VALUE) >= kept.last()[0]) continue
            ended += track to kept
        }
        /**
         * The returned map holds only this pass's exports. Callers have to merge it into their own
         * watermarks rather than replace them.
         */
        if (ended.isEmpty()) return EndedTracks(null, emptyMap())
        ended.sortBy { it.second.first()[0] }
        val windowStart = ended.first().second.first()[0]
        /**
         * The tracks are sorted by start, not end, so the latest end needs a full scan.
         */
        val windowEnd = ended.maxOf { it.second.last()[0] }
        val newest = ended.last().first
        val (gridCols, gridRows) = newest.gridCols to newest.gridRows
        /**
         * The swap test covers the span of all selected tracks, including ones later skipped for
         * their grid.
         */
        var truncated = swapMarks.any { it in windowStart..windowEnd }
        val tracksArr = JSONArray()
        val newPushed = HashMap<Long, Long>()
        for ((track, kept) in ended) {
            if (track.gridCols != gridCols || track.gridRows != gridRows) {
                truncated = true; continue  // grid differs from the newest track's
            }
            val t0 = kept.first()[0]
            val samples = JSONArray()
            for (s in kept) {
                samples.put(JSONArray().put(s[0] - t0).put(s[1]).put(s[2])
                    .put(s[3]).put(s[4]).put(s[5]).put(s[6]))
            }
            tracksArr.put(JSONObject().put("id", track.emitId).put("t0", t0).put("s", samples))
            // Tracks skipped for their grid get no watermark, so they are considered again on the
            // next pass.
            newPushed[track.emitId] = kept.last()[0]
        }
        if (tracksArr.length() == 0) return EndedTracks(null, emptyMap())
        val anchors = ended
            .map { it.first.qualifiedAtMs }
            .filter { it != Long.MIN_VALUE }
            .distinct().sorted()
        return EndedTracks(
            block = JSONObject()
                .put("grid", JSONArray().put(gridCols).put(gridRows))
                .put("hz", hz)
                .put("truncated", truncated)
                .put("items", tracksArr),
            pushed = newPushed,
            anchors = anchors,
            windowStartMs = windowStart,
            windowEndMs = windowEnd
        )
    }

    /**
     * `tracks` block for [startMs..endMs]: every window candidate track, capped at
     * [MAX_SLICE_SAMPLES_PER_TRACK] samples per track (keeping the first ones) and
     * [MAX_SLICE_SAMPLES_TOTAL] samples in total (dropping whole tracks). `t0` is the first
     * sample's absolute epoch ms; samples are [Δms, x, y, w, h, area, held]. `truncated` is set
     * when a cap is hit, a detector swap falls inside the window, or a track's grid differs.
     *
     * Returns null when nothing survives.
     */
    fun serializeWindow(startMs: Long, endMs: Long): JSONObject? {
        val qualified = ArrayList<Pair<RecordedTrack, List<LongArray>>>()
        var truncated: Boolean
        synchronized(lock) {
            truncated = swapMarks.any { it in startMs..endMs }
            for ((track, kept) in windowCandidatesLocked(startMs, endMs)) {
                // The first samples are kept. Because kept holds only this window, the head is the
                // earliest part of the window.
                val slice = if (kept.size > MAX_SLICE_SAMPLES_PER_TRACK) {
                    truncated = true
                    kept.subList(0, MAX_SLICE_SAMPLES_PER_TRACK)
                } else kept
                qualified += track to slice
            }
        }
        if (qualified.isEmpty()) return null
        // One grid for the whole block: tracks on another grid than the newest track's are
        // dropped.
        qualified.sortBy { it.second.first()[0] }
        val newest = qualified.last().first
        val (gridCols, gridRows) = newest.gridCols to newest.gridRows
        val tracksArr = JSONArray()
        var total = 0
        for ((track, slice) in qualified) {
            if (track.gridCols != gridCols || track.gridRows != gridRows) {
                truncated = true
                continue
            }
            // The loop stops at the first track that would overflow, even if a later, smaller one
            // would fit. For example, three 600-sample slices fill 1800 exactly, and a fourth ends
            // the loop.
            if (total + slice.size > MAX_SLICE_SAMPLES_TOTAL) {
                truncated = true
                break  // oldest-first order: keep the window's head
            }
            total += slice.size
            val t0 = slice.first()[0]
            val samples = JSONArray()
            for (s in slice) {
                samples.put(JSONArray().put(s[0] - t0).put(s[1]).put(s[2])
                    .put(s[3]).put(s[4]).put(s[5]).put(s[6]))
            }
            tracksArr.put(JSONObject().put("id", track.emitId).put("t0", t0).put("s", samples))
        }
        if (tracksArr.length() == 0) return null
        return JSONObject()
            .put("grid", JSONArray().put(gridCols).put(gridRows))
            .put("hz", hz)
            .put("truncated", truncated)
            .put("items", tracksArr)
    }

    companion object {
        const val HORIZON_MS = 180_000L
        const val EMISSION_HZ = 10

        /** Min span between the first and last held=0 stored samples of a track for export. */
        const val MIN_TRACK_SPAN_MS = 500L
        /** Emit id = (epochSecs of the session's first sample shl 20) + per-session counter. */
        const val ID_COUNTER_BITS = 20

        /** Per-track sample cap in [serializeWindow]; longer slices keep their first samples. */
        const val MAX_SLICE_SAMPLES_PER_TRACK = 600
        /** Total sample cap across all tracks in [serializeWindow]. */
        const val MAX_SLICE_SAMPLES_TOTAL = 1800
    }
}
