/*
 * Holds everything recorded about one video clip (file, timing, session, location, upload state,
 * on-device bib detection) and converts it to and from a JSONObject. A record is built with
 * fromClip from a finished RecordedClip, with fallbackFor from a bare file on disk, or with
 * fromJson from stored JSON; toJson writes the form that fromJson reads back. The detection fields
 * are kept as raw JSON text, and derivedMlConfidence and topBib parse that text again on each
 * call. Optional fields that are null are left out of the JSON, not written as null.
 */
package com.garriria.clipper.video

import com.garriria.clipper.location.RecordingLocation
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Four timestamp pairs are kept separately because their sources differ: fromClip copies clip and
 * event times, fallbackFor infers them from the file, and fromJson falls back to
 * recorded_at_epoch_ms for any that are missing.
 */
data class ClipMetadata(
    val filePath: String,
    val fileName: String,
    val clipId: String?,
    val recordingSessionId: String?,
    val sessionClipIndex: Int?,
    val recordedAtEpochMillis: Long,
    val clipStartedAtEpochMillis: Long,
    val clipEndedAtEpochMillis: Long,
    val eventStartedAtEpochMillis: Long,
    val eventEndedAtEpochMillis: Long,
    val location: ClipLocationMetadata?,
    val syncStatus: ClipSyncStatus,
    val syncUpdatedAtEpochMillis: Long,
    val syncMessage: String?,
    val uploadWorkId: String?,
    // On-device ML bib detection (null when absent)
    val detectionMode: String? = null,
    val mlModel: String? = null,
    val mlFrames: String? = null, // raw JSON array of per-frame detections
    // Bib detection diagnostics text
    val mlBibDiag: String? = null,
    // Per-track detection stats as a raw JSON object
    val detectionTracks: String? = null,
    // Encoded upload work input (UploadWorker.encodeInput), if any
    val uploadInputBlob: String? = null,
    // Capture intent; EVENT unless set otherwise
    val captureIntent: CaptureIntent = CaptureIntent.EVENT
) {
    fun toJson(): JSONObject {
        // Required keys are put first; the also block then adds each optional key only when its
        // value is non-null.
        return JSONObject()
            .put("file_path", filePath)
            .put("file_name", fileName)
            .put("recorded_at_epoch_ms", recordedAtEpochMillis)
            .put("clip_started_at_epoch_ms", clipStartedAtEpochMillis)
            .put("clip_ended_at_epoch_ms", clipEndedAtEpochMillis)
            .put("event_started_at_epoch_ms", eventStartedAtEpochMillis)
            .put("event_ended_at_epoch_ms", eventEndedAtEpochMillis)
            .put("sync_status", syncStatus.storageValue)
            .put("sync_updated_at_epoch_ms", syncUpdatedAtEpochMillis)
            .also { json ->
                clipId?.let { json.put("clip_id", it) }
                recordingSessionId?.let { json.put("recording_session_id", it) }
                sessionClipIndex?.let { json.put("session_clip_index", it) }
                location?.let { json.put("location", it.toJson()) }
                syncMessage?.let { json.put("sync_message", it) }
                uploadWorkId?.let { json.put("upload_work_id", it) }
                uploadInputBlob?.let { json.put("upload_input_blob", it) }
                detectionMode?.let { json.put("detection_mode", it) }
                mlModel?.let { json.put("ml_model", it) }
                // The frame log is parsed so it is stored as a nested array rather than a quoted
                // string; text that is not a valid JSON array throws out of toJson here.
                mlFrames?.let { json.put("ml_frames", JSONArray(it)) }
                mlBibDiag?.let { json.put("ml_bib_diag", it) }
                // Same as ml_frames: the stored text must be a valid JSON object, or the parse
                // throws.
                detectionTracks?.let { json.put("detection_tracks", JSONObject(it)) }
                // EVENT clips omit the field.
                if (captureIntent != CaptureIntent.EVENT) {
                    json.put("capture_intent", captureIntent.wireValue)
                }
            }
    }

    /** Best per-frame detection confidence, derived from the raw frame log. */
    fun derivedMlConfidence(): Float? {
        // No frame log gives null, which is different from a log that has no scores.
        val frames = mlFrames ?: return null
        return try {
            val array = JSONArray(frames)
            // Starting at 0.0 means a log with no usable scores yields 0f, not null, and negative
            // scores never win; for scores 0.4, 0.9 and 0.7 the result is 0.9f.
            var best = 0.0
            for (i in 0 until array.length()) {
                val detections = array.optJSONObject(i)?.optJSONArray("detections") ?: continue
                for (j in 0 until detections.length()) {
                    // optDouble returns NaN for a missing or non-numeric score, so the NaN check
                    // skips those entries.
                    val score = detections.optJSONObject(j)?.optDouble("score") ?: continue
                    if (!score.isNaN() && score > best) best = score
                }
            }
            best.toFloat()
        } catch (ex: Exception) {
            // Malformed frame JSON yields null instead of throwing.
            null
        }
    }

    /** Number read in the most frames (at least two; ties go to the greater
     *  number), plus how many frames it was read in. */
    fun topBib(): Pair<String, Int>? {
        val frames = mlFrames ?: return null
        return try {
            val counts = HashMap<String, Int>()
            val array = JSONArray(frames)
            for (i in 0 until array.length()) {
                val reads = array.optJSONObject(i)?.optJSONArray("reads") ?: continue
                // Numbers are collected per frame into a set, so a number read twice in one frame
                // counts as one frame.
                val seen = LinkedHashSet<String>()
                for (j in 0 until reads.length()) {
                    // A missing read object or a missing number both become an empty string and
                    // are dropped.
                    val number = reads.optJSONObject(j)?.optString("number").orEmpty()
                    if (number.isNotEmpty()) seen.add(number)
                }
                for (number in seen) counts[number] = (counts[number] ?: 0) + 1
            }
            // Example: frames with reads [123,123], [123], [45] give counts 123→1+1=2 and 45→1; 45
            // fails the filter, so the result is ("123", 2).
            counts
                .filter { it.value >= 2 }
                .maxWithOrNull(compareBy({ it.value }, { it.key }))
                ?.let { it.key to it.value }
        } catch (ex: Exception) {
            null
        }
    }

    companion object {
        fun fromClip(
            clip: RecordedClip,
            clipId: String?,
            recordingSessionId: String?,
            sessionClipIndex: Int?,
            location: RecordingLocation?,
            syncStatus: ClipSyncStatus,
            syncMessage: String?,
            uploadWorkId: String?,
            uploadInputBlob: String? = null,
            detectionMode: String? = null,
            mlModel: String? = null,
            mlFrames: String? = null,
            mlBibDiag: String? = null,
            detectionTracks: String? = null
        ): ClipMetadata {
            // The sync timestamp is the moment this record is built, not a time taken from the
            // clip.
            val now = System.currentTimeMillis()
            return ClipMetadata(
                filePath = clip.file.absolutePath,
                fileName = clip.file.name,
                clipId = clipId,
                recordingSessionId = recordingSessionId,
                sessionClipIndex = sessionClipIndex,
                recordedAtEpochMillis = clip.clipStartedAtEpochMillis,
                clipStartedAtEpochMillis = clip.clipStartedAtEpochMillis,
                clipEndedAtEpochMillis = clip.clipEndedAtEpochMillis,
                eventStartedAtEpochMillis = clip.eventStartedAtEpochMillis,
                eventEndedAtEpochMillis = clip.eventEndedAtEpochMillis,
                location = location?.let(ClipLocationMetadata::fromRecordingLocation),
                syncStatus = syncStatus,
                syncUpdatedAtEpochMillis = now,
                syncMessage = syncMessage,
                uploadWorkId = uploadWorkId,
                detectionMode = detectionMode,
                mlModel = mlModel,
                mlFrames = mlFrames,
                mlBibDiag = mlBibDiag,
                detectionTracks = detectionTracks,
                uploadInputBlob = uploadInputBlob,
                // Carried over from the clip.
                captureIntent = clip.captureIntent
            )
        }

        fun fallbackFor(clipFile: File): ClipMetadata? {
            // A missing or zero-length file gives no record at all.
            if (!clipFile.exists() || clipFile.length() == 0L) {
                return null
            }

            // For "final_clip_5000.mp4" the prefix and suffix are stripped and the timestamp is
            // 5000; any name that does not leave a plain number falls back to the file's
            // modification time.
            val inferredTimestamp = clipFile.name
                .removePrefix("final_clip_")
                .removeSuffix(".mp4")
                .toLongOrNull()
                ?: clipFile.lastModified()

            // Without session or event data, start times use the inferred timestamp and end times
            // use the modification time. The sync status is UNKNOWN, and the detection fields and
            // capture intent keep their defaults.
            return ClipMetadata(
                filePath = clipFile.absolutePath,
                fileName = clipFile.name,
                clipId = null,
                recordingSessionId = null,
                sessionClipIndex = null,
                recordedAtEpochMillis = inferredTimestamp,
                clipStartedAtEpochMillis = inferredTimestamp,
                clipEndedAtEpochMillis = clipFile.lastModified(),
                eventStartedAtEpochMillis = inferredTimestamp,
                eventEndedAtEpochMillis = clipFile.lastModified(),
                location = null,
                syncStatus = ClipSyncStatus.UNKNOWN,
                syncUpdatedAtEpochMillis = clipFile.lastModified(),
                syncMessage = null,
                uploadWorkId = null
            )
        }

        fun fromJson(json: JSONObject): ClipMetadata {
            // Only file_path and recorded_at_epoch_ms are required; getString and getLong throw
            // JSONException when either is absent. The other start and end times default to
            // recorded_at_epoch_ms, and sync_updated_at_epoch_ms defaults to 0.
            return ClipMetadata(
                filePath = json.getString("file_path"),
                fileName = json.optString("file_name"),
                clipId = json.optNullableString("clip_id"),
                recordingSessionId = json.optNullableString("recording_session_id"),
                sessionClipIndex = json.optNullableInt("session_clip_index"),
                recordedAtEpochMillis = json.getLong("recorded_at_epoch_ms"),
                clipStartedAtEpochMillis = json.optLong(
                    "clip_started_at_epoch_ms",
                    json.getLong("recorded_at_epoch_ms")
                ),
                clipEndedAtEpochMillis = json.optLong(
                    "clip_ended_at_epoch_ms",
                    json.getLong("recorded_at_epoch_ms")
                ),
                eventStartedAtEpochMillis = json.optLong(
                    "event_started_at_epoch_ms",
                    json.getLong("recorded_at_epoch_ms")
                ),
                eventEndedAtEpochMillis = json.optLong(
                    "event_ended_at_epoch_ms",
                    json.getLong("recorded_at_epoch_ms")
                ),
                location = json.optJSONObject("location")?.let(ClipLocationMetadata::fromJson),
                syncStatus = ClipSyncStatus.fromStorageValue(json.optString("sync_status")),
                syncUpdatedAtEpochMillis = json.optLong("sync_updated_at_epoch_ms", 0L),
                syncMessage = json.optNullableString("sync_message"),
                uploadWorkId = json.optNullableString("upload_work_id"),
                uploadInputBlob = json.optNullableString("upload_input_blob"),
                detectionMode = json.optNullableString("detection_mode"),
                mlModel = json.optNullableString("ml_model"),
                mlFrames = json.optJSONArray("ml_frames")?.toString(),
                mlBibDiag = json.optNullableString("ml_bib_diag"),
                detectionTracks = json.optJSONObject("detection_tracks")?.toString(),
                captureIntent = CaptureIntent.fromWireValue(
                    json.optNullableString("capture_intent")
                )
            )
        }
    }
}
