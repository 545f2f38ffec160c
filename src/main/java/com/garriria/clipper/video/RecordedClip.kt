/*
 * Holds a recorded video file with epoch-millisecond bounds for both the clip and its event, and
 * renders each bound as a UTC timestamp string.
 */
package com.garriria.clipper.video

import java.io.File
import java.time.Instant

data class RecordedClip(
    val file: File,
    val clipStartedAtEpochMillis: Long,
    val clipEndedAtEpochMillis: Long,
    val eventStartedAtEpochMillis: Long,
    val eventEndedAtEpochMillis: Long,
    val continuesPreviousClip: Boolean = false,
    val captureIntent: CaptureIntent = CaptureIntent.EVENT,
) {
    /**
     * Recomputed on every read through Instant.toString, giving ISO-8601 UTC text; for example,
     * 1500 becomes 1970-01-01T00:00:01.500Z.
     */
    val clipStartedAtUtc: String get() = Instant.ofEpochMilli(clipStartedAtEpochMillis).toString()
    val clipEndedAtUtc: String get() = Instant.ofEpochMilli(clipEndedAtEpochMillis).toString()
    val eventStartedAtUtc: String get() = Instant.ofEpochMilli(eventStartedAtEpochMillis).toString()
    val eventEndedAtUtc: String get() = Instant.ofEpochMilli(eventEndedAtEpochMillis).toString()
}
