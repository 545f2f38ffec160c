/*
 * Runs as a WorkManager coroutine worker that reads a clip path and recording metadata from its
 * input Data and builds a JSON description of the clip. It then either registers the clip with
 * upload deferred, or packages it as HLS, asks the ingest endpoint for an upload grant, sends the
 * package to S3 and reports completion. doWork checks the file, the configured server and the
 * required metadata, then hands off to one of two mode methods; both call registeredInstallOrThrow
 * first and share executeJson and the same status stores. Every outcome is written back as a clip
 * sync status and mapped to a WorkManager success, failure or retry.
 */
package com.garriria.clipper.upload

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import com.garriria.clipper.BuildConfig
import com.garriria.clipper.diag.CrashReporter
import com.garriria.clipper.identity.InstallIdentityStore
import com.garriria.clipper.media.HlsAssetBuilder
import com.garriria.clipper.status.AppVersionStatusStore
import com.garriria.clipper.status.ServerLinkStatusStore
import com.garriria.clipper.video.ClipMetadataStore
import com.garriria.clipper.video.ClipSyncStatus
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uploads a recorded clip, or registers a deferred one.
 *
 * Two modes, selected by the `MODE` input:
 * - [MODE_UPLOAD] (default): register the install, package the clip as HLS,
 *   create a clip ingest resource, receive an STS grant, upload the package
 *   to S3, then complete the upload.
 * - [MODE_REGISTER]: only registers the install + metadata with
 *   `defer_upload=true`; the clip is marked held instead of uploaded.
 *
 * Terminal failures stay on disk and are recorded as FAILED in the clip's
 * sync status.
 */
class UploadWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * All four stores take the application context. clipMetadataStore receives every sync-status
     * change and also supplies the sidecar that buildEvidenceEnvelope reads; the other three hold
     * app-wide version and server-link flags that both modes set or clear.
     */
    private val installIdentityStore = InstallIdentityStore(context.applicationContext)
    private val clipMetadataStore = ClipMetadataStore(context.applicationContext)
    private val appVersionStatusStore = AppVersionStatusStore(context.applicationContext)
    private val serverLinkStatusStore = ServerLinkStatusStore(context.applicationContext)

    /**
     * Created on first use and shared by the registration, ingest, S3 upload and completion calls
     * of a run. The six-minute call timeout caps a whole request, even though writes alone may
     * take up to five minutes.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.MINUTES)
            .callTimeout(6, TimeUnit.MINUTES)
            .build()
    }

    /**
     * Runs on the IO dispatcher because the file checks, HTTP calls and HLS packaging all block.
     * The checks run in this order: input path, non-empty file, configured server, complete
     * metadata. Each failing check returns failure with no retry.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Initialised before any other step, ahead of the CrashReporter.log and record calls in
        // uploadClip.
        CrashReporter.init(applicationContext)
        // Without a path there is no file to attach a status to, so this is the only early exit
        // that just logs.
        val clipPath = inputData.getString(KEY_FILE_URI) ?: run {
            Log.e(TAG, "No file path provided")
            return@withContext Result.failure()
        }

        val clipFile = File(clipPath)
        // A zero-length file is treated the same as an absent one.
        if (!clipFile.exists() || clipFile.length() == 0L) {
            Log.e(TAG, "Clip file is missing or empty: $clipPath")
            clipMetadataStore.updateSyncStatus(
                clipFile,
                ClipSyncStatus.FAILED,
                "Clip file is missing or empty"
            )
            return@withContext Result.failure()
        }

        if (InstallApi.serverBaseUrl.isBlank()) {
            Log.e(TAG, "Upload endpoint is not configured")
            clipMetadataStore.updateSyncStatus(
                clipFile,
                ClipSyncStatus.FAILED,
                "Upload endpoint is not configured"
            )
            return@withContext Result.failure()
        }

        // buildMetadata has already logged the first missing key; here the clip is only marked
        // FAILED.
        val metadata = buildMetadata(clipFile) ?: run {
            clipMetadataStore.updateSyncStatus(
                clipFile,
                ClipSyncStatus.FAILED,
                "Upload metadata is incomplete"
            )
            return@withContext Result.failure()
        }

        // Any MODE other than the exact register value, including an absent one, takes the upload
        // path.
        val registerOnly = inputData.getString(KEY_MODE) == MODE_REGISTER
        if (registerOnly) {
            // Each mode method returns its own Result, and that becomes the worker's result.
            registerDeferredClip(clipFile, metadata)
        } else {
            uploadClip(clipFile, metadata)
        }
    }

    /** Registers this install if needed, surfacing any registration problem
     *  on the server-link status. */
    private fun registeredInstallOrThrow(): RegisteredInstall {
        // The also block runs only when ensureRegisteredInstall returns normally. Both catch
        // branches rethrow, so callers still see the exception and map it to a Result. Exception
        // types other than these two pass through without touching the link status.
        return try {
            InstallApi.ensureRegisteredInstall(installIdentityStore, httpClient)
        } catch (e: ApiNotConfiguredException) {
            serverLinkStatusStore.markLinkBlocked(
                e.message ?: "Install registration is not configured"
            )
            throw e
        } catch (e: ApiHttpException) {
            // Only the code is stored, for example 'Registration rejected (HTTP 403)'.
            serverLinkStatusStore.markLinkBlocked(
                "Registration rejected (HTTP ${e.code})"
            )
            throw e
        }.also {
            // Registration succeeded; clear any stale blocked state.
            serverLinkStatusStore.clearLinkBlocked()
        }
    }

    /**
     * Sends the same ingest request as createClipIngest, but with defer_upload set and no HLS
     * packaging, and treats any reply as a hold. Unlike uploadClip, a retryable HTTP error here
     * leaves the clip's sync status unchanged and marks no upload failure on the link status.
     */
    private fun registerDeferredClip(clipFile: File, metadata: JSONObject): Result {
        return try {
            val installAuth = registeredInstallOrThrow()
            // These keys are added to the caller's metadata object in place.
            metadata.put("install_id", installAuth.installId)
            metadata.put("defer_upload", true)
            val request = InstallApi.installAuth(
                InstallApi.postGzipJson(
                    Request.Builder().url(apiUrl("/api/clips/ingest")),
                    metadata
                ),
                installAuth
            ).build()
            val body = executeJson(request)
            // An absent or blank hold_reason becomes null, which markHeldClip records as the
            // metered-connection hold.
            val holdReason = body.optString("hold_reason", "")
                .ifBlank { null }

            markHeldClip(clipFile, holdReason)
            Log.d(TAG, "Registered deferred clip: ${clipFile.name}")
            Result.success()
        } catch (e: ApiNotConfiguredException) {
            // Also reached when registration itself finds the API unconfigured, because
            // registeredInstallOrThrow rethrows into this catch.
            clipMetadataStore.updateSyncStatus(
                clipFile,
                ClipSyncStatus.FAILED,
                e.message ?: "Upload not configured"
            )
            Result.failure()
        } catch (e: ApiHttpException) {
            when {
                // 426 is checked before the permanent set, so the build is flagged as rejected as
                // well as the clip marked failed.
                e.code == HTTP_OUTDATED_BUILD -> {
                    appVersionStatusStore.markCurrentBuildRejected()
                    clipMetadataStore.updateSyncStatus(
                        clipFile,
                        ClipSyncStatus.FAILED,
                        "App version is outdated; update required"
                    )
                    Result.failure()
                }
                e.code in PERMANENT_FAILURE_CODES -> {
                    clipMetadataStore.updateSyncStatus(
                        clipFile,
                        ClipSyncStatus.FAILED,
                        "Register rejected with HTTP ${e.code}"
                    )
                    Result.failure()
                }
                else -> Result.retry()
            }
        } catch (e: Exception) {
            // Network errors, reply parsing errors and anything else not matched above are treated
            // as transient.
            Log.d(TAG, "Deferred registration will retry: ${e.message}")
            Result.retry()
        }
    }

    /**
     * Registers the install, packages HLS, creates the ingest resource, then either records a hold
     * or uploads and completes. Packaging comes before the ingest call, so every attempt, retries
     * included, calls HlsAssetBuilder.build into the same directory before the server is
     * contacted.
     */
    private fun uploadClip(
        clipFile: File,
        metadata: JSONObject
    ): Result {
        return try {
            val installAuth = registeredInstallOrThrow()
            metadata.put("install_id", installAuth.installId)

            // Package the recorded MP4 as HLS beside the clip; the package
            // directory is deleted only once the upload has completed.
            val hlsDir = File(clipFile.parentFile, clipFile.name + HLS_DIR_SUFFIX)
            // A null asset becomes an IOException, which the generic catch below maps to PENDING
            // and a retry.
            val hlsAsset = HlsAssetBuilder.build(clipFile, hlsDir)
                ?: throw IOException("HLS conversion of ${clipFile.name} produced no asset")
            // media_type is set only in this mode; deferred registration sends none.
            metadata.put("media_type", "hls")

            val ingest = createClipIngest(metadata, installAuth)
            when (ingest) {
                is IngestResult.Held -> {
                    // For the status stores a held reply is handled like a success: the rejection
                    // and upload-failure flags are cleared before the hold is recorded.
                    appVersionStatusStore.clearRejection()
                    serverLinkStatusStore.clearUploadFailure()
                    markHeldClip(clipFile, ingest.reason)
                    Result.success()
                }
                is IngestResult.Granted -> {
                    // Granted carries a null grant when StsGrant.fromUploadJson returns null. The
                    // resulting IOException is retried like any other upload error.
                    val grant = ingest.stsGrant ?: throw IOException(
                        "Ingest granted an upload but returned no STS grant"
                    )
                    // If the S3 upload throws, completion is never sent, and the retry posts the
                    // ingest request again.
                    HlsS3Uploader(httpClient).upload(hlsAsset, grant)
                    // The total is the length of the package files in upload order, not the MP4
                    // length sent as file_size_bytes. For files of 1000, 2000 and 500 bytes it is
                    // 3500.
                    val uploadedBytes = hlsAsset.uploadOrder().sumOf { it.length() }

                    // Uses the clip id from the server's ingest reply. The package is deleted and
                    // the clip marked SYNCED only after this call returns, so a completion error
                    // leaves the package on disk and the clip not SYNCED.
                    completeClipUpload(ingest.clipId, uploadedBytes, installAuth)
                    hlsAsset.directory.deleteRecursively()
                    clipMetadataStore.updateSyncStatus(clipFile, ClipSyncStatus.SYNCED)
                    // A successful authenticated exchange: clear any stale
                    // rejection state.
                    appVersionStatusStore.clearRejection()
                    serverLinkStatusStore.clearUploadFailure()
                    Log.d(TAG, "Uploaded clip: ${clipFile.absolutePath}")
                    Result.success()
                }
            }
        } catch (e: ApiNotConfiguredException) {
            Log.e(TAG, e.message ?: "Upload failed")
            serverLinkStatusStore.markUploadFailure(e.message ?: "Upload not configured")
            clipMetadataStore.updateSyncStatus(
                clipFile,
                ClipSyncStatus.FAILED,
                e.message ?: "Upload failed"
            )
            Result.failure()
        } catch (e: ApiHttpException) {
            // The response body goes only to the log; the status stores and the crash log get just
            // the code.
            val reason = "Upload rejected with HTTP ${e.code}"
            Log.e(TAG, "$reason: ${e.responseBody}")
            serverLinkStatusStore.markUploadFailure(reason)
            CrashReporter.log("upload of ${clipFile.name} got HTTP ${e.code}")
            when {
                // Outdated build (426): not retryable — mark the current
                // build rejected and stop now.
                e.code == HTTP_OUTDATED_BUILD -> {
                    appVersionStatusStore.markCurrentBuildRejected()
                    clipMetadataStore.updateSyncStatus(
                        clipFile,
                        ClipSyncStatus.FAILED,
                        "App version is outdated; update required"
                    )
                    Result.failure()
                }
                // Deterministic rejection: terminal, stays visible as FAILED.
                e.code in PERMANENT_FAILURE_CODES -> {
                    clipMetadataStore.updateSyncStatus(clipFile, ClipSyncStatus.FAILED, reason)
                    Result.failure()
                }
                // Other server trouble: WorkManager backs off and retries.
                else -> {
                    // Non-permanent codes such as 429 or 503 keep the clip PENDING with the code
                    // in its reason, e.g. 'Retrying after HTTP 503'.
                    clipMetadataStore.updateSyncStatus(
                        clipFile,
                        ClipSyncStatus.PENDING,
                        "Retrying after HTTP ${e.code}"
                    )
                    Result.retry()
                }
            }
        } catch (e: Exception) {
            // Covers IOExceptions from packaging or a missing grant, JSON errors from replies, S3
            // upload errors and anything else. The exception is logged and recorded before the
            // retry.
            Log.e(TAG, "Upload failed; will retry", e)
            CrashReporter.record(e)
            // A message of 'timeout' becomes 'Retrying: timeout'; a null message uses the fixed
            // text.
            clipMetadataStore.updateSyncStatus(
                clipFile,
                ClipSyncStatus.PENDING,
                e.message?.let { "Retrying: $it" }
                    ?: "Retrying after upload error"
            )
            Result.retry()
        }
    }

    /**
     * Only an exact match on the claim reason gives AWAITING_CLAIM. Any other reason, including
     * null, is recorded as DEFERRED with the Wi-Fi text.
     */
    private fun markHeldClip(clipFile: File, reason: String?) {
        if (reason == HOLD_WITHHELD_PENDING_CLAIM) {
            clipMetadataStore.updateSyncStatus(
                clipFile,
                ClipSyncStatus.AWAITING_CLAIM,
                "Waiting for race assignment"
            )
            Log.d(TAG, "Clip awaiting claim: ${clipFile.name}")
        } else {
            clipMetadataStore.updateSyncStatus(
                clipFile,
                ClipSyncStatus.DEFERRED,
                "Held for Wi-Fi (metered connection)"
            )
        }
    }

    /**
     * Posts the metadata to the ingest endpoint. The reply must contain clip.id: if it is absent,
     * getJSONObject or getString throws a JSONException, which uploadClip retries. An upload
     * object in the reply means a grant; without one the reply is a hold.
     */
    private fun createClipIngest(
        metadata: JSONObject,
        installAuth: RegisteredInstall
    ): IngestResult {
        val request = InstallApi.installAuth(
            InstallApi.postGzipJson(
                Request.Builder().url(apiUrl("/api/clips/ingest")),
                metadata
            ),
            installAuth
        ).build()
        val body = executeJson(request)

        val clipId = body.getJSONObject("clip").getString("id")
        val uploadJson = body.optJSONObject("upload")

        if (uploadJson != null) {
            // The grant's endpoint base is replaced with InstallApi.s3EndpointBase. When
            // fromUploadJson yields null the copy is skipped and Granted carries null.
            val stsGrant = StsGrant.fromUploadJson(uploadJson)?.copy(endpointBase = InstallApi.s3EndpointBase)
            return IngestResult.Granted(clipId, stsGrant)
        }

        val holdReason = body.optString("hold_reason", "")
            .ifBlank { null }
        return IngestResult.Held(clipId, holdReason)
    }

    /**
     * Reports the uploaded byte total under the server's clip id. executeJson parses the reply but
     * the result is unused, so only an exception from that call affects the outcome.
     */
    private fun completeClipUpload(
        clipId: String,
        sizeBytes: Long,
        installAuth: RegisteredInstall
    ) {
        val payload = JSONObject().put("size_bytes", sizeBytes)
        val request = InstallApi.installAuth(
            InstallApi.postGzipJson(
                Request.Builder().url(apiUrl("/api/clips/%s/complete".format(clipId))),
                payload
            ),
            installAuth
        ).build()
        executeJson(request)
    }

    /**
     * Every request goes through InstallApi with this worker's client, so all of them share its
     * timeouts.
     */
    private fun executeJson(request: Request): JSONObject =
        InstallApi.executeJson(httpClient, request)

    private fun executeEmpty(request: Request) {
        InstallApi.executeEmpty(httpClient, request)
    }

    private fun apiUrl(path: String): String = InstallApi.apiUrl(path)

    /**
     * Returns null at the first missing required value, after the matching required reader logs
     * its key, so only that first key is logged. Optional values are added only when present, so
     * absent ones are left out of the JSON rather than sent as null.
     */
    private fun buildMetadata(clipFile: File): JSONObject? {
        val clipId = requiredString(KEY_CLIP_ID) ?: return null
        val recordingSessionId = requiredString(KEY_RECORDING_SESSION_ID) ?: return null
        val sessionClipIndex = requiredInt(KEY_SESSION_CLIP_INDEX) ?: return null
        val continuityGroupId = requiredString(KEY_CONTINUITY_GROUP_ID) ?: return null
        val continuityGroupClipIndex = requiredInt(KEY_CONTINUITY_GROUP_CLIP_INDEX) ?: return null
        val clipStartedAt = requiredLong(KEY_CLIP_STARTED_AT_EPOCH_MS) ?: return null
        val clipEndedAt = requiredLong(KEY_CLIP_ENDED_AT_EPOCH_MS) ?: return null
        val eventStartedAt = requiredLong(KEY_EVENT_STARTED_AT_EPOCH_MS) ?: return null
        val eventEndedAt = requiredLong(KEY_EVENT_ENDED_AT_EPOCH_MS) ?: return null
        val locationLatitude = requiredDouble(KEY_LOCATION_LATITUDE) ?: return null
        val locationLongitude = requiredDouble(KEY_LOCATION_LONGITUDE) ?: return null
        val locationAccuracy = requiredFloat(KEY_LOCATION_ACCURACY_METERS) ?: return null
        val locationFixTime = requiredLong(KEY_LOCATION_FIX_TIME_EPOCH_MS) ?: return null
        val locationCapturedAt = requiredLong(KEY_LOCATION_CAPTURED_AT_EPOCH_MS) ?: return null

        // Float values are widened to double before put. Each timestamp is sent both as ISO text
        // and as epoch milliseconds.
        val locationJson = JSONObject()
            .put("latitude", locationLatitude)
            .put("longitude", locationLongitude)
            .put("accuracy_meters", locationAccuracy.toDouble())
            .put("fix_time_utc", isoUtc(locationFixTime))
            .put("fix_time_epoch_ms", locationFixTime)
            .put("captured_at_utc", isoUtc(locationCapturedAt))
            .put("captured_at_epoch_ms", locationCapturedAt)
        inputData.getString(KEY_LOCATION_PROVIDER)?.let { locationJson.put("provider", it) }
        optionalDouble(KEY_LOCATION_ALTITUDE_METERS)?.let { locationJson.put("altitude_meters", it) }
        optionalFloat(KEY_LOCATION_BEARING_DEGREES)?.let { locationJson.put("bearing_degrees", it.toDouble()) }
        optionalFloat(KEY_LOCATION_SPEED_METERS_PER_SECOND)?.let { locationJson.put("speed_meters_per_second", it.toDouble()) }

        // continuous_with_previous defaults to false when the key is absent.
        val continuityJson = JSONObject()
            .put("group_id", continuityGroupId)
            .put("group_clip_index", continuityGroupClipIndex)
            .put("continuous_with_previous", inputData.getBoolean(KEY_CONTINUOUS_WITH_PREVIOUS, false))
        inputData.getString(KEY_PREVIOUS_CLIP_ID)?.let { continuityJson.put("previous_clip_id", it) }
        optionalLong(KEY_GAP_FROM_PREVIOUS_MS)?.let { continuityJson.put("gap_from_previous_ms", it) }

        // recorded_at is taken from the clip start, so it always equals clip_started_at.
        // file_size_bytes is the MP4 length at this moment, and content_type names MP4 in both
        // modes.
        return JSONObject()
            .put("clip_id", clipId)
            .put("recording_session_id", recordingSessionId)
            .put("session_clip_index", sessionClipIndex)
            .put("file_name", clipFile.name)
            .put("file_size_bytes", clipFile.length())
            .put("content_type", VIDEO_CONTENT_TYPE)
            .put("recorded_at_utc", isoUtc(clipStartedAt))
            .put("recorded_at_epoch_ms", clipStartedAt)
            .put("clip_started_at_utc", isoUtc(clipStartedAt))
            .put("clip_started_at_epoch_ms", clipStartedAt)
            .put("clip_ended_at_utc", isoUtc(clipEndedAt))
            .put("clip_ended_at_epoch_ms", clipEndedAt)
            .put("event_started_at_utc", isoUtc(eventStartedAt))
            .put("event_started_at_epoch_ms", eventStartedAt)
            .put("event_ended_at_utc", isoUtc(eventEndedAt))
            .put("event_ended_at_epoch_ms", eventEndedAt)
            .put("continuity", continuityJson)
            .put("location", locationJson)
            .put("app_build_id", BuildConfig.APP_BUILD_ID)
            .also { payload ->
                optionalLong(KEY_DURATION_MS)?.let { payload.put("duration_ms", it) }
                inputData.getString(KEY_CAPTURE_INTENT)?.let { payload.put("capture_intent", it) }
                // The envelope is nested under metadata.detection only when buildEvidenceEnvelope
                // returns non-null.
                buildEvidenceEnvelope(clipFile)?.let { payload.put("metadata", JSONObject().put("detection", it)) }
            }
    }

    /**
     * Builds the `metadata.detection` object: the detection mode plus the
     * sidecar's `ml` frames and `tracks` evidence. Returns null when there is
     * nothing to report. Malformed sidecar blobs are logged and skipped.
     */
    private fun buildEvidenceEnvelope(clipFile: File): JSONObject? {
        // evidence stays null until the first put goes through evidence(), which creates the
        // object and keeps it for every later put.
        var evidence: JSONObject? = null
        fun evidence(): JSONObject = evidence ?: JSONObject().also { evidence = it }

        inputData.getString(KEY_DETECTION_MODE)?.let { evidence().put("mode", it) }

        // Without a sidecar both frames and tracks are null, so only the mode can be added.
        val sidecar = clipMetadataStore.metadataFor(clipFile)
        val rawFrames = sidecar?.mlFrames
        if (rawFrames != null) {
            // The JSONArray is built inside the put argument, so a parse failure throws before
            // anything is put and no partial ml entry is left. A model name in the input data
            // takes precedence over the sidecar's.
            try {
                evidence().put(
                    "ml",
                    JSONObject()
                        .put("model", inputData.getString(KEY_ML_MODEL) ?: sidecar.mlModel)
                        .put("frames", JSONArray(rawFrames))
                )
            } catch (e: Exception) {
                Log.w(TAG, "Ignoring malformed ml frames blob", e)
            }
        }

        val tracks = sidecar?.detectionTracks
        if (tracks != null) {
            try {
                // The tracks blob is parsed as one JSON object; if that fails, the tracks key is
                // left out.
                evidence().put("tracks", JSONObject(tracks))
            } catch (e: Exception) {
                Log.w(TAG, "Ignoring malformed detection tracks blob", e)
            }
        }
        return evidence
    }

    /**
     * A blank string counts as missing, the same as an absent key.
     */
    private fun requiredString(key: String): String? {
        val value = inputData.getString(key)
        if (value.isNullOrBlank()) {
            Log.e(TAG, "Missing required upload metadata: $key")
            return null
        }
        return value
    }

    private fun requiredInt(key: String): Int? {
        // A stored value equal to the sentinel cannot be told apart from an absent key and is
        // reported as missing; the Long, Double and Float readers below work the same way.
        val value = inputData.getInt(key, MISSING_INT)
        if (value == MISSING_INT) {
            Log.e(TAG, "Missing required upload metadata: $key")
            return null
        }
        return value
    }

    private fun requiredLong(key: String): Long? {
        val value = inputData.getLong(key, MISSING_LONG)
        if (value == MISSING_LONG) {
            Log.e(TAG, "Missing required upload metadata: $key")
            return null
        }
        return value
    }

    private fun requiredDouble(key: String): Double? {
        val value = inputData.getDouble(key, MISSING_DOUBLE)
        if (value == MISSING_DOUBLE) {
            Log.e(TAG, "Missing required upload metadata: $key")
            return null
        }
        return value
    }

    private fun requiredFloat(key: String): Float? {
        val value = inputData.getFloat(key, MISSING_FLOAT)
        if (value == MISSING_FLOAT) {
            Log.e(TAG, "Missing required upload metadata: $key")
            return null
        }
        return value
    }

    /**
     * The optional readers use the same sentinels but return null without logging.
     */
    private fun optionalLong(key: String): Long? {
        val value = inputData.getLong(key, MISSING_LONG)
        return if (value == MISSING_LONG) null else value
    }

    private fun optionalDouble(key: String): Double? {
        val value = inputData.getDouble(key, MISSING_DOUBLE)
        return if (value == MISSING_DOUBLE) null else value
    }

    private fun optionalFloat(key: String): Float? {
        val value = inputData.getFloat(key, MISSING_FLOAT)
        return if (value == MISSING_FLOAT) null else value
    }

    /**
     * Instant.toString gives ISO-8601 UTC text ending in Z, with fractional seconds only when the
     * millisecond part is nonzero.
     */
    private fun isoUtc(epochMillis: Long): String =
        Instant.ofEpochMilli(epochMillis).toString()

    companion object {
        // Input keys read by doWork and the metadata builders; each name is the key in inputData
        // and also appears as k in encodeInput output.
        const val KEY_FILE_URI = "FILE_URI"
        const val KEY_MODE = "MODE"
        const val MODE_UPLOAD = "upload"
        const val MODE_REGISTER = "register"
        const val KEY_CLIP_ID = "CLIP_ID"
        const val KEY_RECORDING_SESSION_ID = "RECORDING_SESSION_ID"
        const val KEY_SESSION_CLIP_INDEX = "SESSION_CLIP_INDEX"
        const val KEY_CLIP_STARTED_AT_EPOCH_MS = "CLIP_STARTED_AT_EPOCH_MS"
        const val KEY_CLIP_ENDED_AT_EPOCH_MS = "CLIP_ENDED_AT_EPOCH_MS"
        const val KEY_EVENT_STARTED_AT_EPOCH_MS = "EVENT_STARTED_AT_EPOCH_MS"
        const val KEY_EVENT_ENDED_AT_EPOCH_MS = "EVENT_ENDED_AT_EPOCH_MS"
        const val KEY_CONTINUITY_GROUP_ID = "CONTINUITY_GROUP_ID"
        const val KEY_CONTINUITY_GROUP_CLIP_INDEX = "CONTINUITY_GROUP_CLIP_INDEX"
        const val KEY_CONTINUOUS_WITH_PREVIOUS = "CONTINUOUS_WITH_PREVIOUS"
        const val KEY_PREVIOUS_CLIP_ID = "PREVIOUS_CLIP_ID"
        const val KEY_GAP_FROM_PREVIOUS_MS = "GAP_FROM_PREVIOUS_MS"
        const val KEY_LOCATION_LATITUDE = "LOCATION_LATITUDE"
        const val KEY_LOCATION_LONGITUDE = "LOCATION_LONGITUDE"
        const val KEY_LOCATION_ACCURACY_METERS = "LOCATION_ACCURACY_METERS"
        const val KEY_LOCATION_FIX_TIME_EPOCH_MS = "LOCATION_FIX_TIME_EPOCH_MS"
        const val KEY_LOCATION_CAPTURED_AT_EPOCH_MS = "LOCATION_CAPTURED_AT_EPOCH_MS"
        const val KEY_LOCATION_PROVIDER = "LOCATION_PROVIDER"
        const val KEY_LOCATION_ALTITUDE_METERS = "LOCATION_ALTITUDE_METERS"
        const val KEY_LOCATION_BEARING_DEGREES = "LOCATION_BEARING_DEGREES"
        const val KEY_LOCATION_SPEED_METERS_PER_SECOND = "LOCATION_SPEED_METERS_PER_SECOND"
        const val KEY_DURATION_MS = "DURATION_MS"
        const val KEY_ML_MODEL = "ML_MODEL"
        const val KEY_DETECTION_MODE = "DETECTION_MODE"
        const val KEY_CAPTURE_INTENT = "CAPTURE_INTENT"

        private const val VIDEO_CONTENT_TYPE = "video/mp4"
        private const val TAG = "UploadWorker"
        // Suffix of the HLS package dir built beside the clip.
        private const val HLS_DIR_SUFFIX = ".hls"

        // Compared by exact equality against the server's hold_reason in markHeldClip.
        private const val HOLD_WITHHELD_PENDING_CLAIM = "withheld_pending_claim"
        // Checked ahead of PERMANENT_FAILURE_CODES in both modes.
        private const val HTTP_OUTDATED_BUILD = 426

        // WorkManager input has no null type; use sentinels to preserve numeric zero.
        private const val MISSING_INT = Int.MIN_VALUE
        private const val MISSING_LONG = Long.MIN_VALUE
        private const val MISSING_DOUBLE = Double.MIN_VALUE
        private const val MISSING_FLOAT = Float.MIN_VALUE

        // Terminal (non-retryable) rejections; other HTTP errors are retried
        // with WorkManager backoff.
        private val PERMANENT_FAILURE_CODES = setOf(
            400,
            401,
            403,
            404,
            409,
            413,
            415,
            422
        )

        // The different prefixes keep upload and register work for the same clip id under separate
        // names, e.g. 'upload-abc' and 'register-abc'.
        fun uploadWorkName(clipId: String): String = "upload-$clipId"

        fun registerWorkName(clipId: String): String = "register-$clipId"

        /**
         * Serializes [data] as a JSON string.
         *
         * Only scalar types the worker reads are emitted; other value types
         * are skipped.
         */
        fun encodeInput(data: Data): String {
            // Each entry becomes an object with k for the key, t for a one-letter type tag and v
            // for the value. For example, an Int 3 under SESSION_CLIP_INDEX becomes
            // {"k":"SESSION_CLIP_INDEX","t":"i","v":3}. Floats are stored widened to double.
            val array = JSONArray()
            data.keyValueMap.forEach { (key, value) ->
                val obj = JSONObject().put("k", key)
                when (value) {
                    is Boolean -> obj.put("t", "b").put("v", value)
                    is Int -> obj.put("t", "i").put("v", value)
                    is Long -> obj.put("t", "l").put("v", value)
                    is Double -> obj.put("t", "d").put("v", value)
                    is Float -> obj.put("t", "f").put("v", value.toDouble())
                    is String -> obj.put("t", "s").put("v", value)
                    else -> return@forEach
                }
                // Unsupported values return from the lambda before this put, so arrays and other
                // types never appear in the output.
                array.put(obj)
            }
            return array.toString()
        }

        /**
         * Reverses [encodeInput] into a [Data] blob of right-typed values.
         */
        fun decodeInput(blob: String): Data {
            // A missing k, t or v field makes the getters throw JSONException.
            val array = JSONArray(blob)
            val values = HashMap<String, Any>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val key = obj.getString("k")
                // Entries with an unknown t tag are dropped. An f value is narrowed back to Float,
                // and a float widened to double and narrowed again keeps its exact value.
                when (obj.getString("t")) {
                    "b" -> values[key] = obj.getBoolean("v")
                    "i" -> values[key] = obj.getInt("v")
                    "l" -> values[key] = obj.getLong("v")
                    "d" -> values[key] = obj.getDouble("v")
                    "f" -> values[key] = obj.getDouble("v").toFloat()
                    "s" -> values[key] = obj.getString("v")
                }
            }
            // The map holds typed boxed values, so getInt, getFloat and the other readers see the
            // same types that encodeInput found.
            return Data.Builder().putAll(values).build()
        }
    }
}
