package com.garriria.clipper.capture

import android.os.Handler
import android.os.SystemClock
import androidx.camera.core.ImageProxy
import com.garriria.clipper.detection.TrackRecorder
import com.garriria.clipper.racer.RacerDetector
import com.garriria.clipper.racer.RacerSettings

/**
 * Passes camera frames through a [RacerDetector]:
 * - [DETECTION_FRAME_DIVISOR] analyzes every Nth frame for detection.
 * - [paused] skips [RacerDetector] analysis.
 *
 * When a racer is detected, drives the [events] callbacks to update event status. Once no racer
 * has been detected for more than [EVENT_HOLD_MS], a frame without a racer fires
 * [EventSink.onEventEnded].
 */
class RecordDetectionPipeline(
    racerSettings: RacerSettings,
    private val mainHandler: Handler,
    private val events: EventSink,
) {

    /** Receives notice of event start and end. */
    interface EventSink {
        fun onEventTriggered()
        fun onEventEnded()
    }

    /** Per-frame UI update carrying the detector result. */
    data class Update(val result: RacerDetector.Result)

    val trackRecorder = TrackRecorder()

    private val racerDetector = RacerDetector(racerSettings).also { it.trackListener = trackRecorder }

    @Volatile
    var updateListener: ((Update) -> Unit)? = null

    private var lastDetectionElapsedMs = 0L

    // Set while paused so the detector's tracking state is cleared when analysis resumes
    // (see [RacerDetector.reset]).
    private var trackerNeedsReset = false

    @Volatile
    var paused: Boolean = false
        set(value) {
            // Writing the same value again does nothing, so each pause fires onEventEnded once.
            if (field == value) return
            field = value
            // Unpausing fires nothing. The next racer detection triggers the event again.
            if (value) events.onEventEnded()
        }

    fun analyze(
        proxy: ImageProxy,
        frameEpochMs: Long,
    ): Boolean {
        // Skip this frame while paused, request tracker reset for resume.
        if (paused) {
            trackerNeedsReset = true
            return false
        }

        // Throttle detection rate by calling the detector for every other frame only.
        if (frameCount++ % DETECTION_FRAME_DIVISOR == 0L) {
            // The reset is deferred to the next frame that reaches the detector, so it runs just
            // before the first analysis after resume.
            if (trackerNeedsReset) {
                racerDetector.reset()
                trackerNeedsReset = false
            }
            val result = racerDetector.analyze(proxy, frameEpochMs)
            trackRecorder.onFrame(frameEpochMs)
            // Deliver the result on the main thread.
            mainHandler.post { deliver(Update(result), result.isRacer) }
            // True only when the detector ran. Paused and throttled frames return false.
            return true
        } else {
            // Skip this frame and save CPU time.
            return false
        }
    }

    // Counts incoming frames for the detection throttle.
    private var frameCount = 0L

    /** Clears the detector's tracking state. */
    fun reset() {
        racerDetector.reset()
    }

    private fun deliver(update: Update, isRacer: Boolean) {
        // A result posted before the pause can still arrive after it. Dropping it keeps the result
        // from re-triggering an event already ended.
        if (paused) return
        applyDetection(isRacer)
        updateListener?.invoke(update)
    }

    // Marks the event as started in response to a valid racer detection, then marks the
    // event as ended when no racer has been detected for longer than the hold time.
    private fun applyDetection(isRacer: Boolean) {
        if (isRacer) {
            // This fires on every racer frame, not only the first of an event.
            events.onEventTriggered()
            lastDetectionElapsedMs = SystemClock.elapsedRealtime()
        } else if (SystemClock.elapsedRealtime() - lastDetectionElapsedMs > EVENT_HOLD_MS) {
            events.onEventEnded()
        }
    }

    companion object {
        /** Process every Nth frame through the [RacerDetector]. */
        const val DETECTION_FRAME_DIVISOR = 2L

        /** Time the event continues after the last racer detection. */
        const val EVENT_HOLD_MS = 2_000L
    }
}
