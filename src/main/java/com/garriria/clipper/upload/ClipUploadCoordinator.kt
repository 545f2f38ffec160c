/*
 * Turns a finished recording into a saved metadata record and, when it can, into background upload
 * work. Each call to queueClipUpload first rules out a missing recording location or a blank
 * server address; both cases save the clip as not queued and return without touching any counters.
 * Otherwise assignContinuity or assignDiscardContinuity numbers the clip within this coordinator's
 * session and continuity group, and the result is packed into WorkManager input. The metadata is
 * saved with the upload request's id before the request is enqueued. On a metered connection, a
 * second register-mode request is enqueued as well.
 */
package com.garriria.clipper.upload

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.garriria.clipper.location.RecordingLocation
import com.garriria.clipper.ml.ScoreResult
import com.garriria.clipper.video.CaptureIntent
import com.garriria.clipper.video.ClipMetadata
import com.garriria.clipper.video.ClipMetadataStore
import com.garriria.clipper.video.ClipSyncStatus
import com.garriria.clipper.video.RecordedClip

import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Numbering state lives in this instance, so every clip queued through one coordinator shares a
 * session, and a new coordinator starts over at index 1 with no previous clip.
 */
class ClipUploadCoordinator(context: Context) {
    data class Outcome(
        val queued: Boolean,
        val message: String,
    )

    private val appContext = context.applicationContext
    private val clipMetadataStore = ClipMetadataStore(appContext)
    /**
     * Created once per coordinator and never changed, unlike continuityGroupId, which is replaced
     * whenever a clip starts a new group.
     */
    val recordingSessionId: String = UUID.randomUUID().toString()
    /**
     * Incremented before use, so the first clip of a session gets 1; clips saved as not queued
     * never advance it and are stored with a null index.
     */
    private var sessionClipIndex = 0
    private var continuityGroupId: String = UUID.randomUUID().toString()
    private var continuityGroupClipIndex = 0
    /**
     * Set only by assignContinuity, never by discards, so the clip after a discard measures its
     * gap from, and may chain to, the last non-discard clip.
     */
    private var lastQueuedClip: QueuedClipAnchor? = null

    /**
     * Queues the clip for upload, or saves it as not queued when there is no recording
     * location or no upload endpoint.
     */
    fun queueClipUpload(
        clip: RecordedClip,
        recordingLocation: RecordingLocation?,
        score: ScoreResult?,
        detectionTracks: String? = null,
    ): Outcome {
        // Read once and reused by all three save paths below.
        val mlFrames = score?.mlFramesJson
        // Returning here happens before any continuity is assigned, so the random clipId is tied
        // to no work and the session numbering is untouched.
        if (recordingLocation == null) {
            clipMetadataStore.save(
                ClipMetadata.fromClip(
                    clip = clip,
                    clipId = UUID.randomUUID().toString(),
                    recordingSessionId = recordingSessionId,
                    sessionClipIndex = null,
                    location = null,
                    syncStatus = ClipSyncStatus.NOT_QUEUED,
                    syncMessage = "No fresh recording-time location was available",
                    uploadWorkId = null,
                    detectionMode = "racer",
                    mlModel = score?.modelId,
                    mlFrames = mlFrames,
                    mlBibDiag = score?.diag,
                    detectionTracks = detectionTracks,
                ),
            )
            Log.e(TAG, "Upload not queued; no fresh recording-time location was available")
            return Outcome(queued = false, message = "Clip saved, but no fresh recording location")
        }

        // The server address; a blank one means uploads are not configured.
        val endpointUrl = InstallApi.serverBaseUrl
        // Checked after the location, so a clip lacking both is reported as having no location.
        if (endpointUrl.isBlank()) {
            clipMetadataStore.save(
                ClipMetadata.fromClip(
                    clip = clip,
                    clipId = UUID.randomUUID().toString(),
                    recordingSessionId = recordingSessionId,
                    sessionClipIndex = null,
                    location = recordingLocation,
                    syncStatus = ClipSyncStatus.NOT_QUEUED,
                    syncMessage = "Upload endpoint is not configured",
                    uploadWorkId = null,
                    detectionMode = "racer",
                    mlModel = score?.modelId,
                    mlFrames = mlFrames,
                    mlBibDiag = score?.diag,
                    detectionTracks = detectionTracks,
                ),
            )
            return Outcome(queued = false, message = "Clip saved; upload not configured")
        }

        // Discarded clips get their own continuity group and never chain to other clips.
        val isDiscard = clip.captureIntent == CaptureIntent.DISCARD
        // A discard consumes a session index but leaves the current group, its clip count and
        // lastQueuedClip as they were.
        val continuity = if (isDiscard) assignDiscardContinuity() else assignContinuity(clip)
        // Required values go into the builder now; nullable ones are added below only when
        // present, so absent values are missing keys rather than stored nulls.
        val inputData = Data.Builder()
            .putString(UploadWorker.KEY_FILE_URI, clip.file.absolutePath)
            .putString(UploadWorker.KEY_CLIP_ID, continuity.clipId)
            .putString(UploadWorker.KEY_RECORDING_SESSION_ID, continuity.recordingSessionId)
            .putInt(UploadWorker.KEY_SESSION_CLIP_INDEX, continuity.sessionClipIndex)
            .putString(UploadWorker.KEY_CONTINUITY_GROUP_ID, continuity.continuityGroupId)
            .putInt(UploadWorker.KEY_CONTINUITY_GROUP_CLIP_INDEX, continuity.continuityGroupClipIndex)
            .putBoolean(UploadWorker.KEY_CONTINUOUS_WITH_PREVIOUS, continuity.continuousWithPrevious)
            .putLong(UploadWorker.KEY_CLIP_STARTED_AT_EPOCH_MS, clip.clipStartedAtEpochMillis)
            .putLong(UploadWorker.KEY_CLIP_ENDED_AT_EPOCH_MS, clip.clipEndedAtEpochMillis)
            .putLong(
                UploadWorker.KEY_DURATION_MS,
                (clip.clipEndedAtEpochMillis - clip.clipStartedAtEpochMillis).coerceAtLeast(0L),
            )
            .putLong(UploadWorker.KEY_EVENT_STARTED_AT_EPOCH_MS, clip.eventStartedAtEpochMillis)
            .putLong(UploadWorker.KEY_EVENT_ENDED_AT_EPOCH_MS, clip.eventEndedAtEpochMillis)
            .putDouble(UploadWorker.KEY_LOCATION_LATITUDE, recordingLocation.latitude)
            .putDouble(UploadWorker.KEY_LOCATION_LONGITUDE, recordingLocation.longitude)
            .putFloat(UploadWorker.KEY_LOCATION_ACCURACY_METERS, recordingLocation.accuracyMeters)
            .putLong(
                UploadWorker.KEY_LOCATION_FIX_TIME_EPOCH_MS,
                recordingLocation.fixTimeEpochMillis,
            )
            .putLong(
                UploadWorker.KEY_LOCATION_CAPTURED_AT_EPOCH_MS,
                recordingLocation.capturedAtEpochMillis,
            )

        // Each optional location field is written only when the location carries it.
        recordingLocation.provider?.let { inputData.putString(UploadWorker.KEY_LOCATION_PROVIDER, it) }
        recordingLocation.altitudeMeters?.let { inputData.putDouble(UploadWorker.KEY_LOCATION_ALTITUDE_METERS, it) }
        recordingLocation.bearingDegrees?.let { inputData.putFloat(UploadWorker.KEY_LOCATION_BEARING_DEGREES, it) }
        recordingLocation.speedMetersPerSecond
            ?.let { inputData.putFloat(UploadWorker.KEY_LOCATION_SPEED_METERS_PER_SECOND, it) }

        // previousClipId is present only when the clip continues the previous one, but the gap is
        // written whenever any earlier clip was queued; discards write neither.
        continuity.previousClipId?.let { inputData.putString(UploadWorker.KEY_PREVIOUS_CLIP_ID, it) }
        continuity.gapFromPreviousMs?.let { inputData.putLong(UploadWorker.KEY_GAP_FROM_PREVIOUS_MS, it) }
        // Always upload in racer mode.
        inputData.putString(UploadWorker.KEY_DETECTION_MODE, "racer")
        // Carried for discard captures only; other captures upload without the key.
        if (isDiscard) {
            inputData.putString(UploadWorker.KEY_CAPTURE_INTENT, clip.captureIntent.wireValue)
        }
        score?.modelId?.let { inputData.putString(UploadWorker.KEY_ML_MODEL, it) }
        // This shared input has no mode key; buildUploadRequest adds the mode per request, so one
        // input serves both the upload and register stages.
        val queuedInputData = inputData.build()
        // The encoded form of the mode-less input is what gets stored with the metadata as
        // uploadInputBlob.
        val inputDataBlob = UploadWorker.encodeInput(queuedInputData)

        val workManager = WorkManager.getInstance(appContext)
        // The video upload waits for an unmetered network when the connection is metered
        // or the clip is a discard. On a metered connection a separate register stage is
        // also queued that runs on any connection.
        val metered = isMeteredConnection(appContext)
        // Metered gives UNMETERED plus a register stage; unmetered discard gives UNMETERED with no
        // register stage; anything else gives CONNECTED.
        val network = if (metered || isDiscard) {
            NetworkType.UNMETERED
        } else {
            NetworkType.CONNECTED
        }
        val uploadRequest =
            buildUploadRequest(queuedInputData, mode = UploadWorker.MODE_UPLOAD, networkType = network)
        // Saved before enqueueing, using the id the request received when it was built. Status
        // depends only on metering, so a discard on an unmetered connection is PENDING even though
        // its upload also waits for an unmetered network.
        clipMetadataStore.save(
            ClipMetadata.fromClip(
                clip = clip,
                clipId = continuity.clipId,
                recordingSessionId = continuity.recordingSessionId,
                sessionClipIndex = continuity.sessionClipIndex,
                location = recordingLocation,
                syncStatus = if (metered) ClipSyncStatus.DEFERRED else ClipSyncStatus.PENDING,
                syncMessage = if (metered) "Held for Wi-Fi (metered connection)" else null,
                uploadWorkId = uploadRequest.id.toString(),
                uploadInputBlob = inputDataBlob,
                detectionMode = "racer",
                mlModel = score?.modelId,
                mlFrames = mlFrames,
                mlBibDiag = score?.diag,
                detectionTracks = detectionTracks,
            ),
        )
        // The work name comes from the clip's id, and KEEP leaves any existing work under that
        // name in place, dropping this request.
        workManager.enqueueUniqueWork(
            UploadWorker.uploadWorkName(continuity.clipId),
            ExistingWorkPolicy.KEEP,
            uploadRequest,
        )
        // No register-mode request is queued on an unmetered connection.
        if (metered) {
            // Independent registration stage that only needs a connection, so it is not
            // held back with the upload.
            val registerRequest = buildUploadRequest(
                queuedInputData,
                mode = UploadWorker.MODE_REGISTER,
                networkType = NetworkType.CONNECTED,
            )
            // Uses a different unique name from the upload work, so the two stages never replace
            // each other.
            workManager.enqueueUniqueWork(
                UploadWorker.registerWorkName(continuity.clipId),
                ExistingWorkPolicy.KEEP,
                registerRequest,
            )
        }
        // queued is true even when the upload is held for Wi-Fi; only the message tells the two
        // apart.
        return Outcome(
            queued = true,
            message = if (metered) "Clip saved; upload held for Wi-Fi" else "Clip upload queued",
        )
    }

    /**
     * Always starts a fresh single-clip group with index 1 and no link to the previous clip.
     */
    private fun assignDiscardContinuity(): ClipContinuity {
        sessionClipIndex++
        return ClipContinuity(
            clipId = UUID.randomUUID().toString(),
            recordingSessionId = recordingSessionId,
            sessionClipIndex = sessionClipIndex,
            continuityGroupId = UUID.randomUUID().toString(),
            continuityGroupClipIndex = 1,
            continuousWithPrevious = false,
            previousClipId = null,
            gapFromPreviousMs = null,
        )
    }

    /**
     * Assigns the clip its session index and continuity group, starting a new group
     * unless the clip continues the previously queued one.
     */
    private fun assignContinuity(clip: RecordedClip): ClipContinuity {
        val clipId = UUID.randomUUID().toString()
        // Null for the first clip of the session. Negative when clips overlap: a previous clip
        // ending at 10_000 and a next clip starting at 9_800 gives -200.
        val gapFromPreviousMs = lastQueuedClip
            ?.let { previous -> clip.clipStartedAtEpochMillis - previous.clipEndedAtEpochMillis }
        // The first clip queued by a coordinator can never be continuous, even if it is flagged as
        // continuing.
        val continuousWithPrevious = clip.continuesPreviousClip && lastQueuedClip != null

        // The group index is reset to 0 so the increment below makes the first clip of a new group
        // 1. For clips A (new), B (continues) and C (not continuing), the group indexes are 1, 2,
        // 1 and the session indexes are 1, 2, 3.
        if (!continuousWithPrevious) {
            continuityGroupId = UUID.randomUUID().toString()
            continuityGroupClipIndex = 0
        }

        sessionClipIndex++
        continuityGroupClipIndex++

        val continuity = ClipContinuity(
            clipId = clipId,
            recordingSessionId = recordingSessionId,
            sessionClipIndex = sessionClipIndex,
            continuityGroupId = continuityGroupId,
            continuityGroupClipIndex = continuityGroupClipIndex,
            continuousWithPrevious = continuousWithPrevious,
            previousClipId = lastQueuedClip?.clipId.takeIf { continuousWithPrevious },
            gapFromPreviousMs = gapFromPreviousMs,
        )
        // The anchor is replaced only after the continuity is built, so previousClipId and the gap
        // still refer to the earlier clip.
        lastQueuedClip = QueuedClipAnchor(
            clipId = clipId,
            clipEndedAtEpochMillis = clip.clipEndedAtEpochMillis,
        )
        return continuity
    }

    /**
     * Holds only what the next clip needs: the id to link to and the end time for measuring the
     * gap.
     */
    private data class QueuedClipAnchor(
        val clipId: String,
        val clipEndedAtEpochMillis: Long,
    )

    companion object {
        private const val TAG = "ClipUploadCoordinator"

        /**
         * Copies the base input and adds the mode, so both stages receive the same fields. Each
         * call builds a request with its own new id, and failed runs retry with exponential
         * backoff starting at 30 seconds.
         */
        fun buildUploadRequest(
            baseInput: Data,
            mode: String,
            networkType: NetworkType,
        ): OneTimeWorkRequest {
            val inputData = Data.Builder()
                .putAll(baseInput)
                .putString(UploadWorker.KEY_MODE, mode)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .build()
            return OneTimeWorkRequestBuilder<UploadWorker>()
                .setInputData(inputData)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        }

        fun isMeteredConnection(context: Context): Boolean {
            // If the connectivity service is unavailable, the connection counts as unmetered,
            // which leads to a CONNECTED upload with PENDING status and no register stage.
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
            // true on cellular data, hotspot, or any connection the OS flags as metered
            return cm.isActiveNetworkMetered
        }
    }
}
