package com.garriria.clipper.ml

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.task.core.BaseOptions
import org.tensorflow.lite.task.vision.detector.ObjectDetector

/**
 * Runs on-device ML over an exported clip: EfficientDet-Lite1 racer detection
 * (person/bicycle/motorcycle) on frames from the pre-save tap when available,
 * else decoded from the clip file, plus bib OCR on each detected person's torso.
 * Produces the JSON `ml` envelope the uploader sends with the clip.
 *
 * Failure-isolated: if the model asset can't load, detection is just skipped —
 * clips still upload (without scores).
 */
class ClipConfidenceScorer(private val context: Context) {

    /**
     * `box` is [left, top, width, height] as fractions of the frame.
     */
    data class FrameDetection(val label: String, val score: Float, val box: List<Float>)
    /**
     * `det` is an index into the same frame's `detections` list.
     */
    data class FrameRead(val number: String, val det: Int)
    // `reads` holds the bib numbers OCR'd in this frame, each tagged with the index
    // of the detection it came from; omitted from the JSON when empty.
    data class FrameObservation(val epochMs: Long, val detections: List<FrameDetection> = emptyList(), val reads: List<FrameRead> = emptyList())

    data class ScoredFrames(
        val frames: List<FrameObservation>,
        val rawOcrTokens: List<String> = emptyList(),
        val modelId: String = MODEL_ID,
        // "tap" (from the pre-save frame tap), "decode" (sequential decode of the
        // clip file), or "decode-mmr" (per-seek fallback). Recorded in the envelope
        // alongside the diag summary.
        val sampleSource: String = "decode",
    ) {
        /**
         * Null when no frame has a detection. The summary then reports 0.00 via none.
         */
        fun best(): FrameDetection? = frames.asSequence().flatMap { it.detections.asSequence() }.maxByOrNull { it.score }

        // Upload-log summary: frames with detections, frames with bib reads, and
        // the sampled raw OCR tokens.
        fun diagSummary(): String {
            val withDet = frames.count { it.detections.isNotEmpty() }
            val withRead = frames.count { it.reads.isNotEmpty() }
            return "person $withDet/${frames.size} ($sampleSource), read-frames $withRead" +
                (if (rawOcrTokens.isEmpty()) "" else ", tokens=" + rawOcrTokens.joinToString("|"))
        }
    }

    private var detector: ObjectDetector? = null
    private var detectorFailed = false
    private var textRecognizer: TextRecognizer? = null
    private var textRecognizerFailed = false

    /**
     * Convenience for the caller: scored frames encoded straight into the upload
     * envelope, or null if the model/decode failed (clip uploads without a frame
     * payload) or nothing was decodable. Scoring failures are caught and logged.
     */
    fun scoreToEnvelope(
        clipFile: File,
        clipStartMs: Long,
        clipEndMs: Long,
        eventStartMs: Long,
        eventEndMs: Long,
        trackAnchorsMs: List<Long>,
        tappedFrames: List<BurstFrameTap.TappedFrame>,
    ): String? {
        val scored = try {
            score(clipFile, clipStartMs, clipEndMs, eventStartMs, eventEndMs, trackAnchorsMs, tappedFrames)
        } catch (t: Throwable) {
            Log.e(TAG, "Scoring failed for ${clipFile.name}", t)
            null
        }
        // Null covers both a thrown exception and a skipped score, and the clip uploads without an
        // ml payload.
        if (scored == null) return null
        val best = scored.best()
        // Locale.US keeps the decimal point as '.' whatever the device locale.
        val summary = String.format(
            Locale.US,
            "%.2f via %s over %d frames, %s",
            best?.score ?: 0f,
            best?.label ?: "none",
            scored.frames.size,
            scored.diagSummary(),
        )
        Log.d(TAG, "Scored ${clipFile.name}: $summary")
        return encodeEnvelope(scored)
    }

    /**
     * Failure flags are not reset, so a latched failure survives shutdown. Otherwise the next
     * scoring call recreates the detector and recognizer lazily.
     */
    fun shutdown() {
        detector?.close()
        detector = null
        textRecognizer?.close()
        textRecognizer = null
    }

    private fun score(
        clipFile: File,
        clipStartMs: Long,
        clipEndMs: Long,
        eventStartMs: Long,
        eventEndMs: Long,
        trackAnchorsMs: List<Long>,
        tappedFrames: List<BurstFrameTap.TappedFrame>,
    ): ScoredFrames? {
        val objectDetector = obtainDetector()
        if (objectDetector == null) {
            Log.d(TAG, "score skip: model unavailable")
            return null
        }

        // OCR budget, one shared pool for the whole clip.
        val maxOcrCrops = maxOf(1, trackAnchorsMs.size) * MAX_OCR_CROPS_PER_CLIP
        var ocrCrops = 0
        val observations = mutableListOf<FrameObservation>()
        val rawTokens = ArrayList<String>()

        fun observe(source: Bitmap, epochMs: Long) {
            // TensorImage.fromBitmap needs ARGB_8888. If the copy fails, the original bitmap is
            // passed through unchanged.
            val bitmap = if (source.config == Bitmap.Config.ARGB_8888) source else source.copy(Bitmap.Config.ARGB_8888, false) ?: source
            try {
                val racers = ArrayList<Racer>()
                for (detection in objectDetector.detect(TensorImage.fromBitmap(bitmap))) {
                    // Each detection keeps its highest-scoring racer category. A detection with no
                    // person, bicycle or motorcycle label is dropped.
                    val best = detection.categories
                        .mapNotNull { category ->
                            val label = category.label?.lowercase(Locale.US) ?: return@mapNotNull null
                            if (label !in RACER_LABELS) null else label to category.score
                        }
                        .maxByOrNull { (_, score) -> score }
                        ?: continue
                    racers += Racer(best.first, best.second, detection.boundingBox)
                }

                // The order of this list is the order of `detections`, so the `det` index stored
                // in each FrameRead points at the matching entry in the frame's JSON `detections`
                // array.
                val topRacers = racers.sortedWith(compareByDescending { it.score }).take(MAX_DETECTIONS_PER_FRAME)
                val detections = topRacers.map { r -> FrameDetection(r.label, r.score, normalizeBox(r.box, bitmap.width, bitmap.height)) }

                val reads = ArrayList<FrameRead>()
                val seen = LinkedHashSet<Pair<Int, String>>()
                var personsThisFrame = 0
                for ((det, racer) in topRacers.withIndex()) {
                    // Skip non-persons and weak persons but keep scanning. Stop the frame once the
                    // per-frame or clip OCR cap is reached.
                    if (racer.label != "person" || racer.score < OCR_MIN_PERSON_SCORE) continue
                    if (personsThisFrame >= MAX_OCR_PERSONS_PER_FRAME || ocrCrops >= maxOcrCrops) break
                    // This counts before OCR is tried, so a person too small to crop still uses up
                    // a per-frame slot. Only attempted crops count against the clip budget.
                    personsThisFrame++
                    val outcome = readBibDigits(bitmap, racer.box)
                    if (!outcome.attempted) continue
                    // Attempts count even when OCR failed or timed out, because readBibDigits
                    // reports those as attempted with no reads.
                    ocrCrops++
                    val room = MAX_RAW_TOKENS - rawTokens.size
                    // Raw tokens are capped at 12 for the whole clip, not per frame.
                    if (room > 0) rawTokens += outcome.rawTokens.take(room)
                    // Sorting makes the order of reads stable. `seen` keeps one read per detection
                    // and number.
                    for (number in outcome.reads.sorted()) {
                        if (seen.add(det to number)) reads += FrameRead(number, det)
                    }
                }
                observations += FrameObservation(epochMs, detections, reads)
            } finally {
                // Only the copy made here is recycled. `source` belongs to the caller, which
                // recycles it.
                if (bitmap !== source) bitmap.recycle()
            }
        }

        // Preferred fast path: frames already captured by the pre-save tap.
        val cappedTaps = capFrames(tappedFrames, MAX_TOTAL_SCORE_FRAMES)
        var usedTap = false
        for (tap in cappedTaps) {
            val bitmap = tap.decodeBitmap() ?: continue
            try {
                observe(bitmap, tap.epochMs)
                usedTap = true
            } finally {
                bitmap.recycle()
            }
        }
        // Any tap frame that decoded ends scoring here. The clip file is read only when no tap
        // frame decoded.
        if (usedTap) return ScoredFrames(observations, rawOcrTokens = rawTokens, sampleSource = "tap")

        // Fallback: decode from the finished clip.
        if (!clipFile.exists() || clipFile.length() == 0L) {
            Log.d(TAG, "score skip: clip file missing/empty")
            return null
        }
        val times = capFrames(
            if (trackAnchorsMs.isNotEmpty()) {
                burstUnionTimesUs(trackAnchorsMs, clipStartMs, clipEndMs)
            } else {
                sampleTimesUs(clipStartMs, clipEndMs, eventStartMs, eventEndMs)
            },
            MAX_TOTAL_SCORE_FRAMES,
        )
        // Sequential decode first; only when it yields no frames, start over with
        // per-seek MediaMetadataRetriever.
        val sequentialOk = try {
            // The result counts as success only if at least one frame was delivered. Zero frames
            // also falls back to the retriever.
            SequentialClipDecoder().decode(clipFile, times) { relUs, bitmap ->
                observe(bitmap, clipStartMs + relUs / 1000L)
            } > 0
        } catch (t: Throwable) {
            Log.w(TAG, "Sequential decode failed; dropping to per-seek retriever", t)
            false
        }
        var source = "decode"
        if (!sequentialOk) {
            // A sequential decode that threw partway may already have observed frames and spent
            // OCR budget. Clear everything so the retriever pass neither duplicates frames nor
            // starts with a drained budget.
            observations.clear()
            rawTokens.clear()
            ocrCrops = 0
            source = "decode-mmr"
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(clipFile.absolutePath)
                for (timeUs in times) {
                    // OPTION_CLOSEST asks for the frame at that time rather than the nearest sync
                    // frame. Times with no frame are skipped.
                    val bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST) ?: continue
                    try {
                        observe(bitmap, clipStartMs + timeUs / 1000L)
                    } finally {
                        bitmap.recycle()
                    }
                }
            } finally {
                // A release failure is logged so it cannot replace an exception from the loop
                // above.
                try { retriever.release() } catch (e: Exception) { Log.w(TAG, "Retriever release failed", e) }
            }
        }
        if (observations.isEmpty()) {
            Log.d(TAG, "score skip: no frames decoded")
            return null
        }
        return ScoredFrames(observations, rawOcrTokens = rawTokens, sampleSource = source)
    }

    // Crop the person's torso region (chest band, buffered laterally), upscale
    // modestly if small, and run ML Kit text recognition. Returns every bib-shaped
    // digit string read from the crop, plus the raw tokens.
    private fun readBibDigits(frame: Bitmap, personBox: RectF): OcrOutcome {
        val recognizer = obtainRecognizer() ?: return OcrOutcome.NOT_ATTEMPTED
        val torso = torsoRect(personBox, frame.width, frame.height) ?: return OcrOutcome.NOT_ATTEMPTED
        var crop: Bitmap? = null
        var upscaled: Bitmap? = null
        return try {
            crop = Bitmap.createBitmap(frame, torso.left, torso.top, torso.width(), torso.height())
            // The scale targets a 512 px crop height, clamped to 1..4. A 100 px crop gets 5.12,
            // clamped to 4, giving 400 px. A 600 px crop is not scaled.
            val scale = (MIN_CROP_HEIGHT_PX.toFloat() / crop.height).coerceIn(1f, MAX_UPSCALE)
            // A factor within 1% of 1 skips the rescale.
            val input = if (scale > 1.01f) {
                upscaled = Bitmap.createScaledBitmap(crop, (crop.width * scale).roundToInt(), (crop.height * scale).roundToInt(), true)
                upscaled
            } else {
                crop
            }
            // This blocks the calling thread for up to 10 s. Tasks.await throws on the main
            // thread, so scoring has to run off it. A timeout lands in the catch below.
            val result = Tasks.await(recognizer.process(InputImage.fromBitmap(input, 0)), OCR_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            val reads = LinkedHashSet<String>()
            val raw = ArrayList<String>()
            for (block in result.textBlocks) {
                for (line in block.lines) {
                    for (element in line.elements) {
                        raw += element.text
                        bibNumberIn(element.text)?.let { reads += it }
                    }
                }
            }
            OcrOutcome(attempted = true, reads = reads, rawTokens = raw)
        } catch (t: Throwable) {
            Log.w(TAG, "Bib OCR failed", t)
            OcrOutcome(attempted = true, reads = emptySet(), rawTokens = emptyList())
        } finally {
            upscaled?.recycle()
            crop?.recycle()
        }
    }

    /**
     * Synchronized so concurrent callers load the model once. A load failure is latched, so later
     * clips skip detection without retrying.
     */
    @Synchronized
    private fun obtainDetector(): ObjectDetector? {
        detector?.let { return it }
        if (detectorFailed) return null

        return try {
            val options = ObjectDetector.ObjectDetectorOptions.builder()
                .setScoreThreshold(0.01f)
                .setMaxResults(MAX_DETECTIONS_PER_FRAME)
                .setBaseOptions(BaseOptions.builder().setNumThreads(2).build())
                .build()
            val created = ObjectDetector.createFromFileAndOptions(context, MODEL_ASSET, options)
            detector = created
            Log.d(TAG, "Model loaded: $MODEL_ASSET")
            created
        } catch (t: Throwable) {
            Log.e(TAG, "Model load failed; clips will upload without confidence scores", t)
            detectorFailed = true
            null
        }
    }

    @Synchronized
    private fun obtainRecognizer(): TextRecognizer? {
        textRecognizer?.let { return it }
        if (textRecognizerFailed) return null
        return try {
            val created = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            textRecognizer = created
            created
        } catch (t: Throwable) {
            Log.e(TAG, "Text recognizer init failed; clips will upload without bib reads", t)
            textRecognizerFailed = true
            null
        }
    }

    private class Racer(val label: String, val score: Float, val box: RectF)

    // Bib OCR for one crop: `attempted` is false when no OCR was run (no
    // recognizer, or person too small to crop); otherwise `reads` is the
    // confusables-overlaid, bib-shaped digit strings found and `rawTokens` every
    // token OCR returned.
    private class OcrOutcome(val attempted: Boolean, val reads: Set<String>, val rawTokens: List<String>) {
        companion object {
            /**
             * One shared instance is returned for every crop where OCR was not run.
             */
            val NOT_ATTEMPTED = OcrOutcome(attempted = false, reads = emptySet(), rawTokens = emptyList())
        }
    }
    companion object {
        const val MODEL_ID = "efficientdet_lite1_coco"
        private const val MODEL_ASSET = "efficientdet_lite1.tflite"
        private const val TAG = "ClipConfidenceScorer"
        private const val MAX_FRAMES = 12
        const val MAX_TOTAL_SCORE_FRAMES = 24 // cap on frames scored per clip
        private const val MIN_WINDOW_MS = 500L
        private const val MAX_DETECTIONS_PER_FRAME = 10
        // One frame can show far more person-shaped detections than anyone wants to
        // OCR, so score every detection but read at most this many on one frame.
        private const val MAX_OCR_PERSONS_PER_FRAME = 4
        // Cap on text-recognition crops per clip (scaled by the number of track anchors).
        private const val MAX_OCR_CROPS_PER_CLIP = 24
        // Only crop-OCR persons detected at or above this score.
        private const val OCR_MIN_PERSON_SCORE = 0.35f
        // Torso band within the person box (fraction of box height, measured from
        // the top): skip the helmet above, stop before the hips/legs.
        private const val TORSO_TOP_FRACTION = 0.12f
        private const val TORSO_BOTTOM_FRACTION = 0.62f
        // Widen the torso laterally (fraction of box width) to catch a bib whose
        // edge the detector box cut off.
        private const val TORSO_WIDEN_FRACTION = 0.10f
        // Ignore persons whose box is too small to crop a readable torso from.
        private const val MIN_PERSON_HEIGHT_PX = 92
        private const val MIN_CROP_SIDE_PX = 24
        private const val MIN_CROP_HEIGHT_PX = 512
        private const val MAX_UPSCALE = 4f
        private const val OCR_TIMEOUT_SECONDS = 10L
        private const val MAX_RAW_TOKENS = 12 // bound on the per-clip raw OCR token sample in the diag summary
        private const val DENSE_STEP_MS = 150L
        // Bib-shaped: 1–4 digits with only non-alphanumeric padding around them.
        private val BIB_PATTERN = Regex("^[^0-9A-Za-z]*([0-9]{1,4})[^0-9A-Za-z]*$")
        // OCR routinely misreads bib numerals as look-alike letters. For tokens that
        // are mostly digits, map a digit's look-alike letter back to the digit so
        // the bib still matches. Deliberately narrow: only unambiguous look-alikes
        // (no C↔0, no S↔8).
        private val CONFUSABLE_DIGITS = mapOf(
            'O' to '0', 'o' to '0', 'D' to '0',
            'I' to '1', 'i' to '1', 'l' to '1',
            'Z' to '2', 'z' to '2',
            'S' to '5', 's' to '5',
            'G' to '6',
            'B' to '8',
        )
        // Normalize a raw OCR token toward a bib number: trim to its non-leading-zero
        // digits, but apply the confusables mapping only to tokens that are mostly
        // digits (so a name or word full of letters is never altered).
        internal fun bibNumberIn(token: String): String? {
            val s = token.trim()
            val digitCount = s.count { it.isDigit() }
            val letterCount = s.count { it.isLetter() }
            // Confusables apply only when the token has letters and at least as many digits as
            // letters. "1O5" becomes "105" and "1B" becomes "18". A token with no digits, such as
            // "SO", is left as is and then fails the pattern.
            val candidate = if (letterCount > 0 && digitCount >= letterCount && digitCount >= 1) {
                s.map { CONFUSABLE_DIGITS[it] ?: it }.joinToString("")
            } else {
                s
            }
            // "#42." yields "42". Five or more digits, or any letter left after mapping, yields
            // null.
            val digits = BIB_PATTERN.matchEntire(candidate)?.groupValues?.get(1) ?: return null
            if (digits.all { it == '0' }) return null
            // Leading zeros are dropped, so "007" becomes "7". An all-zero string was already
            // rejected above.
            val stripped = digits.trimStart('0')
            return stripped.ifEmpty { digits }
        }
        // The region where a race bib sits, carved from a person's bounding box.
        // Returns null when the box is too small to read a torso from.
        private fun torsoRect(personBox: RectF, frameWidth: Int, frameHeight: Int): Rect? {
            val rect = torsoBounds(
                personBox.left, personBox.top, personBox.right, personBox.bottom,
                frameWidth, frameHeight
            ) ?: return null
            return Rect(rect[0], rect[1], rect[2], rect[3])
        }

        // Raw-float box seam for JVM tests: Rect/RectF are android.jar stubs in
        // local unit tests, so the pure geometry stays testable here.
        internal fun torsoBounds(
            boxLeft: Float,
            boxTop: Float,
            boxRight: Float,
            boxBottom: Float,
            frameWidth: Int,
            frameHeight: Int,
        ): IntArray? {
            val boxHeight = boxBottom - boxTop
            // Boxes shorter than 92 px are skipped before any cropping.
            if (boxHeight < MIN_PERSON_HEIGHT_PX) return null
            val boxWidth = boxRight - boxLeft
            // For a box with top 100, height 200 and width 80, the band runs from 124 to 224. It
            // is widened by 8 px each side, then clamped to the frame and truncated to ints.
            val top = boxTop + boxHeight * TORSO_TOP_FRACTION
            val bottom = boxTop + boxHeight * TORSO_BOTTOM_FRACTION
            val widen = boxWidth * TORSO_WIDEN_FRACTION
            val left = (boxLeft - widen).coerceAtLeast(0f).toInt()
            val right = (boxRight + widen).coerceAtMost(frameWidth.toFloat()).toInt()
            val clampedTop = top.coerceAtLeast(0f).toInt()
            val clampedBottom = bottom.coerceAtMost(frameHeight.toFloat()).toInt()
            // This rechecks size after clamping, since a box at the frame edge can lose most of
            // its band.
            if (right - left < MIN_CROP_SIDE_PX || clampedBottom - clampedTop < MIN_CROP_SIDE_PX) return null
            return intArrayOf(left, clampedTop, right, clampedBottom)
        }
        private val RACER_LABELS = setOf("person", "bicycle", "motorcycle")

        private fun normalizeBox(box: RectF, width: Int, height: Int): List<Float> =
            normalizeBox(box.left, box.top, box.right, box.bottom, width, height)

        internal fun normalizeBox(
            boxLeft: Float,
            boxTop: Float,
            boxRight: Float,
            boxBottom: Float,
            width: Int,
            height: Int,
        ): List<Float> {
            // A frame with zero size yields an all-zero box instead of dividing by zero.
            if (width <= 0 || height <= 0) return listOf(0f, 0f, 0f, 0f)
            val left = (boxLeft / width).coerceIn(0f, 1f)
            val top = (boxTop / height).coerceIn(0f, 1f)
            val right = (boxRight / width).coerceIn(0f, 1f)
            val bottom = (boxBottom / height).coerceIn(0f, 1f)
            // The box is encoded as [left, top, width, height] fractions. Box x 100..300 in a 1000
            // px frame gives left 0.1 and width 0.2.
            return listOf(left, top, right - left, bottom - top)
        }

        // The upload envelope: model id, sample source, diag summary and the frames.
        fun encodeEnvelope(scored: ScoredFrames): String =
            JSONObject()
                .put("model", scored.modelId)
                .put("source", scored.sampleSource)
                .put("diag", scored.diagSummary())
                .put("frames", JSONArray(encodeMlFrames(scored)))
                .toString()

        // Serialize frame observations to compact JSON. Detection boxes round to
        // 4 decimals and scores to 3; `reads` is only written when non-empty.
        @Throws(JSONException::class)
        fun encodeMlFrames(scored: ScoredFrames): String {
            val array = JSONArray()
            for (frame in scored.frames) {
                val detections = JSONArray()
                for (det in frame.detections) {
                    val box = JSONArray()
                    for (v in det.box) {
                        // Rounding here turns 0.123456 into 0.1235.
                        box.put(Math.round(v * 10000.0) / 10000.0)
                    }
                    detections.put(
                        JSONObject()
                            .put("label", det.label)
                            .put("score", Math.round(det.score * 1000.0) / 1000.0)
                            .put("box", box)
                    )
                }
                val obj = JSONObject().put("t", frame.epochMs).put("detections", detections)
                if (frame.reads.isNotEmpty()) {
                    val reads = JSONArray()
                    for (read in frame.reads) {
                        reads.put(JSONObject().put("number", read.number).put("det", read.det))
                    }
                    obj.put("reads", reads)
                }
                array.put(obj)
            }
            return array.toString()
        }

        // Evenly spread subset of at most `cap` items (not first-N); lists within
        // the cap pass through untouched.
        internal fun <T> capFrames(items: List<T>, cap: Int): List<T> {
            val n = items.size
            if (cap <= 0 || n <= cap) return items
            val out = linkedSetOf<T>()
            for (j in 0 until cap) {
                // Index j maps to round(j*(n-1)/(cap-1)), so the first and last items are always
                // kept. With n=30 and cap=24, j=23 picks index 29. With cap 1 the division is 0/0,
                // and Math.round of NaN gives 0, so the first item is picked. The linked set
                // collapses equal items, so a list with repeated values can come back shorter than
                // cap.
                out.add(items[Math.round(j.toDouble() * (n - 1) / (cap - 1)).toInt()])
            }
            return out.toList()
        }

        // Dense decode times for a set of burst anchors: up to MAX_FRAMES slots of
        // DENSE_STEP_MS starting at each anchor's slot (rounded to the grid), unioned
        // and mapped to clip-relative microseconds.
        internal fun burstUnionTimesUs(
            anchorsEpochMs: List<Long>, clipStartMs: Long, clipEndMs: Long,
        ): List<Long> {
            val durationMs = (clipEndMs - clipStartMs).coerceAtLeast(0L)
            // A zero or negative clip span still yields one frame at the start.
            if (durationMs == 0L) return listOf(0L)
            val slots = sortedSetOf<Long>()
            // This is the floor of duration/step, so no slot lands past the clip end. A 2000 ms
            // clip stops at slot 13, which is 1950 ms.
            val lastSlot = durationMs / DENSE_STEP_MS
            for (anchor in anchorsEpochMs) {
                val anchorRelMs = (anchor - clipStartMs).coerceIn(0L, durationMs)
                // Anchors snap to the nearest 150 ms grid slot. An anchor 1000 ms into the clip
                // gives 6.67, which rounds to slot 7 (1050 ms). It then takes slots 7..18,
                // covering 1050..2700 ms.
                val anchorSlot = Math.round(anchorRelMs / DENSE_STEP_MS.toDouble())
                for (i in 0 until MAX_FRAMES) {
                    val slot = anchorSlot + i
                    if (slot > lastSlot) break
                    slots.add(slot)
                }
            }
            // Slot to microseconds: slot 7 is 7*150*1000 = 1,050,000 µs. Overlapping anchors share
            // slots through the sorted set.
            return slots.map { it * DENSE_STEP_MS * 1000L }
        }

        internal fun sampleTimesUs(
            clipStartMs: Long,
            clipEndMs: Long,
            eventStartMs: Long,
            eventEndMs: Long,
        ): List<Long> {
            val durationMs = (clipEndMs - clipStartMs).coerceAtLeast(0L)
            if (durationMs == 0L) return listOf(0L)
            val windowStartMs = (eventStartMs - clipStartMs).coerceIn(0L, durationMs)
            // The end is clamped to at least the start, so an inverted event range becomes an
            // empty window and takes the spread-out path.
            val windowEndMs = (eventEndMs - clipStartMs).coerceIn(windowStartMs, durationMs)
            val out = linkedSetOf<Long>()
            // For a window under 500 ms, spread 12 frames across the whole clip, both ends
            // included. In a 3000 ms clip the second frame is 3000/11 = 272.7, truncated to 272
            // ms.
            if (windowEndMs - windowStartMs < MIN_WINDOW_MS) {
                for (index in 0 until MAX_FRAMES) {
                    val fraction = index.toFloat() / (MAX_FRAMES - 1).toFloat()
                    out.add((durationMs * fraction).toLong() * 1000L)
                }
            } else {
                var t = windowStartMs
                // The dense path takes 150 ms steps from the window start and stops at the window
                // end or after 12 frames, so it covers at most 1650 ms.
                while (t <= windowEndMs && out.size < MAX_FRAMES) {
                    out.add(t * 1000L)
                    t += DENSE_STEP_MS
                }
            }
            return out.toList()
        }
    }
}
