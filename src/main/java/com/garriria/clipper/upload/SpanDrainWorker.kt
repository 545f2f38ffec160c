package com.garriria.clipper.upload

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.garriria.clipper.identity.InstallIdentityStore
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Span drain. Uploads the retained footage that the server's drain windows claim: every segment of
 * an undrained span in [SpanRetentionStore] that overlaps a window (a window with no end claims
 * everything from its start on). Each claimed span is re-opened under its own id through
 * [SpanUploader.openExisting], gets its claimed segments (and its init fragment) PUT, and is closed
 * with its retained window; it is then marked drained.
 *
 * A span whose open, PUTs or close do not land is deferred in the store (its drain backs off) and
 * the run ends with retry(); spans still backing off are skipped until their cooldown ends.
 */
class SpanDrainWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {

    private val installIdentityStore = InstallIdentityStore(context.applicationContext)

    /** 30 s connect timeout so a stalled connect cannot hold the drain indefinitely. */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** A claimed segment: its start epoch and duration. */
    private data class Claimed(val epochMs: Long, val durationMs: Long)

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val windows = windowsFrom(inputData)
        val store = retentionStore(applicationContext)
        val now = System.currentTimeMillis()
        // Oldest first; spans already drained or still backing off are left alone.
        val claims = store.spans()
            .filter { !it.drained && it.drainCooldownUntilMs <= now }
            .sortedBy { it.originMs }
            .mapNotNull { span -> claimedSegments(span, windows).takeIf { it.isNotEmpty() }?.let { span to it } }
        // Nothing claimed: no network call at all.
        if (claims.isEmpty()) return@withContext Result.success()

        val credentials = try {
            InstallApi.ensureLinkedInstall(installIdentityStore, httpClient)
        } catch (e: Exception) {
            Log.w(TAG, "span drain deferred: cannot link install (${e.message})")
            return@withContext Result.retry()
        }

        var deferred = 0
        for ((span, segments) in claims) {
            if (isStopped) return@withContext Result.retry()
            if (drainSpan(store, span, segments, credentials)) {
                store.markDrained(span.spanId)
            } else {
                store.recordDrainDeferred(span.spanId, System.currentTimeMillis())
                deferred++
            }
        }
        Log.d(TAG, "span drain: ${claims.size - deferred} span(s) drained, $deferred deferred")
        if (deferred > 0) Result.retry() else Result.success()
    }

    /**
     * The segments of [span] that overlap a window. A segment runs until the next one starts; the
     * last one until the span's through time.
     */
    private fun claimedSegments(
        span: SpanRetentionStore.RetainedSpan,
        windows: List<Pair<Long, Long?>>,
    ): List<Claimed> {
        val segments = span.segments.sortedBy { it.first }
        return segments.mapIndexedNotNull { i, (epochMs, _) ->
            val endMs = if (i + 1 < segments.size) segments[i + 1].first else maxOf(span.throughMs, epochMs)
            val claimed = windows.any { (t0, t1) -> endMs > t0 && (t1 == null || epochMs < t1) }
            if (claimed) Claimed(epochMs, endMs - epochMs) else null
        }
    }

    /** Uploads [segments] of [span]; true once all of them are up and the close landed. */
    private fun drainSpan(
        store: SpanRetentionStore,
        span: SpanRetentionStore.RetainedSpan,
        segments: List<Claimed>,
        credentials: LinkedInstall,
    ): Boolean {
        // A span stored without an init fragment has none.
        val (uploader, opened) = reopen(span, httpClient, credentials) { store.readInit(span.spanId) ?: ByteArray(0) }
        if (!opened) {
            Log.i(TAG, "span ${span.spanId} drain open failed (HTTP ${uploader.lastActivateFailureCode})")
            return false
        }
        store.markOpened(span.spanId)
        for (segment in segments) {
            // A segment evicted since the listing is no longer there to upload.
            val bytes = store.readSegment(span.spanId, segment.epochMs) ?: continue
            uploader.addSegmentBytes(segment.epochMs, segment.durationMs, bytes)
            // The PUT failed (or the server withholds video): stop here, the drain is retried.
            if (uploader.uploadedThroughMs != segment.epochMs + segment.durationMs) return false
        }
        return uploader.close(span.throughMs, span.fromMs, span.throughMs)
    }

    companion object {
        private const val TAG = "SpanDrainWorker"
        private const val UNIQUE_WORK = "span-drain"
        private const val KEY_WINDOW_STARTS = "window_starts"
        private const val KEY_WINDOW_ENDS = "window_ends"
        private const val KEY_WINDOW_OPEN = "window_open"

        /** Folder of the retention store under the app's files dir. */
        const val RETENTION_DIR = "span_retention"


        /** One store per retention folder in the process. */
        private val stores = HashMap<File, SpanRetentionStore>()

        /**
         * The process's retention store over [RETENTION_DIR], rebuilt from disk when first asked
         * for, so that spans kept by an earlier run are known again. The span coordinator and the
         * drain and reconcile workers share it.
         */
        fun retentionStore(context: Context): SpanRetentionStore = synchronized(stores) {
            val dir = File(context.applicationContext.filesDir, RETENTION_DIR)
            stores.getOrPut(dir) { SpanRetentionStore(dir).also { it.rebuild() } }
        }

        /**
         * An uploader for [span] under [credentials] that re-opens the span's record under its own
         * id, with its stored location, through [SpanUploader.openExisting]; paired with whether
         * that open landed. The drain and the reconcile share it.
         */
        fun reopen(
            span: SpanRetentionStore.RetainedSpan,
            httpClient: OkHttpClient,
            credentials: LinkedInstall,
            initProvider: (() -> ByteArray?)? = null,
        ): Pair<SpanUploader, Boolean> {
            val uploader = SpanUploader(
                httpClient = httpClient,
                credentials = credentials,
                apiBaseUrl = InstallApi.apiUrl(""),
                s3EndpointBase = InstallApi.s3EndpointBase,
                spanClass = span.spanClass,
                initProvider = initProvider,
            )
            val location = span.location?.let { try { JSONObject(it) } catch (e: Exception) { null } }
            return uploader to uploader.openExisting(span.spanId, span.originMs, location)
        }

        /**
         * Enqueue the unique span drain for [windows] (start, end; a null end is open) on any
         * network connection. A drain already queued, running or backing off is kept; the server
         * repeats its windows on later heartbeats.
         */
        fun enqueue(context: Context, windows: List<Pair<Long, Long?>>) {
            val input = Data.Builder()
                .putLongArray(KEY_WINDOW_STARTS, windows.map { it.first }.toLongArray())
                .putLongArray(KEY_WINDOW_ENDS, windows.map { it.second ?: 0L }.toLongArray())
                .putBooleanArray(KEY_WINDOW_OPEN, windows.map { it.second == null }.toBooleanArray())
                .build()
            val request = OneTimeWorkRequest.Builder(SpanDrainWorker::class.java)
                .setInputData(input)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(UNIQUE_WORK, ExistingWorkPolicy.KEEP, request)
        }

        /** The windows [enqueue] put in [data]. */
        private fun windowsFrom(data: Data): List<Pair<Long, Long?>> {
            val starts = data.getLongArray(KEY_WINDOW_STARTS) ?: return emptyList()
            val ends = data.getLongArray(KEY_WINDOW_ENDS) ?: return emptyList()
            val open = data.getBooleanArray(KEY_WINDOW_OPEN) ?: return emptyList()
            return starts.indices.map { i -> starts[i] to (if (open[i]) null else ends[i]) }
        }
    }
}
