/*
 * Posts a gzipped JSON heartbeat describing this install's settings, storage, upload backlog,
 * dataset capture, livestream and encoder state, then turns the server's reply into a
 * RemoteDirectives value. Every sync runs on one scheduled executor thread, so syncs never
 * overlap, and results reach onRemoteDirectives on the main thread through a Handler. start
 * registers the manager for requestImmediateSync and begins the repeating schedule; stop shuts the
 * executor down for good. The last applied desired-settings revision is kept in shared
 * preferences, so a given revision is delivered at most once, even across restarts.
 */
package com.garriria.clipper.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.garriria.clipper.BuildConfig
import com.garriria.clipper.capture.CaptureStorage
import com.garriria.clipper.capture.RecordingService
import com.garriria.clipper.identity.InstallIdentityStore
import com.garriria.clipper.livestream.BroadcastCapability
import com.garriria.clipper.livestream.BroadcastCapabilityProbe
import com.garriria.clipper.livestream.LivestreamDirective
import com.garriria.clipper.livestream.LivestreamStatus
import com.garriria.clipper.push.PushTokenStore
import com.garriria.clipper.racer.RacerSettings
import com.garriria.clipper.status.ServerLinkStatusStore
import com.garriria.clipper.upload.ApiHttpException
import com.garriria.clipper.upload.ApiNotConfiguredException
import com.garriria.clipper.upload.InstallApi
import com.garriria.clipper.upload.SpanBacklog
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Heartbeats this install to the server every ~10s and applies whatever the
 * server hands back.
 */
class SettingsSyncManager(
    context: Context,
    private val racerSettings: RacerSettings,
    private val localState: () -> LocalState,
    private val uploadBacklog: () -> SpanBacklog?,
    private val storageStats: () -> CaptureStorage.Stats,
    private val datasetCapture: () -> DatasetCaptureStatus = { DatasetCaptureStatus() },
    /** Livestream status reported on every heartbeat. */
    private val livestreamStatus: () -> LivestreamStatus = { LivestreamStatus.off() },
    private val onRemoteDirectives: (RemoteDirectives) -> Unit,
) {
    // Every store is built from the application context, and the constructor's context is not kept
    // as a property.
    private val appContext = context.applicationContext
    private val identityStore = InstallIdentityStore(appContext)
    private val serverLinkStatusStore = ServerLinkStatusStore(appContext)
    private val pushTokenStore = PushTokenStore(appContext)
    // Holds only the last applied desired-settings revision.
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /** Broadcast encoder capability, reported on every heartbeat. */
    private val broadcastCapability = BroadcastCapabilityProbe(appContext)

    // Read fresh through localState each time a payload is built.
    data class LocalState(val recordingPaused: Boolean)

    /**
     * @property livestream Directive decoded from the sync response, or null
     *   when the server issued none.
     * @property livestreamUnsupported No directive was decoded, but the
     *   response carried a livestream entry this client cannot parse.
     * @property livestreamOnly The sync failed and this delivery carries only
     *   the debug livestream override.
     */
    data class RemoteDirectives(
        val recordingPausedOverride: Boolean?,
        val desiredSettings: JSONObject?,
        val datasetCaptureEnabled: Boolean = false,
        val drainWindows: List<Pair<Long, Long?>> = emptyList(),
        val livestream: LivestreamDirective? = null,
        val livestreamUnsupported: Boolean = false,
        val livestreamOnly: Boolean = false,
    )
    // The defaults report disabled and idle; a null retained count is left out of the payload
    // rather than sent as null.
    data class DatasetCaptureStatus(
        val enabled: Boolean = false,
        val mode: String = "idle",
        val active: Boolean = false,
        val retainedBytes: Long? = null,
        val retainedSpans: Int? = null,
    )

    private val mainHandler = Handler(Looper.getMainLooper())
    // A single thread means an immediate sync queues behind any sync already running instead of
    // racing it.
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    // With fixed-delay scheduling, a slow request lengthens the gap between heartbeats rather than
    // stacking requests.
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // The first sync runs 5 s after start, and each later one runs 10 s after the previous one
    // finishes.
    fun start() {
        activeInstance = this
        executor.scheduleWithFixedDelay(
            ::syncSafely,
            INITIAL_DELAY_SECONDS,
            SYNC_INTERVAL_SECONDS,
            TimeUnit.SECONDS,
        )
    }

    fun stop() {
        // The reference is cleared only if it still points here, so a newer manager's registration
        // survives.
        if (activeInstance === this) activeInstance = null
        // This interrupts any sync in flight, and the executor cannot be restarted afterwards.
        executor.shutdownNow()
    }

    fun syncNow() {
        try {
            // After stop, execute throws a rejection, which is swallowed.
            executor.execute(::syncSafely)
        } catch (_: Exception) {
            // Executor already shut down.
        }
    }

    // Catching here keeps the repeating task alive, because scheduleWithFixedDelay stops all later
    // runs once a run throws.
    private fun syncSafely() {
        try {
            sync()
        } catch (error: Exception) {
            Log.d(TAG, "Settings sync skipped: ${error.message}")
            // Debug livestream overrides still reach the local loop when the
            // server sync failed.
            if (BuildConfig.DEBUG && LivestreamOverride.isActive()) {
                // Null is passed because no server directive was decoded on this path.
                val directive = LivestreamOverride.resolve(null)
                mainHandler.post {
                    onRemoteDirectives(
                        RemoteDirectives(
                            recordingPausedOverride = null,
                            desiredSettings = null,
                            livestream = directive,
                            livestreamOnly = true,
                        ),
                    )
                }
            }
        }
    }

    private fun sync() {
        if (SYNC_URL.isBlank()) {
            serverLinkStatusStore.markLinkBlocked("Upload endpoint is not configured")
            return
        }

        // Both catches record a reason the user can see and then rethrow so syncSafely logs it;
        // any other exception leaves the link status as it was.
        val credentials = try {
            InstallApi.ensureLinkedInstall(identityStore, httpClient)
        } catch (error: ApiNotConfiguredException) {
            serverLinkStatusStore.markLinkBlocked(
                error.message ?: "This build has no server-link token"
            )
            throw error
        } catch (error: ApiHttpException) {
            serverLinkStatusStore.markLinkBlocked("Server refused this phone (HTTP ${error.code})")
            throw error
        }
        // Reached only after a successful link, so a recovered link clears the earlier block.
        serverLinkStatusStore.clearLinkBlocked()

        // Warm the broadcast capability probe while not armed.
        if (!RecordingService.isArmed()) broadcastCapability.warm()

        // For installId "abc" the path becomes "/api/installs/abc/sync"; executeJson is expected
        // to return the parsed reply body.
        val response = InstallApi.executeJson(
            httpClient,
            InstallApi.installAuth(
                InstallApi.postGzipJson(
                    Request.Builder().url(InstallApi.apiUrl(SYNC_PATH_TEMPLATE.format(credentials.installId))),
                    reportPayload(),
                ),
                credentials,
            ).build(),
        )

        // A null value means no override.
        val override: Boolean? =
            if (response.isNull(KEY_PAUSED_OVERRIDE)) null
            else response.getBoolean(KEY_PAUSED_OVERRIDE)

        // Apply each desired-settings revision only once.
        val revision = response.optLong(KEY_REVISION, 0L)
        // Example: stored 4, reply revision 5 with settings, so the settings are delivered and 5
        // is stored; a later reply still at 5 yields null. A missing revision reads as 0 and is
        // never applied, and a revision lower than the stored one is ignored until it passes it.
        val lastApplied = prefs.getLong(PREF_LAST_APPLIED_REVISION, 0L)
        val desired = response
            .takeIf { revision > lastApplied && !it.isNull(KEY_DESIRED) }
            ?.getJSONObject(KEY_DESIRED)
        // Only a revision that carried desired settings is recorded as applied.
        if (desired != null) {
            prefs.edit().putLong(PREF_LAST_APPLIED_REVISION, revision).apply()
        }

        // A missing key reads as disabled.
        val datasetCaptureEnabled = response.optBoolean(KEY_DATASET_CAPTURE, false)
        val windows = drainWindows(response)
        // In debug builds the local override gets the last word over the server's directive.
        val livestream = LivestreamDirective.fromSyncResponse(response)
            .let { if (BuildConfig.DEBUG) LivestreamOverride.resolve(it) else it }

        // The unsupported flag is set only when no directive could be decoded.
        val directives = RemoteDirectives(
            recordingPausedOverride = override,
            desiredSettings = desired,
            datasetCaptureEnabled = datasetCaptureEnabled,
            drainWindows = windows,
            livestream = livestream,
            livestreamUnsupported = livestream == null && LivestreamDirective.unsupportedInSyncResponse(response),
        )

        // The callback always runs on the main thread, never on the executor thread.
        mainHandler.post { onRemoteDirectives(directives) }
    }

    // Example: [{"t0_ms":100,"t1_ms":200},{"t0_ms":300}] yields [(100,200),(300,null)]; a null end
    // means the window is open-ended.
    private fun drainWindows(response: JSONObject): List<Pair<Long, Long?>> {
        val list = response.optJSONArray(KEY_DRAIN_WINDOWS) ?: return emptyList()
        val out = mutableListOf<Pair<Long, Long?>>()
        for (i in 0 until list.length()) {
            // Entries that are not objects, or that lack a start time, are skipped quietly instead
            // of failing the whole sync.
            val item = list.optJSONObject(i) ?: continue
            if (!item.has("t0_ms")) continue
            // isNull is also true when the key is absent, so a missing end counts as open-ended
            // too.
            val t1 = if (item.isNull("t1_ms")) null else item.optLong("t1_ms")
            out.add(item.optLong("t0_ms") to t1)
        }
        return out
    }

    /** Builds the heartbeat payload: current settings, status and optional push token. */
    private fun reportPayload(): JSONObject {
        // The suppliers are called here on the executor thread, so they must be safe to call off
        // the main thread.
        val local = localState()
        val racer = JSONObject()
            .put("cell_diff_threshold", racerSettings.cellDiffThreshold)
            .put("min_area_fraction", racerSettings.minAreaFraction)
            .put("min_travel_fraction", racerSettings.minTravelFraction)
            .put("min_growth_ratio", racerSettings.minGrowthRatio)

        val storage = storageStats()
        val status = JSONObject()
        status.put("free_storage_bytes", storage.freeBytes)
            .put("total_storage_bytes", storage.totalBytes)
            .put("storage_low", storage.low)
        // When no backlog is available, the pending-upload fields are left out entirely.
        uploadBacklog()?.let { backlog ->
            status.put("pending_upload_spans", backlog.spanCount)
                .put("pending_upload_bytes", backlog.bytes)
                .put("pending_oldest_span_ms", backlog.oldestOriginMs)
        }
        val datasetCapture = datasetCapture()
        val datasetCaptureStatus = JSONObject()
            .put("enabled", datasetCapture.enabled)
            .put("active", datasetCapture.active)
            .put("mode", datasetCapture.mode)
        datasetCapture.retainedBytes?.let { datasetCaptureStatus.put("retained_bytes", it) }
        datasetCapture.retainedSpans?.let { datasetCaptureStatus.put("retained_spans", it) }
        status.put("dataset_capture", datasetCaptureStatus)
        status.put(LivestreamStatus.KEY, livestreamStatus().toJson())
        // Reports whatever the probe currently holds; warming happens earlier in sync, and only
        // while recording is not armed.
        status.put(BroadcastCapability.KEY, broadcastCapability.reportJson())

        // push_token is added only when a token is stored.
        return JSONObject()
            .put("app_build_id", BuildConfig.APP_BUILD_ID)
            .put(
                "settings",
                JSONObject()
                    .put("recording_paused", local.recordingPaused)
                    .put("racer", racer),
            )
            .put("status", status)
            .also { payload ->
                pushTokenStore.token()?.let { payload.put("push_token", it) }
            }
    }

    companion object {
        private const val TAG = "SettingsSyncManager"
        private const val PREFS = "settings_sync"
        private const val PREF_LAST_APPLIED_REVISION = "last_applied_revision"
        private const val SYNC_PATH_TEMPLATE = "/api/installs/%s/sync"
        /**
         * This is a getter, so the base URL is read again on every sync instead of being captured
         * once.
         */
        private val SYNC_URL get() = InstallApi.serverBaseUrl
        private const val KEY_DESIRED = "desired_settings"
        private const val KEY_REVISION = "desired_settings_revision"
        private const val KEY_PAUSED_OVERRIDE = "recording_paused_override"
        private const val KEY_DATASET_CAPTURE = "dataset_capture_enabled"
        private const val KEY_DRAIN_WINDOWS = "drain_windows"
        private const val SYNC_INTERVAL_SECONDS = 10L
        private const val INITIAL_DELAY_SECONDS = 5L

        /**
         * Volatile because start and stop may run on a different thread from the callers of
         * requestImmediateSync.
         */
        @Volatile
        private var activeInstance: SettingsSyncManager? = null

        /** Nudge an immediate sync on the running manager, if any. */
        fun requestImmediateSync() {
            // Does nothing when no manager has been started, or after the active one stopped.
            activeInstance?.syncNow()
        }
    }
}
