package com.garriria.clipper.upload

import android.util.Log
import com.garriria.clipper.BuildConfig
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Drives one upload span: open → PUT fMP4 segments (and the init fragment
 * segment) to the spans bucket as they seal → close. After each uploaded
 * segment the span's HLS playlist is republished.
 *
 * Credentials come from the open response and are used directly from the
 * device (SigV4-signed client-side); they are held in memory for the span
 * only.
 *
 * Ordering/state is single-threaded by convention: call [addSegmentBytes],
 * [retry] and [close] from one work queue.
 */
class SpanUploader(
    private val httpClient: OkHttpClient,
    private val credentials: LinkedInstall,
    private val apiBaseUrl: String = "https://video.example/",
    /** When set (e.g. "http://127.0.0.1:port"), S3 PUTs go here in path
     *  style. */
    private val s3EndpointBase: String? = null,
    private val appBuildId: Long = BuildConfig.APP_BUILD_ID,
    /** Playlist window while the span is open; the close PUT writes the full
     *  VOD playlist over the same key. */
    private val rollingWindowSegments: Int = 60,
    private val spanClass: String = "event",
    /** Cap on un-uploaded segment memory: when exceeded, the oldest stalled
     *  segments are dropped from the upload queue. */
    private val pendingMaxBytes: Long = 48_000_000,
    /** Supplies the init fragment bytes. Resolved lazily after the open
     *  grant, and the init PUT is retried on every drain until it succeeds.
     *  A null result defers; an empty one means there is no init fragment. */
    private val initProvider: (() -> ByteArray?)? = null,
    /** Hard deadline per control-plane / S3 call. */
    private val callDeadlineMs: Long = 60_000,
    /** When true no video byte is PUT, regardless of the server grant. */
    private val liveVideoRetained: Boolean = false,
) {
    var spanId: String? = null
        private set
    /** Server verdict from the grant: when true, init and segment PUTs are
     *  skipped. */
    @get:JvmName("isVideoWithheld")
    var videoWithheld: Boolean = false
        private set
    private var grant: SpanGrant? = null
    private var thumbPrefix: String = ""
    private var originMs: Long = 0
    private var openLocation: JSONObject? = null
    private var closeRequested = false
    private var closeEndedMs: Long = 0

    /** Wall time through which segments are durably uploaded (ms), or null
     *  if the span produced nothing. */
    val uploadedThroughMs: Long?
        get() = uploaded.lastOrNull()?.let { it.epochMs + it.durationMs }

    private data class Pending(val epochMs: Long, val durationMs: Long, val data: ByteArray)
    private data class Uploaded(val epochMs: Long, val durationMs: Long)
    private data class SpanGrant(
        val bucket: String,
        val region: String,
        val keyPrefix: String,
        val accessKeyId: String,
        val secretAccessKey: String,
        val sessionToken: String?,
    )

    private var initUploaded = false
    private var initResolved = false
    private var closed = false
    private var completeReported = false
    private var vodPublished = false

    /** Cumulative bytes currently held in [pending] (the un-uploaded queue). */
    private var pendingBytes = 0L
    private val pending = ArrayDeque<Pending>()
    private val uploaded = ArrayList<Uploaded>()

    val isOpen: Boolean get() = spanId != null && !closeRequested
    private val mediaBlocked: Boolean get() = videoWithheld || liveVideoRetained

    /** True once the span has a grant with credentials. False after a
     *  rejected or offline open; re-attempt via [activate]. */
    val isActivated: Boolean get() = grant != null

    /** The HTTP status of the most recent rejected
     *  [activate]/[openExisting] attempt. */
    var lastActivateFailureCode: Int? = null
        private set

    /**
     * Open the span record and obtain upload credentials. Network failures
     * do not throw: the span stays open-but-not-activated (id assigned) and
     * the footage is retained on disk — the caller may re-attempt activation
     * via [activate]. Returns whether activation succeeded now.
     */
    fun open(originEpochMs: Long, location: JSONObject? = null): Boolean {
        check(spanId == null) { "span already opened" }
        spanId = UUID.randomUUID().toString()
        originMs = originEpochMs
        openLocation = location
        return activate()
    }

    /**
     * Re-attempt opening an already-created span record (id assigned but not
     * yet activated). Idempotent on success; returns false if still failing.
     */
    fun activate(): Boolean {
        val id = spanId ?: return false
        if (grant != null) return true
        val body = JSONObject()
            .put("span_id", id)
            .put("span_class", spanClass)
            .put("origin_epoch_ms", originMs)
            .put("app_build_id", appBuildId)
        openLocation?.let { body.put("location", it) }
        lastActivateFailureCode = null
        return try {
            val response = InstallApi.executeJson(
                httpClient,
                InstallApi.installAuth(
                    InstallApi.postGzipJson(Request.Builder().url(api("/api/spans/open")), body),
                    credentials,
                ).build(),
                callDeadlineMs,
            )
            applyGrantResponse(response)
            true
        } catch (e: ApiHttpException) {
            // A definitive rejection: remember the status for the caller.
            lastActivateFailureCode = e.code
            Log.i(TAG, "span $id open rejected HTTP ${e.code}; footage retained on disk")
            false
        } catch (e: Exception) {
            // Transport failure: the footage stays on disk.
            Log.i(TAG, "span $id open deferred (offline?); footage retained on disk: ${e.message}")
            false
        }
    }

    /**
     * Re-open an existing span id, reusing the id and origin. Returns whether
     * the open call succeeded (if not, the caller retries via [activate]).
     */
    fun openExisting(existingSpanId: String, originEpochMs: Long, location: JSONObject? = null): Boolean {
        check(spanId == null) { "span already opened" }
        spanId = existingSpanId
        originMs = originEpochMs
        openLocation = location
        return activate()
    }

    /**
     * Adopt an existing span using a previously captured grant: the
     * credentials from [grantResponse] are used as-is and no open POST is
     * made. Do not call [open]/[openExisting] on the same instance.
     */
    @Throws(IOException::class)
    fun resume(existingSpanId: String, originEpochMs: Long, grantResponse: JSONObject) {
        check(spanId == null) { "span already opened" }
        applyGrantResponse(grantResponse)
        spanId = existingSpanId
        originMs = originEpochMs
    }

    /** Apply an open/activate response's grant (credentials + thumbnail
     *  prefix + video_withheld) to this span. */
    @Throws(IOException::class)
    private fun applyGrantResponse(response: JSONObject) {
        val upload = response.optJSONObject("upload")
            ?: throw IOException("span grant response has no upload grant")
        val creds = upload.optJSONObject("credentials")
            ?: throw IOException("span grant response has no credentials")
        grant = SpanGrant(
            bucket = upload.optString("bucket"),
            region = upload.optString("region"),
            keyPrefix = upload.optString("key_prefix").trim(*charArrayOf()),
            accessKeyId = creds.optString("access_key_id"),
            secretAccessKey = creds.optString("secret_access_key"),
            sessionToken = creds.optString("session_token").ifBlank { null },
        )
        thumbPrefix = response.optString("thumbnail_key_prefix").trim(*charArrayOf())
        videoWithheld = response.optBoolean("video_withheld", false)
    }

    /** Record a thumbnail against the open span: PUT the JPEG under the
     *  grant's thumbnail prefix, then notify the server. Returns whether it
     *  was uploaded now; transport failure is non-fatal. */
    fun addThumbnail(epochMs: Long, jpeg: ByteArray): Boolean {
        if (!isOpen || thumbPrefix.isEmpty()) return false
        return try {
            s3Put("$thumbPrefix/$epochMs.jpg", jpeg, THUMBNAIL_CONTENT_TYPE, conditional = true)
            notifyThumbnail(epochMs)
            true
        } catch (e: IOException) {
            Log.i(TAG, "span $spanId thumbnail $epochMs failed: ${e.message}")
            false
        }
    }

    private fun notifyThumbnail(epochMs: Long) {
        val id = spanId ?: return
        try {
            val body = JSONObject().put("", epochMs)
            InstallApi.executeEmpty(
                httpClient,
                InstallApi.installAuth(
                    InstallApi.postGzipJson(
                        Request.Builder().url(api("/api/spans/$id/thumbnails")),
                        body,
                    ),
                    credentials,
                ).build(),
                callDeadlineMs,
            )
        } catch (e: Exception) {
            Log.i(TAG, "span $id thumbnail $epochMs notify failed: ${e.message}")
        }
    }

    /**
     * Queue a sealed segment and drain the queue (init fragment first, then
     * segments in queue order). Failed PUTs stop the drain and wait for
     * [retry].
     */
    fun addSegmentBytes(epochMs: Long, durationMs: Long, data: ByteArray) {
        check(isOpen) { "span is not open" }
        // Video bytes are blocked for this span: drop the segment.
        if (mediaBlocked) return
        // No grant yet (open not activated): drop the segment.
        if (grant == null) return
        pending.addLast(Pending(epochMs, durationMs, data))
        pendingBytes += data.size
        drain()
        // Cap memory for a stalled span: drop the oldest un-uploaded
        // segments, always keeping at least one.
        var dropped = 0
        while (pendingBytes > pendingMaxBytes && pending.size > 1) {
            pendingBytes -= pending.removeFirst().data.size
            dropped++
        }
        if (dropped > 0) {
            Log.w(
                TAG,
                "span $spanId pending over $pendingMaxBytes bytes; dropped $dropped " +
                    "oldest stalled segments from the upload queue (still retained on disk)",
            )
        }
    }

    /** Retry queued work (call on a timer / connectivity change). */
    fun retry() {
        if (!isOpen || mediaBlocked || grant == null) return
        drain()
    }

    /**
     * Request close: drain pending segments, publish the VOD playlist, then
     * make the close call; once the retained window is fully uploaded,
     * report completion. Returns true when done; false means retry via
     * [retryClose].
     *
     * [force] closes despite un-uploaded segments (the VOD covers the
     * uploaded prefix).
     */
    fun close(endedEpochMs: Long, retainedFromMs: Long? = null, retainedThroughMs: Long? = null, force: Boolean = false): Boolean {
        val id = spanId ?: return true
        if (closed && completeReported) return true
        // Not activated yet: nothing was uploaded, so only record the close
        // request.
        if (grant == null) {
            if (!closeRequested) {
                closeRequested = true
                closeEndedMs = endedEpochMs
                closeRetainedFrom = retainedFromMs
                closeRetainedThrough = retainedThroughMs
            }
            return false
        }
        if (!closed) {
            if (!closeRequested) {
                closeRequested = true
                closeEndedMs = endedEpochMs
                closeRetainedFrom = retainedFromMs
                closeRetainedThrough = retainedThroughMs
            }
            drain()
            if (pending.isNotEmpty()) {
                if (!force) return false
                Log.w(TAG, "span $id closing with ${pending.size} un-uploaded segments; VOD covers the uploaded prefix")
            }

            // Final VOD playlist.
            if (!vodPublished) {
                if (!publishPlaylist(vod = true)) return false // S3 failure: caller retries
                vodPublished = true
            }

            val through = uploadedThroughMs
            val (retainedFrom, retainedThrough) = resolvedRetained()
            try {
                val body = JSONObject()
                    .put("ended_epoch_ms", maxOf(closeEndedMs, originMs))
                    .put("retained_from_ms", retainedFrom ?: JSONObject.NULL)
                    .put("retained_through_ms", retainedThrough ?: JSONObject.NULL)
                    .put("uploaded_through_ms", through ?: JSONObject.NULL)
                InstallApi.executeEmpty(
                    httpClient,
                    InstallApi.installAuth(
                        InstallApi.postGzipJson(Request.Builder().url(api("/api/spans/$id/close")), body),
                        credentials,
                    ).build(),
                    callDeadlineMs,
                )
            } catch (e: Exception) {
                Log.w(TAG, "span $id close call failed: ${e.message}")
                return false
            }
            closed = true
        }
        // Report completion only once the retained window is fully uploaded.
        val through = uploadedThroughMs
        val retainedThrough = resolvedRetained().second
        if (!mediaBlocked && through != null && retainedThrough != null && through >= retainedThrough) {
            return try {
                reportComplete(id)
                completeReported = true
                true
            } catch (e: Exception) {
                Log.w(TAG, "span $id complete report failed: ${e.message}")
                false
            }
        }
        return true
    }

    /** The retained window this span reports coverage against: the recorded
     *  close window when both ends are known, else the uploaded extent
     *  (origin..through). */
    private fun resolvedRetained(): Pair<Long?, Long?> {
        val through = uploadedThroughMs
        val from = closeRetainedFrom
        val till = closeRetainedThrough
        if (from != null && till != null) return from to till
        return through?.let { originMs } to through
    }

    @Throws(ApiHttpException::class, IOException::class, JSONException::class)
    private fun reportComplete(id: String) {
        val (from, till) = resolvedRetained()
        val body = JSONObject()
            .put("retained_from_ms", from ?: JSONObject.NULL)
            .put("retained_through_ms", till ?: JSONObject.NULL)
            .put("uploaded_through_ms", uploadedThroughMs ?: JSONObject.NULL)
            .put("complete", true)
        InstallApi.executeEmpty(
            httpClient,
            InstallApi.installAuth(
                InstallApi.postGzipJson(Request.Builder().url(api("/api/spans/$id/report")), body),
                credentials,
            ).build(),
            callDeadlineMs,
        )
    }

    private var closeRetainedFrom: Long? = null
    private var closeRetainedThrough: Long? = null

    /** Whether a close was requested but the span has not fully closed server-side. */
    val closePending: Boolean get() = closeRequested && !closed

    /** Re-run a requested close with its recorded arguments. */
    fun retryClose(force: Boolean = false): Boolean {
        if (!closeRequested) return true
        return close(closeEndedMs, closeRetainedFrom, closeRetainedThrough, force)
    }

    private fun drain() {
        if (mediaBlocked || grant == null) return
        // Resolve the init fragment lazily before the first segment goes up:
        // a null result means it is not available yet, an empty one means
        // there is none.
        if (pending.isNotEmpty() && !initResolved && initProvider != null) {
            val init = initProvider.invoke()
            if (init == null) return // not available yet — retry on the next drain
            if (init.isNotEmpty()) {
                try {
                    s3Put("${grant!!.keyPrefix}/init.mp4", init, "video/mp4", conditional = true)
                } catch (e: IOException) {
                    Log.i(TAG, "span $spanId init.mp4 deferred: ${e.message}")
                    return
                }
                initUploaded = true
            }
            initResolved = true
        }
        while (pending.isNotEmpty()) {
            val segment = pending.first()
            try {
                s3Put(
                    "${grant!!.keyPrefix}/segment-${segment.epochMs}" + "",
                    segment.data,
                    SEGMENT_CONTENT_TYPE,
                    conditional = true,
                )
            } catch (e: IOException) {
                Log.i(TAG, "span $spanId segment ${segment.epochMs} deferred: ${e.message}")
                return
            }
            pending.removeFirst()
            pendingBytes -= segment.data.size
            uploaded.add(Uploaded(segment.epochMs, segment.durationMs))
            publishPlaylist(vod = false)
        }
    }

    /** Rewrite and PUT the span playlist. The live rendering shows a rolling
     *  window; the VOD rendering lists every uploaded segment. */
    private fun publishPlaylist(vod: Boolean): Boolean {
        if (uploaded.isEmpty()) return true
        val playlist = renderPlaylist(vod)
        return try {
            s3Put(
                "${grant!!.keyPrefix}/$PLAYLIST_NAME",
                playlist.toByteArray(Charsets.UTF_8),
                PLAYLIST_CONTENT_TYPE,
                conditional = false,
            )
            true
        } catch (e: IOException) {
            Log.i(TAG, "span $spanId playlist publish failed: ${e.message}")
            false
        }
    }

    private fun renderPlaylist(vod: Boolean): String {
        val window = if (vod) uploaded else uploaded.takeLast(rollingWindowSegments)
        val mediaSequence = uploaded.size - window.size
        val targetMs = window.maxOfOrNull { it.durationMs } ?: 1000L
        val targetSec = maxOf(1L, (targetMs + 500L) / 1000L)
        val sb = StringBuilder()
        sb.append("")
        sb.append("#EXT-X-TARGETDURATION:$targetSec\n")
        sb.append("#EXT-X-MEDIA-SEQUENCE:$mediaSequence\n")
        sb.append("#EXT-X-INDEPENDENT-SEGMENTS\n")
        if (initUploaded) sb.append("")
        if (vod) sb.append("#EXT-X-PLAYLIST-TYPE:VOD\n")
        for (segment in window) {
            sb.append(String.format(Locale.US, "#EXTINF:%.3f,\n", segment.durationMs / 1000.0))
            sb.append("segment-${segment.epochMs}" + "")
        }
        if (vod) sb.append("")
        return sb.toString()
    }

    @Throws(IOException::class)
    private fun s3Put(key: String, data: ByteArray, contentType: String, conditional: Boolean) {
        val g = grant!!
        val host = s3EndpointBase
            ?.removePrefix("https://")?.removePrefix("http://")?.trimEnd(*charArrayOf())
            ?: (g.bucket + "" + g.region + ".amazonaws.com")
        val scheme = if (s3EndpointBase?.startsWith("http://") == true) "http" else "https"
        val path = (if (s3EndpointBase != null) "/${g.bucket}" else "") + "/$key"
        val extra = HashMap<String, String>()
        if (conditional) extra["if-none-match"] = "*"
        val signed = AwsSigV4.sign(
            "PUT",
            host,
            path,
            emptyMap(),
            extra,
            "UNSIGNED-PAYLOAD",
            AwsSigV4.Credentials(g.accessKeyId, g.secretAccessKey, g.sessionToken ?: ""),
            g.region,
            "",
            amzNow(),
        )
        val builder = Request.Builder()
            .url("$scheme://$host$path")
            .put(data.toRequestBody(contentType.toMediaTypeOrNull()))
        signed.forEach { (name, value) -> builder.header(name, value) }
        val call = httpClient.newCall(builder.build())
        val deadline = SpanHttp.armDeadline(call, callDeadlineMs)
        try {
            call.execute().use { response ->
                if (!response.isSuccessful && !(conditional && response.code == PRECONDITION_FAILED)) {
                    val detail = response.body?.string()?.take(200) ?: ""
                    throw IOException("S3 PUT $key failed: HTTP ${response.code} $detail")
                }
            }
        } finally {
            deadline.cancel(false)
        }
    }

    private fun api(path: String): String = apiBaseUrl.trim().trimEnd(*charArrayOf()) + path

    private fun amzNow(): String {
        val fmt = SimpleDateFormat("", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    companion object {
        private const val TAG = "SpanUploader"
        const val PLAYLIST_NAME = "index.m3u8"
        const val PLAYLIST_CONTENT_TYPE = "application/vnd.apple.mpegurl"
        const val SEGMENT_CONTENT_TYPE = "video/iso.segment"
        const val THUMBNAIL_CONTENT_TYPE = "image/jpeg"
        private const val PRECONDITION_FAILED = 412
    }
}
