package com.garriria.clipper.upload

import android.util.Log
import com.garriria.clipper.detection.TrackRecorder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Streaming half of the evidence pipeline: collects the `tracks` and `ml` blocks into the
 * durable [spool] and asks for an upload once a block has been committed. [onSegment] is called
 * once per rotated segment, [pushMl] for each `ml` batch, and [stop] on shutdown.
 *
 * "What has already been pushed" lives here: [TrackRecorder.serializeEndedTracks] reports which
 * of its tracks made it into the serialized block and this class folds exactly those into its
 * pushed set once the block is safely spooled.
 */
class EvidenceStreamer(
    private val recorder: TrackRecorder,
    /** The shared durable spool fragments are written through. */
    private val spool: EvidenceSpool,
    /** Called ONLY after a block was actually committed to the spool. */
    private val scheduleUpload: () -> Unit,
    /**
     * Called with (anchors, windowStartMs, windowEndMs) whenever a flush reports ended tracks.
     * Defaults to none.
     */
    private val onEndedTracks: ((anchors: List<Long>, windowStartMs: Long, windowEndMs: Long) -> Unit)? = null,
) {

    /** Per-track values already pushed — see [TrackRecorder.serializeEndedTracks]. */
    private val pushed = HashMap<Long, Long>()

    /** Call once per rotated segment: sweeps ended tracks into one spooled fragment. */
    fun onSegment() = flush()

    private fun flush(graceMs: Long = DEFAULT_GRACE_MS) {
        try {
            // The recorder receives the current pushed set. ended.pushed holds only the tracks
            // serialized into this block.
            val ended = recorder.serializeEndedTracks(graceMs, pushed)
            val block = ended.block
            if (block == null) {
                // Nothing ready to ship — not an error, not an upload.
                return
            }
            // Each spool entry holds exactly one block, under a single "tracks" key.
            if (spool.enqueue(JSONObject().put("tracks", block))) {
                // Only advance the pushed set once the spool write actually landed: a failed
                // write leaves the tracks eligible for the next flush's block.
                pushed.putAll(ended.pushed)
                scheduleUpload()
            }
            // Ended-track anchors are reported whether or not the spool write succeeded.
            if (ended.anchors.isNotEmpty()) {
                onEndedTracks?.invoke(ended.anchors, ended.windowStartMs, ended.windowEndMs)
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed, so a segment rotation or stop() never throws
            // because of evidence.
            Log.w(TAG, "evidence flush skipped: ${e.message}")
        }
    }

    /**
     * One `ml` batch: the frames JSON is passed through verbatim under the given model id.
     * Nothing happens when [modelId] is null.
     */
    fun pushMl(modelId: String?, mlFramesJson: String) {
        if (modelId == null) return
        try {
            val obj = JSONObject()
                .put("model", modelId)
                .put("frames", JSONArray(mlFramesJson))
            if (spool.enqueue(JSONObject().put("ml", obj))) {
                scheduleUpload()
            }
        } catch (e: Exception) {
            Log.w(TAG, "ml evidence push skipped: ${e.message}")
        }
    }

    /** Final flush with zero grace, then always request an upload. */
    fun stop() {
        // The last sweep passes zero grace instead of DEFAULT_GRACE_MS.
        flush(graceMs = 0L)
        // An upload is requested even when the final flush spooled nothing, so entries from
        // earlier failed drains still get drained.
        scheduleUpload()
    }

    companion object {
        private const val TAG = "EvidenceStreamer"

        /** Grace period passed to the recorder for regular segment flushes. */
        private const val DEFAULT_GRACE_MS = 3_000L
    }
}
