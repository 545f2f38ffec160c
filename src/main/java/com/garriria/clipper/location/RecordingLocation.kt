package com.garriria.clipper.location

import java.time.Instant

/**
 * A single best-effort location fix for a recording.
 */
data class RecordingLocation(
    val latitude: Double,
    val longitude: Double,
    /** Horizontal accuracy in meters. */
    val accuracyMeters: Float,
    val altitudeMeters: Double?,
    val bearingDegrees: Float?,
    val speedMetersPerSecond: Float?,
    val provider: String?,
    /** When the device fixed this position, epoch millis. */
    val fixTimeEpochMillis: Long,
    /** When this app acquired it, epoch millis. */
    val capturedAtEpochMillis: Long,
) {
    /** [fixTimeEpochMillis] as ISO-8601 UTC. */
    val fixTimeUtc: String get() = Instant.ofEpochMilli(fixTimeEpochMillis).toString()

    /** [capturedAtEpochMillis] as ISO-8601 UTC. */
    val capturedAtUtc: String get() = Instant.ofEpochMilli(capturedAtEpochMillis).toString()
}
