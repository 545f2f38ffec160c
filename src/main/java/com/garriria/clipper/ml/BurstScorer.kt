/*
 * Scores a burst of tapped frames on the device and returns the result as a JSON envelope.
 * scoreToEnvelope calls score, which does the work for each frame in turn: it decodes the frame,
 * runs a TensorFlow Lite object detector, and keeps only person, bicycle and motorcycle
 * detections. For high-scoring persons it also crops torso, plate and paired-bike bands, and ML
 * Kit text recognition reads bib numbers from them. The detector and the recognizer are created
 * lazily under the instance lock and kept until shutdown. A failed load is remembered and never
 * retried. Timings gather in ScorePerf and go to logcat and to a JSONL file that rotates by size.
 * Companion functions hold the band geometry, the frame capping, the token parsing and the JSON
 * encoding, and none of them needs a model.
 */
package com.garriria.clipper.ml

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.PowerManager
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
import org.json.JSONObject
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.task.core.BaseOptions
import org.tensorflow.lite.task.vision.detector.ObjectDetector

/**
 * On-device scorer for a buffered burst.
 *
 * Detects racers in the tapped frames, reads bib numbers from crops of the
 * detected people with on-device text recognition, and encodes the per-frame
 * detections and reads as a JSON envelope.
 */
class BurstScorer(private val context: Context) {

    /**
     * Created on first use by obtainDetector. shutdown closes it and sets it back to null, so the
     * next score loads the model again unless detectorFailed is set.
     */
    private var detector: ObjectDetector? = null
    /**
     * Once set, detector loading is never retried, so later windows carry no detections without
     * another load attempt.
     */
    private var detectorFailed = false
    /**
     * Follows the same lazy pattern through obtainRecognizer. textRecognizerFailed keeps every
     * later crop from being read for the life of this instance.
     */
    private var textRecognizer: TextRecognizer? = null
    private var textRecognizerFailed = false

    /** One sample: wall time plus the racer detections found in it, normalised x,y,w,h. */
    data class FrameObservation(
        val epochMs: Long,
        val detections: List<FrameDetection> = emptyList(),
        val reads: List<FrameRead> = emptyList(),
    )

    /**
     * label is one of the lowercase RACER_LABELS. box is left, top, width and height as fractions
     * of the frame, as produced by normalizeBox.
     */
    data class FrameDetection(val label: String, val score: Float, val box: List<Float>)

    /**
     * Holds the result of one window. frames keeps the decode order of the capped taps, and
     * rawOcrTokens holds at most MAX_RAW_TOKENS tokens for the whole burst.
     */
    data class ScoredFrames(
        val frames: List<FrameObservation>,
        /** Raw OCR tokens seen on the crops. */
        val rawOcrTokens: List<String> = emptyList(),
        val modelId: String = MODEL_ID,
        /** Where the frame samples came from, e.g. "tap". */
        val sampleSource: String = "decode",
    ) {
        /** The single highest-scoring racer detection across all sampled frames. */
        fun best(): FrameDetection? =
            frames.asSequence().flatMap { it.detections.asSequence() }.maxByOrNull { it.score }

        /** One-line summary: frames with detections, frames with reads, reads per
         * region and the raw OCR tokens. */
        fun diagSummary(): String {
            // Example result: "person 3/8 (tap), read-frames 2, regions=plate:1|torso:2". The
            // region counts are reads, not frames, and they are sorted by region name.
            val personFrames = frames.count { it.detections.isNotEmpty() }
            val readFrames = frames.count { it.reads.isNotEmpty() }
            val readsByRegion = frames.asSequence().flatMap { it.reads.asSequence() }
                .groupingBy { it.region }.eachCount()
            // With no reads the region part is left out entirely, so the line carries no empty
            // "regions=".
            val regionPart = if (readsByRegion.isEmpty()) ""
                else ", regions=" + readsByRegion.entries.sortedBy { it.key }
                    .joinToString("|") { "${it.key}:${it.value}" }
            return "person ${personFrames}/${frames.size} ($sampleSource), read-frames " +
                "$readFrames$regionPart" +
                (if (rawOcrTokens.isNotEmpty()) ", tokens=${rawOcrTokens.joinToString("|")}" else "")
        }
    }

    /**
     * Scores one window's tapped frames and returns the encoded envelope, or null
     * when no frame could be decoded or scoring failed.
     * Failures are logged, not thrown.
     */
    fun scoreToEnvelope(
        windowStartMs: Long,
        windowEndMs: Long,
        eventStartMs: Long,
        eventEndMs: Long,
        trackAnchorsMs: List<Long>,
        tappedFrames: List<BurstFrameTap.TappedFrame>,
        bibCropMode: BibCropMode = BibCropMode.DEFAULT,
    ): String? {
        // score itself returns null when no frame decodes, so the elvis covers both that case and
        // a thrown error. Errors from detection propagate to here. OCR errors are caught inside
        // readBibDigits instead.
        val scored = runCatching {
            score(
                windowStartMs, windowEndMs, eventStartMs, eventEndMs, trackAnchorsMs,
                tappedFrames, bibCropMode,
            )
        }.onFailure { error ->
            Log.e(TAG, "Scoring failed for window $windowStartMs..$windowEndMs", error)
        }.getOrNull() ?: return null
        // best is used only for the log line. A window with no detections logs "0.00 via none".
        val best = scored.best()
        Log.d(
            TAG,
            "Scored window $windowStartMs..$windowEndMs: " +
                "%.2f via %s over %d frames, %s".format(
                    Locale.US, best?.score ?: 0f, best?.label ?: "none", scored.frames.size,
                    scored.diagSummary(),
                ),
        )
        // The envelope is produced even when every frame has an empty detection list.
        return encodeEnvelope(scored)
    }

    /** Releases the detector and the text recognizer. */
    fun shutdown() {
        // Both references are cleared, so a later score lazily recreates them. The failure flags
        // are not reset here.
        detector?.close()
        detector = null
        textRecognizer?.close()
        textRecognizer = null
    }

    private fun score(
        windowStartMs: Long,
        windowEndMs: Long,
        eventStartMs: Long,
        eventEndMs: Long,
        trackAnchorsMs: List<Long>,
        tappedFrames: List<BurstFrameTap.TappedFrame>,
        bibCropMode: BibCropMode,
    ): ScoredFrames? {
        // Without the model the frames are still scored, with no detections.
        val activeDetector = obtainDetector()

        // Example: with no anchors or one anchor the burst budget is 48 bands, and with three
        // anchors it is 144. The budget is shared by all frames through ocrCrops.
        val maxOcrCrops = (MAX_OCR_CROPS_PER_BURST * maxOf(1, trackAnchorsMs.size))

        // Timing stats go to logcat and a local JSONL file in filesDir.
        val perf = ScorePerf()

        // These three accumulators live across all frames, and the local observe function adds to
        // them.
        val observations = ArrayList<FrameObservation>()
        var ocrCrops = 0
        val rawTokens = ArrayList<String>()

        // The caller owns source and recycles it. observe recycles only the ARGB_8888 copy it may
        // make.
        fun observe(source: Bitmap, epochMs: Long) {
            // Detect on an ARGB_8888 copy when the frame has another config.
            val bitmap =
                if (source.config == Bitmap.Config.ARGB_8888) source
                else source.copy(Bitmap.Config.ARGB_8888, false) ?: source
            try {
                val detectStartNs = System.nanoTime()
                // When no detector is available, orEmpty yields no detections and the frame is
                // still recorded. The detect time is logged either way.
                val detections = activeDetector?.detect(TensorImage.fromBitmap(bitmap)).orEmpty()
                perf.detectMs.add((System.nanoTime() - detectStartNs) / 1_000_000)

                // Keep each detection's best racer label, then the highest-scoring
                // detections of the frame.
                val racers = detections
                    .mapNotNull { detection ->
                        detection.categories
                            .mapNotNull { category ->
                                category.label?.lowercase(Locale.US)
                                    ?.takeIf { it in RACER_LABELS }
                                    ?.let { it to category.score }
                            }
                            .maxByOrNull { it.second }
                            ?.let { (label, racerScore) ->
                                Racer(label, racerScore, detection.boundingBox)
                            }
                    }
                    .sortedByDescending { it.score }
                    .take(MAX_DETECTIONS_PER_FRAME)

                // Read bibs from the bands of the top-scoring persons, within the
                // per-frame and per-burst caps.
                val frameReads = mutableListOf<FrameRead>()
                // The key is the pair of detection index and number, so the same number found in a
                // person's torso, plate and bike bands is recorded once. The same number on two
                // different persons is kept for each.
                val readNumbers = mutableSetOf<Pair<Int, String>>()
                // Counts persons whose bands were tried, not persons with successful reads.
                // Because racers is sorted by score, these are the two top-scoring persons with a
                // score of at least 0.35.
                var ocrPersons = 0
                // Each paired bike is read at most once per frame.
                val bikesRead = mutableSetOf<Int>()
                // index is the position in the sorted, truncated racers list. It is the same index
                // as in the frame's detections list, so FrameRead.det points into that list.
                racers.forEachIndexed { index, racer ->
                    if (racer.label != "person") return@forEachIndexed
                    if (racer.score < OCR_MIN_PERSON_SCORE) return@forEachIndexed
                    if (ocrPersons >= MAX_OCR_PERSONS_PER_FRAME) return@forEachIndexed
                    // Once the burst budget is spent, later persons and frames still get their
                    // detections but no OCR.
                    if (ocrCrops >= maxOcrCrops) return@forEachIndexed
                    ocrPersons++
                    for (band in cropBands(
                        racers.map { it.label },
                        racers.map {
                            floatArrayOf(it.box.left, it.box.top, it.box.right, it.box.bottom)
                        },
                        index,
                        bitmap.width,
                        bitmap.height,
                        bikesClaimed = bikesRead,
                        mode = bibCropMode,
                    )) {
                        // The budget is checked before each band, so a person's bands can be cut
                        // off partway through.
                        if (ocrCrops >= maxOcrCrops) break
                        val bandStartNs = System.nanoTime()
                        val outcome = readBibDigits(bitmap, band.bounds)
                        // attempted is false only when no recognizer exists. Such bands cost no
                        // budget and record no OCR time.
                        if (outcome.attempted) {
                            perf.recordOcr(band.region, (System.nanoTime() - bandStartNs) / 1_000_000)
                        }
                        if (!outcome.attempted) continue
                        ocrCrops++
                        if (rawTokens.size < MAX_RAW_TOKENS) {
                            // Takes only what fits in the remaining room. Example: with 10 tokens
                            // already stored, only 2 more are taken from this band.
                            rawTokens += outcome.rawTokens.take(MAX_RAW_TOKENS - rawTokens.size)
                        }
                        // Sorted so the attribution does not depend on the order
                        // in which the OCR engine lists its results.
                        for (number in outcome.reads.sorted()) {
                            // Set.add returns false for a pair already seen in this frame, which
                            // skips the duplicate read.
                            if (readNumbers.add(index to number)) {
                                frameReads += FrameRead(number, index, band.region)
                            }
                        }
                    }
                }

                // Appended for every decoded frame, including frames with no racers. This is what
                // makes the frame count in diagSummary meaningful.
                observations += FrameObservation(
                    epochMs = epochMs,
                    detections = racers.map {
                        FrameDetection(
                            label = it.label,
                            score = it.score,
                            box = normalizeBox(it.box, bitmap.width, bitmap.height),
                        )
                    },
                    reads = frameReads,
                )
            } finally {
                // Identity comparison, so only a copy made inside observe is recycled here. The
                // caller's frame is recycled after observe returns.
                if (bitmap !== source) {
                    bitmap.recycle()
                }
            }
        }

        // At most 24 frames are decoded. They are picked evenly from the taps, and the first and
        // last are always included.
        val tapped = capFrames(tappedFrames, MAX_TOTAL_SCORE_FRAMES)
        for (tap in tapped) {
            // Decode time is counted even for a tap whose decode returns null. Such a frame is
            // skipped and adds no observation.
            val frame = perf.timedDecode { tap.decodeBitmap() } ?: continue
            try {
                observe(frame, tap.epochMs)
            } finally {
                frame.recycle()
            }
        }
        // Reached only when the list was empty or every decode returned null. No perf line is
        // emitted in that case.
        if (observations.isEmpty()) {
            Log.d(TAG, "score skip: no tapped frames in window")
            return null
        }
        // The bursts field uses the same at-least-one anchor count that sized the OCR budget.
        emitPerf(
            perf.line(
                "$windowStartMs..$windowEndMs", "tap", observations.size,
                maxOf(1, trackAnchorsMs.size), thermalStatus(),
            )
        )
        // Passes rawTokens, which holds at most MAX_RAW_TOKENS entries for the whole burst.
        return ScoredFrames(observations, rawTokens, sampleSource = "tap")
    }

    /**
     * box is in frame pixels, taken directly from the detector's bounding box.
     */
    private class Racer(val label: String, val score: Float, val box: RectF)

    /**
     * attempted separates "no recognizer" from "read but found nothing". Only an attempted read
     * consumes the OCR budget.
     */
    private class OcrOutcome(
        val attempted: Boolean,
        val reads: Set<String>,
        val rawTokens: List<String>,
    ) {
        companion object {
            val NOT_ATTEMPTED = OcrOutcome(false, emptySet(), emptyList())
        }
    }

    /** Per-burst timing accumulator behind the local ScoringPerf JSONL line. */
    private class ScorePerf {
        /**
         * Set when score creates this object, so total_ms covers decoding, detection, OCR and the
         * gaps between them.
         */
        val startNs = System.nanoTime()
        var decodeMs = 0L
        /**
         * These capacities are only initial sizes, and the lists grow past them.
         */
        val detectMs = ArrayList<Long>(MAX_FRAMES * 2)
        val ocrMs = ArrayList<Long>(MAX_OCR_CROPS_PER_BURST)
        val ocrMsByRegion = HashMap<String, Long>()
        val ocrNByRegion = HashMap<String, Int>()

        fun <T> timedDecode(block: () -> T): T {
            val startNs = System.nanoTime()
            try {
                return block()
            } finally {
                // Placed in finally so that time spent in a decode that throws is still added.
                decodeMs += (System.nanoTime() - startNs) / 1_000_000
            }
        }

        fun recordOcr(region: String, ms: Long) {
            ocrMs.add(ms)
            ocrMsByRegion[region] = (ocrMsByRegion[region] ?: 0L) + ms
            ocrNByRegion[region] = (ocrNByRegion[region] ?: 0) + 1
        }

        /**
         * Example of fps: 8 frames in 2000 ms gives round(80000 / 2000) / 10 = 4.0. When totalMs
         * is 0 it reports 0.0 instead of dividing.
         */
        fun line(window: String, source: String, frames: Int, bursts: Int, thermal: Int): String {
            val totalMs = (System.nanoTime() - startNs) / 1_000_000
            return JSONObject()
                .put("at", System.currentTimeMillis())
                .put("window", window)
                .put("src", source)
                .put("frames", frames)
                .put("bursts", bursts)
                .put("total_ms", totalMs)
                .put(
                    "fps",
                    if (totalMs > 0) Math.round(frames * 10000.0 / totalMs) / 10.0 else 0.0,
                )
                .put("decode_ms", decodeMs)
                .put("detect_n", detectMs.size)
                .put("detect_ms_sum", detectMs.sum())
                .put("detect_ms_max", detectMs.maxOrNull() ?: 0L)
                .put("ocr_n", ocrMs.size)
                .put("ocr_ms_sum", ocrMs.sum())
                .put("ocr_ms_max", ocrMs.maxOrNull() ?: 0L)
                .put("ocr_n_by_region", JSONObject(ocrNByRegion))
                .put("ocr_ms_by_region", JSONObject(ocrMsByRegion))
                .put("thermal", thermal)
                .toString()
        }
    }

    /**
     * When the file passes PERF_FILE_MAX_BYTES (512 KiB) it is renamed to a ".old" file, and
     * appendText then starts a new one. I/O errors are logged and never stop scoring.
     */
    private fun emitPerf(line: String) {
        Log.i(PERF_TAG, line)
        try {
            val file = File(context.filesDir, PERF_FILE_NAME)
            if (file.length() > PERF_FILE_MAX_BYTES) {
                file.renameTo(File(context.filesDir, "$PERF_FILE_NAME.old"))
            }
            file.appendText(line + "\n")
        } catch (e: Exception) {
            Log.w(TAG, "perf file write failed", e)
        }
    }

    /**
     * Gives the PowerManager thermal status on API 29 and above. It gives -1 on older devices,
     * when the service is unavailable, or on any exception.
     */
    private fun thermalStatus(): Int =
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                context.getSystemService(PowerManager::class.java)?.currentThermalStatus ?: -1
            } else {
                -1
            }
        } catch (_: Exception) {
            -1
        }

    /** Crops [bounds] from the frame, upscales short crops and reads bib numbers
     * through on-device text recognition. A failed read counts as attempted with
     * no results. */
    private fun readBibDigits(frame: Bitmap, bounds: IntArray): OcrOutcome {
        // This is the only path that returns a result that was not attempted.
        val recognizer = obtainRecognizer() ?: return OcrOutcome.NOT_ATTEMPTED
        val crop = Rect(bounds[0], bounds[1], bounds[2], bounds[3])
        val reads = mutableSetOf<String>()
        val rawTokens = mutableListOf<String>()
        var scaled: Bitmap? = null
        var cropped: Bitmap? = null
        return try {
            // The crop rectangle comes from bandBounds, which clamps it to the frame. Any
            // exception from the crop is still caught below.
            cropped = Bitmap.createBitmap(frame, crop.left, crop.top, crop.width(), crop.height())
            // Upscale short crops toward MIN_CROP_HEIGHT_PX, at most MAX_UPSCALE.
            val upscale = (MIN_CROP_HEIGHT_PX.toFloat() / cropped.height)
                .coerceIn(1f, MAX_UPSCALE)
            val source =
                if (upscale > 1.01f) {
                    scaled = Bitmap.createScaledBitmap(
                        cropped,
                        (cropped.width * upscale).roundToInt(),
                        (cropped.height * upscale).roundToInt(),
                        true,
                    )
                    scaled
                } else {
                    cropped
                }
            // Blocks the calling thread for up to 10 seconds. Tasks.await throws on timeout and
            // when called on the main thread. Either way the catch below turns it into an
            // attempted, empty result.
            val result = Tasks.await(
                recognizer.process(InputImage.fromBitmap(source, 0)),
                OCR_TIMEOUT_SECONDS,
                TimeUnit.SECONDS,
            )
            // Every element's text goes into the raw tokens, whether or not it parses. bibNumberIn
            // decides which texts count as bib reads.
            for (block in result.textBlocks) {
                for (line in block.lines) {
                    for (element in line.elements) {
                        rawTokens += element.text
                        bibNumberIn(element.text)?.let { reads += it }
                    }
                }
            }
            OcrOutcome(attempted = true, reads = reads, rawTokens = rawTokens)
        } catch (error: Throwable) {
            Log.w(TAG, "Bib OCR failed", error)
            OcrOutcome(attempted = true, reads = emptySet(), rawTokens = emptyList())
        } finally {
            // Recycled in finally, so both bitmaps are freed whether the read succeeds or fails.
            scaled?.recycle()
            cropped?.recycle()
        }
    }

    /**
     * Synchronized on the instance, so concurrent score calls cannot load the model twice.
     */
    @Synchronized
    private fun obtainDetector(): ObjectDetector? {
        detector?.let { return it }
        if (detectorFailed) return null
        return runCatching {
            val options = ObjectDetector.ObjectDetectorOptions.builder()
                .setScoreThreshold(0.01f)  // low: racer labels are filtered after detection
                .setMaxResults(MAX_DETECTIONS_PER_FRAME)
                .setBaseOptions(
                    BaseOptions.builder().setNumThreads(2).build(),
                )
                .build()
            // Loads the model from app assets and caches it in detector before returning it.
            ObjectDetector.createFromFileAndOptions(context, MODEL_ASSET, options)
                .also { detector = it }
        }.onSuccess { Log.d(TAG, "Model loaded: $MODEL_ASSET") }
            .onFailure { error ->
                Log.e(TAG, "Model load failed; evidence will carry no detections", error)
                // The failure is sticky. Later calls return null at once, without trying the load
                // again.
                detectorFailed = true
            }.getOrNull()
    }

    @Synchronized
    private fun obtainRecognizer(): TextRecognizer? {
        textRecognizer?.let { return it }
        if (textRecognizerFailed) return null
        return runCatching {
            // The client is cached, so every crop reuses one recognizer until shutdown.
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).also {
                textRecognizer = it
            }
        }.onFailure { error ->
            Log.e(TAG, "Text recognizer init failed; evidence will carry no bib reads", error)
            textRecognizerFailed = true
        }.getOrNull()
    }

    companion object {
        /**
         * Written as "model" in the envelope through ScoredFrames.modelId.
         */
        const val MODEL_ID = "efficientdet_lite1_coco"
        const val MAX_TOTAL_SCORE_FRAMES = 24

        const val REGION_TORSO = "torso"
        const val REGION_PLATE = "plate"
        const val REGION_BIKE = "bike"

        private const val TAG = "BurstScorer"
        private const val PERF_TAG = "ScoringPerf"
        private const val PERF_FILE_NAME = "scoring_perf.jsonl"
        /**
         * 512 KiB. When the file passes this size, emitPerf rotates it to the ".old" file.
         */
        private const val PERF_FILE_MAX_BYTES = 524_288L
        private const val MODEL_ASSET = "efficientdet_lite1.tflite"

        private const val MAX_FRAMES = 12
        private const val DENSE_STEP_MS = 150L
        private const val MIN_WINDOW_MS = 500L
        private const val MAX_DETECTIONS_PER_FRAME = 10
        private const val MAX_RAW_TOKENS = 12
        // OCR band budget per burst, multiplied by the number of track anchors.
        private const val MAX_OCR_CROPS_PER_BURST = 48
        private const val MAX_OCR_PERSONS_PER_FRAME = 2
        private const val OCR_MIN_PERSON_SCORE = 0.35f
        private const val OCR_TIMEOUT_SECONDS = 10L
        private const val MAX_UPSCALE = 4f
        private const val MIN_CROP_HEIGHT_PX = 512
        private const val MIN_CROP_SIDE_PX = 24

        /**
         * A person box shorter than this yields neither a torso band nor a plate band.
         */
        private const val MIN_PERSON_HEIGHT_PX = 92

        /**
         * Example: a person box 400 px tall gives a torso band from 48 px to 248 px below the box
         * top, widened by 10 % of the box width on each side.
         */
        private const val TORSO_TOP_FRACTION = 0.12f
        private const val TORSO_BOTTOM_FRACTION = 0.62f
        private const val TORSO_WIDEN_FRACTION = 0.10f

        /**
         * The plate band overlaps the lower part of the torso band, from 55 % to 85 % of the
         * height, and is widened by 25 % of the width on each side.
         */
        private const val PLATE_TOP_FRACTION = 0.55f
        private const val PLATE_BOTTOM_FRACTION = 0.85f
        private const val PLATE_WIDEN_FRACTION = 0.25f

        /**
         * The bike band is the top 40 % of the bike box, with no widening. It needs a bike box at
         * least 60 px tall.
         */
        private const val BIKE_TOP_FRACTION = 0.0f
        private const val BIKE_BOTTOM_FRACTION = 0.4f
        private const val BIKE_WIDEN_FRACTION = 0.0f
        private const val MIN_BIKE_HEIGHT_PX = 60

        private val BIKE_LABELS = setOf("bicycle", "motorcycle")

        /**
         * Example: "#352," matches and gives 352. "12345" is rejected because it has five digits,
         * and "A352" is rejected because a letter sits outside the group.
         */
        private val BIB_PATTERN = Regex("^[^0-9A-Za-z]*([0-9]{1,4})[^0-9A-Za-z]*$")
        /**
         * Matches 1 to 4 digits, then optional spaces, dashes, underscores or dots, then a single
         * letter. Example: "352-D" gives digits "352", delimiter "-" and letter 'D'.
         */
        private val TEAM_SUFFIX_PATTERN =
            Regex("""^[^0-9A-Za-z]*([0-9]{1,4})([\s\-–—_.]*)([A-Za-z])[^0-9A-Za-z]*$""")
        /**
         * Letters that OCR can confuse with digits. They are folded only when digits already
         * dominate the token.
         */
        private val CONFUSABLE_DIGITS = mapOf(
            'O' to '0', 'o' to '0', 'D' to '0',
            'I' to '1', 'i' to '1', 'l' to '1',
            'Z' to '2', 'z' to '2',
            'S' to '5', 's' to '5',
            'G' to '6', 'B' to '8',
        )

        private val RACER_LABELS = setOf("person", "bicycle", "motorcycle")

        /**
         * bounds holds left, top, right and bottom in pixels, clamped to the frame by bandBounds.
         */
        internal class CropBand(val region: String, val bounds: IntArray)

        /**
         * Bands to read for one person box: torso always, plate and the paired
         * bike when [mode] includes them. [bikesClaimed] makes each paired bike
         * be read only once, across bands and people.
         */
        internal fun cropBands(
            labels: List<String>,
            boxes: List<FloatArray>,
            personIndex: Int,
            frameWidth: Int,
            frameHeight: Int,
            bikesClaimed: MutableSet<Int> = mutableSetOf(),
            mode: BibCropMode = BibCropMode.DEFAULT,
        ): List<CropBand> {
            // The torso band is always tried. It is dropped when bandBounds returns null for a
            // short box or a small band.
            val box = boxes[personIndex]
            val bands = mutableListOf<CropBand>()
            bandBounds(box, frameWidth, frameHeight, TORSO_TOP_FRACTION,
                TORSO_BOTTOM_FRACTION, TORSO_WIDEN_FRACTION, MIN_PERSON_HEIGHT_PX)
                ?.let { bands += CropBand(REGION_TORSO, it) }
            if (mode.includes(REGION_PLATE)) {
                bandBounds(box, frameWidth, frameHeight, PLATE_TOP_FRACTION,
                    PLATE_BOTTOM_FRACTION, PLATE_WIDEN_FRACTION, MIN_PERSON_HEIGHT_PX)
                    ?.let { bands += CropBand(REGION_PLATE, it) }
            }
            if (mode.includes(REGION_BIKE)) {
                val bike = pairedBikeIndex(labels, boxes, personIndex)
                // bikesClaimed is shared by all persons in the frame. Set.add returns false when
                // an earlier person already paired with this bike, so its band is not read twice.
                if (bike >= 0 && bikesClaimed.add(bike)) {
                    bandBounds(boxes[bike], frameWidth, frameHeight, BIKE_TOP_FRACTION,
                        BIKE_BOTTOM_FRACTION, BIKE_WIDEN_FRACTION, MIN_BIKE_HEIGHT_PX)
                        ?.let { bands += CropBand(REGION_BIKE, it) }
                }
            }
            return bands
        }

        /** The bicycle/motorcycle box overlapping the person box the most, or -1. */
        internal fun pairedBikeIndex(
            labels: List<String>,
            boxes: List<FloatArray>,
            personIndex: Int,
        ): Int {
            // Returns the index of the bike with the largest intersection area with the person
            // box. On a tie the earlier index wins, because the comparison is strict. Boxes that
            // do not overlap are skipped.
            val box = boxes[personIndex]
            var best = -1
            var bestInter = 0f
            for (i in labels.indices) {
                if (i == personIndex || labels[i] !in BIKE_LABELS) continue
                val b = boxes[i]
                val w = minOf(box[2], b[2]) - maxOf(box[0], b[0])
                val h = minOf(box[3], b[3]) - maxOf(box[1], b[1])
                if (w <= 0f || h <= 0f) continue
                val inter = w * h
                if (inter > bestInter) {
                    bestInter = inter
                    best = i
                }
            }
            return best
        }

        /**
         * Caps a list to [cap] items spread evenly across it. No-op at or below
         * the cap or when cap <= 0.
         */
        internal fun <T> capFrames(items: List<T>, cap: Int): List<T> {
            // Example: with 30 items and a cap of 24, item k is at index round(k * 29 / 23), which
            // gives 0, 1, 3 and so on up to 29. The LinkedHashSet drops items that are equal, so a
            // list with repeated elements can come back shorter than the cap. With a cap of 1 the
            // division is 0.0 / 0, and Math.round turns that NaN into index 0.
            val n = items.size
            if (cap <= 0 || n <= cap) return items
            val selected = LinkedHashSet<T>()
            for (k in 0 until cap) {
                selected.add(items[Math.round(k * ((n - 1).toDouble()) / (cap - 1)).toInt()])
            }
            return selected.toList()
        }

        /**
         * Takes the torso band from separate pixel edges instead of an array, using the same
         * fractions as cropBands.
         */
        internal fun torsoBounds(
            boxLeft: Float,
            boxTop: Float,
            boxRight: Float,
            boxBottom: Float,
            frameWidth: Int,
            frameHeight: Int,
        ): IntArray? = bandBounds(
            floatArrayOf(boxLeft, boxTop, boxRight, boxBottom),
            frameWidth, frameHeight, TORSO_TOP_FRACTION, TORSO_BOTTOM_FRACTION,
            TORSO_WIDEN_FRACTION, MIN_PERSON_HEIGHT_PX,
        )

        /**
         * Takes the plate band from separate pixel edges, with the plate fractions and the person
         * minimum height.
         */
        internal fun plateBounds(
            boxLeft: Float,
            boxTop: Float,
            boxRight: Float,
            boxBottom: Float,
            frameWidth: Int,
            frameHeight: Int,
        ): IntArray? = bandBounds(
            floatArrayOf(boxLeft, boxTop, boxRight, boxBottom),
            frameWidth, frameHeight, PLATE_TOP_FRACTION, PLATE_BOTTOM_FRACTION,
            PLATE_WIDEN_FRACTION, MIN_PERSON_HEIGHT_PX,
        )

        /**
         * Takes the bike band from separate pixel edges, using the smaller bike minimum height.
         */
        internal fun bikeBandBounds(
            boxLeft: Float,
            boxTop: Float,
            boxRight: Float,
            boxBottom: Float,
            frameWidth: Int,
            frameHeight: Int,
        ): IntArray? = bandBounds(
            floatArrayOf(boxLeft, boxTop, boxRight, boxBottom),
            frameWidth, frameHeight, BIKE_TOP_FRACTION, BIKE_BOTTOM_FRACTION,
            BIKE_WIDEN_FRACTION, MIN_BIKE_HEIGHT_PX,
        )

        /**
         * A band of the detector box: top/bottom as fractions of its height,
         * widened on both sides by a fraction of its width, clamped to the frame.
         * Null when the box is too short or the band too small to read.
         */
        internal fun bandBounds(
            box: FloatArray,
            frameWidth: Int,
            frameHeight: Int,
            topFraction: Float,
            bottomFraction: Float,
            widenFraction: Float,
            minBoxHeightPx: Int,
        ): IntArray? {
            // Example: box (100, 200, 200, 600) is 400 px tall. The torso band is top 200 + 48 =
            // 248, bottom 200 + 248 = 448, widened by 10 px on each side, which gives [90, 248,
            // 210, 448].
            val boxHeight = box[3] - box[1]
            if (boxHeight < minBoxHeightPx) return null
            val top = box[1] + boxHeight * topFraction
            val bottom = box[1] + boxHeight * bottomFraction
            val widen = (box[2] - box[0]) * widenFraction
            // toInt truncates after clamping, so an edge can never fall outside 0..frameWidth or
            // 0..frameHeight.
            val left = maxOf(0f, box[0] - widen).toInt()
            val right = minOf(frameWidth.toFloat(), box[2] + widen).toInt()
            val topPx = maxOf(0f, top).toInt()
            val bottomPx = minOf(frameHeight.toFloat(), bottom).toInt()
            // The band must be at least 24 px on each side after clamping. A box near the frame
            // edge can fail this even when the box itself is tall enough.
            if (right - left < MIN_CROP_SIDE_PX || bottomPx - topPx < MIN_CROP_SIDE_PX) {
                return null
            }
            return intArrayOf(left, topPx, right, bottomPx)
        }

        /**
         * Examples: "352A" gives 352 through the team suffix. "3S2" has 2 digits and 1 letter, so
         * it folds to "352". "SO" has no digits and gives null. "0042" gives "42". "000" gives
         * null.
         */
        internal fun bibNumberIn(token: String): String? {
            val trimmed = token.trim()
            // The team suffix is tried first. "352D" fails that check, because 'D' is confusable
            // and has no delimiter, so it falls through and folds to "3520".
            teamSuffixNumberIn(trimmed)?.let { return it }
            var candidate = trimmed
            // Confusable letters are folded into digits only when digits already
            // dominate the token.
            val letters = trimmed.count { it.isLetter() }
            val digitCount = trimmed.count { it.isDigit() }
            if (letters > 0 && digitCount >= letters && digitCount >= 1) {
                candidate = trimmed.map { CONFUSABLE_DIGITS[it] ?: it }.joinToString("")
            }
            val match = BIB_PATTERN.matchEntire(candidate) ?: return null
            val digits = match.groupValues[1]
            if (digits.all { it == '0' }) return null
            // Leading zeros are dropped.
            return digits.trimStart('0').ifEmpty { digits }
        }

        /**
         * A number followed by a team letter ("352 D", "352-D") reads as the
         * number. Without a delimiter, a letter that is a confusable digit is not
         * taken as a suffix.
         */
        private fun teamSuffixNumberIn(token: String): String? {
            val match = TEAM_SUFFIX_PATTERN.matchEntire(token) ?: return null
            val digits = match.groupValues[1]
            val delimiter = match.groupValues[2]
            val letter = match.groupValues[3].single()
            // With no delimiter, a confusable letter such as 'S' in "35S" is not taken as a
            // suffix, so the token can fold to "355" instead.
            if (delimiter.isEmpty() && letter in CONFUSABLE_DIGITS) return null
            if (digits.all { it == '0' }) return null
            return digits.trimStart('0').ifEmpty { digits }
        }

        /**
         * Passes the RectF edges through in pixels to the overload that normalises by frame size.
         */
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
            // A frame size of zero or less gives an all-zero box instead of dividing by zero.
            if (width <= 0 || height <= 0) return listOf(0f, 0f, 0f, 0f)
            val left = (boxLeft / width).coerceIn(0f, 1f)
            val top = (boxTop / height).coerceIn(0f, 1f)
            val right = (boxRight / width).coerceIn(0f, 1f)
            val bottom = (boxBottom / height).coerceIn(0f, 1f)
            // Example: box (100, 200, 200, 600) in a 400×800 frame gives [0.25, 0.25, 0.25, 0.5].
            return listOf(left, top, right - left, bottom - top)
        }

        fun encodeEnvelope(scored: ScoredFrames): String =
            JSONObject()
                .put("model", scored.modelId)
                .put("source", scored.sampleSource)
                .put("diag", scored.diagSummary())
                .put("frames", JSONArray(encodeMlFrames(scored)))
                .toString()

        fun encodeMlFrames(scored: ScoredFrames): String {
            val framesArray = JSONArray()
            for (frame in scored.frames) {
                val detections = JSONArray()
                for (det in frame.detections) {
                    val box = JSONArray()
                    // Box values are rounded to 4 decimals and scores to 3, which keeps the
                    // envelope compact.
                    for (v in det.box) box.put(Math.round(v * 10_000.0) / 10_000.0)
                    detections.put(JSONObject()
                        .put("label", det.label)
                        .put("score", Math.round(det.score * 1000.0) / 1000.0)
                        .put("box", box))
                }
                val frameJson = JSONObject()
                    .put("t", frame.epochMs)
                    .put("detections", detections)
                // The "reads" key is present only on frames that have at least one read.
                if (frame.reads.isNotEmpty()) {
                    val reads = JSONArray()
                    for (read in frame.reads) {
                        reads.put(JSONObject()
                            .put("number", read.number)
                            .put("det", read.det)
                            .put("region", read.region))
                    }
                    frameJson.put("reads", reads)
                }
                framesArray.put(frameJson)
            }
            return framesArray.toString()
        }
    }

    /**
     * det is the index of the person detection in the same frame's detections list. number has its
     * leading zeros stripped by bibNumberIn.
     */
    data class FrameRead(
        val number: String,
        val det: Int,
        /** Which band produced it: "torso" / "plate" / "bike". */
        val region: String = REGION_TORSO,
    )
}
