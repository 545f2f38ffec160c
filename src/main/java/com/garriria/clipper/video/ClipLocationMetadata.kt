/*
 * Holds one location fix for a clip and converts it to and from JSON. It can be built by copying a
 * RecordingLocation field by field or rebuilt from a stored object. toJson always writes the
 * required fields and writes optional ones only when non-null. fromJson reads optional keys with
 * the nullable helpers, so absent or JSON-null keys come back as null.
 */
package com.garriria.clipper.video

import com.garriria.clipper.location.RecordingLocation
import org.json.JSONObject

data class ClipLocationMetadata(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val altitudeMeters: Double?,
    val bearingDegrees: Float?,
    val speedMetersPerSecond: Float?,
    val provider: String?,
    val fixTimeEpochMillis: Long,
    val capturedAtEpochMillis: Long
) {
    /**
     * Float values are widened to Double before storing and narrowed back with toFloat in
     * fromJson, so the text can carry extra digits, e.g. 0.1f is written as 0.10000000149011612.
     */
    fun toJson(): JSONObject {
        return JSONObject()
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("accuracy_meters", accuracyMeters.toDouble())
            .put("fix_time_epoch_ms", fixTimeEpochMillis)
            .put("captured_at_epoch_ms", capturedAtEpochMillis)
            .apply {
                // Null optional fields are omitted rather than written as JSON null; fromJson
                // treats an absent key the same as a JSON null.
                altitudeMeters?.let { put("altitude_meters", it) }
                bearingDegrees?.let { put("bearing_degrees", it.toDouble()) }
                speedMetersPerSecond?.let { put("speed_meters_per_second", it.toDouble()) }
                provider?.let { put("provider", it) }
            }
    }

    companion object {
        fun fromRecordingLocation(location: RecordingLocation): ClipLocationMetadata {
            return ClipLocationMetadata(
                latitude = location.latitude,
                longitude = location.longitude,
                accuracyMeters = location.accuracyMeters,
                altitudeMeters = location.altitudeMeters,
                bearingDegrees = location.bearingDegrees,
                speedMetersPerSecond = location.speedMetersPerSecond,
                provider = location.provider,
                fixTimeEpochMillis = location.fixTimeEpochMillis,
                capturedAtEpochMillis = location.capturedAtEpochMillis
            )
        }

        /**
         * The get* calls throw JSONException when a required key is missing or not convertible to
         * a number, so a stored object lacking latitude, longitude, accuracy or either timestamp
         * cannot be read.
         */
        fun fromJson(json: JSONObject): ClipLocationMetadata {
            return ClipLocationMetadata(
                latitude = json.getDouble("latitude"),
                longitude = json.getDouble("longitude"),
                accuracyMeters = json.getDouble("accuracy_meters").toFloat(),
                altitudeMeters = json.optNullableDouble("altitude_meters"),
                bearingDegrees = json.optNullableDouble("bearing_degrees")?.toFloat(),
                speedMetersPerSecond = json.optNullableDouble("speed_meters_per_second")?.toFloat(),
                provider = json.optNullableString("provider"),
                fixTimeEpochMillis = json.getLong("fix_time_epoch_ms"),
                capturedAtEpochMillis = json.getLong("captured_at_epoch_ms")
            )
        }
    }
}
