package com.garriria.clipper.racer

import android.graphics.RectF
import androidx.camera.core.ImageProxy
import com.garriria.clipper.detection.BlobExtractor
import com.garriria.clipper.detection.ChronicActivityFilter
import com.garriria.clipper.detection.LumaGrid
import com.garriria.clipper.detection.TrackEmissionListener
import kotlin.math.abs
import kotlin.math.hypot

class RacerDetector(

    private val settings: RacerSettings = RacerSettings()

) {

    // Working buffers — allocated once per grid size, reused across frames
    private var prevCells:   IntArray?    = null
    private var gridCols     = 0
    private var gridRows     = 0
    private var consecutiveRacerFrames = 0
    private val blobExtractor = BlobExtractor()
    private val activityFilter = ChronicActivityFilter()
    /**
     * Both masks only ever grow, so a smaller grid reuses the larger buffer and touches just its
     * first cols*rows entries.
     */
    private var changed  = BooleanArray(0)
    private var dilated  = BooleanArray(0)

    // Multi-object tracks (per-racer across frames)
    private val tracks = mutableListOf<Track>()
    private var frameIndex = 0L
    private var nextTrackId = 1

    // Measured camera frame interval (ms), smoothed. Starts at the nominal
    // 30 fps until a real gap has been observed. The frame-denominated
    // constants below are specified in wall-clock ms and converted to a
    // frame count with the *current* interval, so a frame-rate change does
    // not stretch a time window. lastFrameEpochMs starts unknown so the
    // first frame is never used to derive a rate.
    private var frameIntervalMs      = DEFAULT_FRAME_INTERVAL_MS
    private var lastFrameEpochMs     = Long.MIN_VALUE

    // Optional raw-sample feed for event logging; null when unattached.
    internal var trackListener: TrackEmissionListener? = null

    /**
     * The reported image size is the upright size, computed before the size check so that even the
     * empty result for a zero-sized image carries it.
     */
    fun analyze(image: ImageProxy, epochMillis: Long): Result {
        val w = image.width
        val h = image.height
        val rotation = image.imageInfo.rotationDegrees
        val imgW = LumaGrid.uprightWidth(w, h, rotation)
        val imgH = LumaGrid.uprightHeight(w, h, rotation)
        if (w <= 0 || h <= 0) {
            reset()
            return Result(false, null, imgW, imgH)
        }
        val (gc, gr) = LumaGrid.gridSizeFor(w, h, GRID_LONG_SIDE)
        val cells = LumaGrid.sampleLuma(image, gc, gr)
        val assessment = trackFrame(cells, gc, gr, epochMillis, rotation)
        // Convert the grid-cell box to the upright image coordinates that
        // callers overlay against.
        val upright = assessment.box?.let {
            LumaGrid.cellRectToUpright(
                it.minCol, it.minRow, it.maxCol, it.maxRow,
                gc, gr, w, h, rotation
            )
        }
        return Result(
            isRacer = assessment.isRacer,
            boundingBox = upright,
            imageWidth = imgW,
            imageHeight = imgH,
            trackCount = assessment.trackCount,
            bestTravel = assessment.bestTravel,
            bestGrowth = assessment.bestGrowth
        )
    }

    /**
     * frameIndex and nextTrackId are not reset, so track ids keep increasing across resets.
     * Clearing prevCells forces the next frame to re-seed.
     */
    fun reset() {
        prevCells  = null
        tracks.clear()
        consecutiveRacerFrames = 0
        activityFilter.reset()
        // lastFrameEpochMs and frameIntervalMs persist — an on/off toggle
        // does not change the camera's frame rate. Backwards time jumps
        // are skipped in updateFrameInterval.
    }

    // internal — accessible to unit tests in the same module.
    // epochMillis feeds the frame-interval estimate that converts the
    // wall-clock constants into frame counts; rotation maps emitted track
    // boxes into upright coordinates.
    // Both default so pure-grid call sites (tests) treat frames as nominal.
    internal fun trackFrame(
        cells: IntArray, cols: Int, rows: Int,
        epochMillis: Long = 0,
        rotation: Int = 0
    ): FrameAssessment {
        frameIndex++
        updateFrameInterval(epochMillis)
        val prev = prevCells
        // The array is kept by reference as the next frame's baseline, so the caller must not
        // refill it in place. If it did, the next diff would compare the array with itself.
        prevCells = cells

        // The first frame, the first frame after reset, and any grid resize have no comparable
        // baseline. Such a frame only re-seeds state and is never a racer. The frame counter and
        // interval estimate still advance.
        if (prev == null || cols != gridCols || rows != gridRows) {
            gridCols = cols; gridRows = rows
            tracks.clear()
            consecutiveRacerFrames = 0
            if (changed.size < cols * rows) changed = BooleanArray(cols * rows)
            return FrameAssessment(false, null, 0, 0f, 0f)
        }

        val n = cols * rows
        if (changed.size < n) changed = BooleanArray(n)
        val cellDiffThreshold = settings.cellDiffThreshold
        var changedCount = 0
        for (i in 0 until n) {
            val c = abs(cells[i] - prev[i]) > cellDiffThreshold
            changed[i] = c
            if (c) changedCount++
        }

        // For example, on a 3,600-cell grid more than 1,620 changed cells count as a cut. Tracks
        // are aged but not matched, so a cut never extends a trajectory.
        if (changedCount.toFloat() / n > GLOBAL_CHANGE_FRACTION) {
            // Global scene change: its "motion" is a cut, not continuity.
            for (t in tracks) t.missedFrames++
            tracks.removeAll { it.missedFrames > maxMissedFrames() }
            consecutiveRacerFrames = 0
            return FrameAssessment(false, null, tracks.size, 0f, 0f)
        }

        // Drop chronic activity before blob extraction — it otherwise
        // forms track-sized blobs.
        val remaining = activityFilter.apply(changed, n)
        // Heal fragmented racers: a single morphological close
        // (dilate-then-erode) rebridges small gaps in the changed mask.
        if (remaining > 0) closeChangedMask(cols, rows)

        // Half the minimum area fraction, floored at 2 cells.
        val minArea = maxOf(2, (settings.minAreaFraction * n * 0.5f).toInt())
        val rawBlobs = blobExtractor.extract(changed, cols, rows, minArea, RAW_BLOB_CAP)
        // Up to 12 raw blobs are extracted so that fragments survive to be merged. Only 6
        // detections are kept after merging.
        val detections = mergeAdjacentBlobs(rawBlobs)

        val longSide = maxOf(cols, rows).toFloat()
        matchTracks(detections, longSide)

        var bestTravel = 0f
        var bestGrowth = 0f
        var bestScore = 0f
        var bestBox: BlobExtractor.Blob? = null
        var anyQualified = false
        // Most recently qualified track that is still being seen within the
        // presence hold; its box is used when no track qualifies this frame.
        var presentBox: BlobExtractor.Blob? = null
        var presentFrame = Long.MIN_VALUE
        for (t in tracks) {
            val a = assess(t, longSide, n)
            // Tracks that do not qualify still report their travel and growth, so the best values
            // describe every assessed track.
            if (a != null) {
                if (a.travel > bestTravel) bestTravel = a.travel
                if (a.growth > bestGrowth) bestGrowth = a.growth
                if (a.qualified) {
                    anyQualified = true
                    t.lastQualifiedFrame = frameIndex
                    // Best-scoring track places the box: travel and growth
                    // are normalised by their thresholds.
                    val score = maxOf(a.travel / settings.minTravelFraction,
                        a.growth / settings.minGrowthRatio)
                    if (score > bestScore) {
                        bestScore = score
                        bestBox = t.lastBox
                    }
                }
            }
            // A never-qualified track has lastQualifiedFrame at Long.MIN_VALUE, so the subtraction
            // overflows to a negative value and passes the hold test. The strict comparison
            // against presentFrame, which also starts at Long.MIN_VALUE, is what keeps such a
            // track out.
            if (t.missedFrames == 0 &&
                frameIndex - t.lastQualifiedFrame <= presenceHoldFrames() &&
                t.lastQualifiedFrame > presentFrame) {
                presentFrame = t.lastQualifiedFrame
                presentBox = t.lastBox
            }
        }
        val frameHit = anyQualified || presentBox != null
        // A frame held only by presence counts as a hit just like a qualifying frame.
        consecutiveRacerFrames = if (frameHit) consecutiveRacerFrames + 1 else 0
        emitTrackSamples(epochMillis, rotation)
        return FrameAssessment(
            // Trigger needs consecutive hit frames spanning TRIGGER_DEBOUNCE_MS.
            isRacer = consecutiveRacerFrames >= triggerFrames(),
            box = bestBox ?: presentBox,
            trackCount = tracks.size,
            bestTravel = bestTravel,
            bestGrowth = bestGrowth
        )
    }

    // Association: nearest-blob with a displacement gate scaled by the grid
    // long side and the gap to the track's previous sample (speed cap).
    private fun matchTracks(blobs: List<BlobExtractor.Blob>, longSide: Float) {
        // The age cap runs before matching, so an old track is removed even while it is still
        // being seen. At 30 fps the cap is 600 frames.
        tracks.removeAll { frameIndex - it.bornFrame >= maxTrackAgeFrames() }   // hard wall clock cap
        val used = BooleanArray(blobs.size)
        // Matching is greedy in track order, so older tracks claim their nearest blob first. If
        // the nearest unused blob is outside the gate, every other blob is too.
        for (t in tracks) {
            val last = t.samples.last()
            // dt is at least 1 even when a sample was added earlier in the same frame.
            val dt = (frameIndex - last.frame).toFloat().coerceAtLeast(1f)
            // At 30 fps the rate is 2.4 × 33.3 / 1000 = 0.08 of the long side per frame. On an
            // 80-cell side a one-frame gap allows 6.4 cells. Any gap of four frames or more
            // reaches the 0.30 cap of 24 cells.
            val maxDist = (matchRadiusPerFrame() * dt)
                .coerceIn(MIN_MATCH_RADIUS, MAX_MATCH_RADIUS) * longSide
            var bestI = -1
            var bestD = Float.MAX_VALUE
            for (i in blobs.indices) {
                if (used[i]) continue
                val d = hypot((blobs[i].cx - last.x).toDouble(),
                    (blobs[i].cy - last.y).toDouble()).toFloat()
                if (d < bestD) { bestD = d; bestI = i }
            }
            if (bestI >= 0 && bestD <= maxDist) {
                used[bestI] = true
                val b = blobs[bestI]
                t.samples.addLast(Sample(b.cx, b.cy, b.area, frameIndex))
                t.lastBox = b
                t.missedFrames = 0
                // Keep >= 2x WINDOW_MS of history.
                val historyWindowFrames = windowFrames().toLong()
                // At 30 fps the window is 12 frames, so samples older than 24 frames are dropped.
                val oldestNeeded = frameIndex - historyWindowFrames * 2
                while (t.samples.size > MAX_SAMPLES_PER_TRACK ||
                    t.samples.first().frame < oldestNeeded) t.samples.removeFirst()
            } else {
                t.missedFrames++
            }
        }
        tracks.removeAll { it.missedFrames > maxMissedFrames() }
        // New tracks are seeded from unmatched blobs in list order, which puts the largest first
        // when merging left more than one blob. Once MAX_TRACKS is reached, the rest are ignored.
        for (i in blobs.indices) {
            if (used[i] || tracks.size >= MAX_TRACKS) continue
            val b = blobs[i]
            tracks.add(Track(nextTrackId++, Sample(b.cx, b.cy, b.area, frameIndex), b))
        }
    }

    // A silhouette shattered into near-touching fragments is fused back into
    // one detection so the tracker follows the racer rather than a piece.
    // The bounds are the union; the centroid is the area-weighted mean.
    private fun mergeAdjacentBlobs(raw: List<BlobExtractor.Blob>): List<BlobExtractor.Blob> {
        if (raw.size <= 1) return raw
        val list = ArrayList(raw)
        var merged = true
        merge@ while (merged) {
            merged = false
            for (i in 0 until list.size) {
                for (j in i + 1 until list.size) {
                    val a = list[i]
                    val b = list[j]
                    // This is negative when the boxes overlap. For example, maxCol 10 and minCol
                    // 13 give 13 - 10 - 1 = 2, which still merges. Both axes must be within the
                    // gap, because the larger one is tested.
                    val gapColumns = maxOf(a.minCol, b.minCol) - minOf(a.maxCol, b.maxCol) - 1
                    val gapRows = maxOf(a.minRow, b.minRow) - minOf(a.maxRow, b.maxRow) - 1
                    if (maxOf(gapColumns, gapRows) <= BLOB_MERGE_GAP_CELLS) {
                        val area = a.area + b.area
                        list[i] = BlobExtractor.Blob(
                            area = area,
                            cx = (a.cx * a.area + b.cx * b.area) / area,
                            cy = (a.cy * a.area + b.cy * b.area) / area,
                            minCol = minOf(a.minCol, b.minCol),
                            minRow = minOf(a.minRow, b.minRow),
                            maxCol = maxOf(a.maxCol, b.maxCol),
                            maxRow = maxOf(a.maxRow, b.maxRow)
                        )
                        list.removeAt(j)
                        merged = true
                        // The indices are stale after removeAt, so the scan restarts after every
                        // merge. That is cheap with at most 12 blobs.
                        continue@merge
                    }
                }
            }
        }
        merged = list.size > 1
        if (merged) list.sortByDescending { it.area }
        // subList is a view of list, not a copy.
        return if (list.size > MAX_BLOBS) list.subList(0, MAX_BLOBS) else list
    }

    // Morphological close of the changed mask: dilate by one cell, then
    // erode by one cell, both 8-connected. A one-cell gap heals.
    // Neighbours outside the grid are ignored on both passes, so border
    // cells of a real silhouette are not stripped.
    private fun closeChangedMask(cols: Int, rows: Int) {
        val size = cols * rows
        if (dilated.size < size) dilated = BooleanArray(size)
        for (row in 0 until rows) {
            val base = row * cols
            for (col in 0 until cols) {
                var hit = false
                for (dr in -1..1) {
                    val nr = row + dr
                    if (nr !in 0 until rows) continue
                    val nBase = nr * cols
                    for (dc in -1..1) {
                        val nc = col + dc
                        if (nc in 0 until cols && changed[nBase + nc]) {
                            hit = true
                            break
                        }
                    }
                    if (hit) break
                }
                dilated[base + col] = hit
            }
        }
        for (row in 0 until rows) {
            val base = row * cols
            for (col in 0 until cols) {
                var all = true
                for (dr in -1..1) {
                    val nr = row + dr
                    if (nr !in 0 until rows) continue
                    val nBase = nr * cols
                    for (dc in -1..1) {
                        val nc = col + dc
                        if (nc in 0 until cols && !dilated[nBase + nc]) {
                            all = false
                            break
                        }
                    }
                    if (!all) break
                }
                changed[base + col] = all
            }
        }
    }

    private fun emitTrackSamples(frameEpochMillis: Long, rotation: Int) {
        val listener = trackListener ?: return
        for (t in tracks) {
            val b = t.lastBox
            // gridCols and gridRows equal the grid this frame was assessed on, because a resize
            // returns earlier.
            val rect = LumaGrid.cellRectUpright(b.minCol, b.minRow, b.maxCol, b.maxRow,
                gridCols, gridRows, rotation)
            listener.onTrackSample(
                t.id, frameEpochMillis, rect[0], rect[1], rect[2], rect[3],
                b.area, t.missedFrames > 0,
                t.lastQualifiedFrame != Long.MIN_VALUE,
                rect[4], rect[5]
            )
        }
    }

    // Folds the gap since the previous frame's timestamp into the frame
    // interval estimate. Non-monotonic time and gaps outside the estimator
    // bounds are skipped and leave the estimate unchanged.
    private fun updateFrameInterval(epochMillis: Long) {
        val last = lastFrameEpochMs
        lastFrameEpochMs = epochMillis
        // lastFrameEpochMs is overwritten before this return, so after a backwards jump the next
        // gap is measured from the new time. Test calls that leave epochMillis at 0 never change
        // the estimate.
        if (last == Long.MIN_VALUE || epochMillis <= last) return
        val gap = (epochMillis - last).toDouble()
        if (gap < MIN_FRAME_INTERVAL_MS || gap > MAX_FRAME_INTERVAL_MS) return
        // This is exponential smoothing with weight 0.1. For example, an estimate of 33.3 ms and a
        // 66.7 ms gap give 36.7 ms.
        frameIntervalMs += (gap - frameIntervalMs) * FRAME_INTERVAL_SMOOTHING
    }

    private fun windowFrames() = framesForMs(WINDOW_MS, frameIntervalMs)
    private fun minHistoryFrames() = framesForMs(MIN_HISTORY_MS, frameIntervalMs)
    private fun triggerFrames() = framesForMs(TRIGGER_DEBOUNCE_MS, frameIntervalMs)
    private fun presenceHoldFrames() = framesForMs(PRESENCE_HOLD_MS, frameIntervalMs).toLong()
    private fun maxMissedFrames() = framesForMs(MISS_TOLERANCE_MS, frameIntervalMs)
    private fun maxTrackAgeFrames() = framesForMs(MAX_TRACK_AGE_MS, frameIntervalMs).toLong()
    private fun matchRadiusPerFrame() =
        (MATCH_RADIUS_PER_SECOND * frameIntervalMs / 1000.0).toFloat()

    private fun assess(track: Track, longSide: Float, totalCells: Int): TrackAssessment? {
        // Tracks still flying blind have no fresh evidence — no assessment.
        if (track.missedFrames > 0 || track.samples.size < 2) return null
        val last = track.samples.last()
        // At 30 fps the window is 12 frames and the history requirement is 10 frames.
        val windowStartFrame = frameIndex - windowFrames()
        // Start = oldest in-window sample
        var start: Sample? = null
        for (s in track.samples) {
            if (s.frame >= windowStartFrame) { start = s; break }
        }
        val st = start ?: return null
        // Require real observed history, not a single post-gap blob.
        if (last.frame - st.frame < minHistoryFrames()) return null
        // Path length over the in-window samples
        var path = 0f
        var prev: Sample? = null
        for (s in track.samples) {
            if (s.frame >= st.frame) {
                if (prev != null) {
                    path += hypot((s.x - prev.x).toDouble(),
                        (s.y - prev.y).toDouble()).toFloat()
                }
                prev = s
            }
        }
        val netDist = hypot(
            (last.x - st.x).toDouble(), (last.y - st.y).toDouble()
        ).toFloat()
        val travel = netDist / longSide
        // For example, a net distance of 6 over a path of 10 gives 0.6, which passes the 0.55
        // threshold.
        val straightness = if (path > 1e-4f) netDist / path else 0f
        val growth = if (st.area > 0) last.area.toFloat() / st.area else 0f
        val areaFrac = last.area.toFloat() / totalCells
        val sizeOk = areaFrac >= settings.minAreaFraction && areaFrac <= MAX_AREA_FRACTION
        val travelOk = travel >= settings.minTravelFraction &&
            straightness >= MIN_STRAIGHTNESS
        val growthOk = growth >= settings.minGrowthRatio &&
            st.area >= MIN_GROWTH_REF_CELLS
        // The size check always applies. Either travel or growth alone is then enough.
        val qualified = sizeOk && (travelOk || growthOk)
        return TrackAssessment(qualified, travel, growth)
    }

    data class Result(
        val isRacer        : Boolean,
        val boundingBox    : RectF?,
        val imageWidth     : Int,
        val imageHeight    : Int,
        val trackCount     : Int   = 0,
        val bestTravel     : Float = 0f,
        val bestGrowth     : Float = 0f
    )

    internal class FrameAssessment(
        val isRacer    : Boolean,
        val box        : BlobExtractor.Blob?,
        val trackCount : Int,
        val bestTravel : Float,
        val bestGrowth : Float
    )

    // -- internals ------------------------------------------------------

    // Track history keeps samples within twice WINDOW_MS of frames;
    // MAX_SAMPLES_PER_TRACK is a safety cap on memory.
    private class Sample(val x: Float, val y: Float, val area: Int, val frame: Long)

    private class Track(
        val id: Int,
        first: Sample,
        var lastBox: BlobExtractor.Blob
    ) {
        val samples = ArrayDeque<Sample>().apply { addLast(first) }
        val bornFrame = first.frame
        var missedFrames = 0
        // Long.MIN_VALUE = this track has never qualified.
        var lastQualifiedFrame = Long.MIN_VALUE
    }

    private class TrackAssessment(
        val qualified: Boolean, val travel: Float, val growth: Float
    )

    companion object {
        // Wall-clock windows, converted to frame counts with the measured
        // frame interval.
        const val WINDOW_MS = 400.0            // trajectory window
        const val MIN_HISTORY_MS = 333.0       // observed history required
        /**
         * At 30 fps: 67 / 33.3 + 0.5 rounds down to 2 frames. At 15 fps it is 1 frame.
         */
        const val TRIGGER_DEBOUNCE_MS = 67.0   // qualifying frames in a row (floor 1)
        const val PRESENCE_HOLD_MS = 2_000.0   // hold the box across pose pauses
        const val MISS_TOLERANCE_MS = 167.0    // grace for detection dropouts in flight
        const val MAX_TRACK_AGE_MS = 20_000.0  // hard wall-clock cap
        const val MATCH_RADIUS_PER_SECOND = 2.4   // long-side fractions per second

        // Estimator bounds — the interval starts nominal until real gaps
        // are observed, and any gap outside 5–500 ms (replay rewinds, bursts)
        // is treated as measurement noise.
        const val DEFAULT_FRAME_INTERVAL_MS = 1000.0 / 30.0
        const val FRAME_INTERVAL_SMOOTHING = 0.1
        const val MIN_FRAME_INTERVAL_MS = 5.0
        const val MAX_FRAME_INTERVAL_MS = 500.0

        // Grid + matching
        const val GRID_LONG_SIDE = 80
        const val GLOBAL_CHANGE_FRACTION = 0.45f
        const val MAX_BLOBS = 6
        const val RAW_BLOB_CAP = 12       // raw blobs feed merging, not tracks
        const val BLOB_MERGE_GAP_CELLS = 2
        const val MAX_TRACKS = 8
        /**
         * This cap applies together with the 2x window trim, whichever removes more.
         */
        const val MAX_SAMPLES_PER_TRACK = 64
        const val MIN_MATCH_RADIUS = 0.06f
        const val MAX_MATCH_RADIUS = 0.30f

        // Classification thresholds
        const val MAX_AREA_FRACTION = 0.40f
        const val MIN_STRAIGHTNESS = 0.55f
        const val MIN_GROWTH_REF_CELLS = 4

        /** Wall-clock -> frame count at the measured interval, floored at 1. */
        internal fun framesForMs(ms: Double, intervalMs: Double): Int =
            maxOf(1, (ms / intervalMs + 0.5).toInt())
    }

    /** Current smoothed estimate, for tests asserting convergence. */
    internal val frameIntervalMsForTest get() = frameIntervalMs
}
