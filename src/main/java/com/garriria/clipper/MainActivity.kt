/*
 * Builds the capture app's parts on one screen and joins them. CameraX frames reach analyzeFrame
 * on a single analysis thread. There the detection pipeline sees each delivered frame, and while
 * armed the video encoder and burst tap get it too. An arming creates one Recording: its encoder
 * output fans out through CompositeVideoSink to the segment muxer and a LiveFeed, and each
 * finished segment goes to the event spans, the evidence streamer, any live local copy and the
 * janitor. Server directives arrive through SettingsSyncManager and RemoteDirectiveApplier and
 * land in the hooks. Arming needs the capture selection that startCamera fills on the background
 * thread; disarm hands the blocking encoder drain to that same thread.
 */
package com.garriria.clipper

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.util.Size
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.garriria.clipper.capture.CaptureSizeSelector
import com.garriria.clipper.capture.CaptureStorage
import com.garriria.clipper.capture.CaptureStatsLogger
import com.garriria.clipper.capture.ContinuousAudioEncoder
import com.garriria.clipper.capture.EncodedVideoSink
import com.garriria.clipper.capture.FrameSanityCheck
import com.garriria.clipper.capture.RecordDetectionPipeline
import com.garriria.clipper.capture.RecordingService
import com.garriria.clipper.capture.SegmentInfo
import com.garriria.clipper.capture.SegmentJanitor
import com.garriria.clipper.capture.SegmentMuxer
import com.garriria.clipper.capture.Yuv420VideoEncoder
import com.garriria.clipper.databinding.ActivityMainBinding
import com.garriria.clipper.livestream.CompositeVideoSink
import com.garriria.clipper.livestream.LiveRetentionWriter
import com.garriria.clipper.livestream.LivestreamAudioSink
import com.garriria.clipper.livestream.LivestreamBitrateGovernor
import com.garriria.clipper.livestream.LivestreamDirective
import com.garriria.clipper.livestream.LivestreamStatus
import com.garriria.clipper.livestream.LivestreamSuppression
import com.garriria.clipper.livestream.LivestreamTimebase
import com.garriria.clipper.livestream.LivestreamVideoSink
import com.garriria.clipper.livestream.SrtLivestreamer
import com.garriria.clipper.location.RecordingLocationTracker
import com.garriria.clipper.upload.EvidenceSpool
import com.garriria.clipper.upload.EvidenceStreamer
import com.garriria.clipper.upload.EvidenceUploadWorker
import com.garriria.clipper.upload.InstallApi
import com.garriria.clipper.upload.SpanCoordinator
import com.garriria.clipper.upload.SpanEvictionGuard
import com.garriria.clipper.upload.SpanDrainWorker
import com.garriria.clipper.upload.SpanReconcileWorker
import com.garriria.clipper.video.ClipLocationMetadata
import com.garriria.clipper.identity.InstallIdentityStore
import com.garriria.clipper.ml.BibCropMode
import com.garriria.clipper.ml.BibCropModeStore
import com.garriria.clipper.ml.BurstFrameTap
import com.garriria.clipper.ml.ScoringClient
import com.garriria.clipper.push.PushMessagingService
import com.garriria.clipper.racer.RacerSettings
import com.garriria.clipper.status.AppVersionStatusStore
import com.garriria.clipper.status.ServerLinkStatusStore
import com.garriria.clipper.sync.RemoteDirectiveApplier
import com.garriria.clipper.sync.SettingsSyncManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient

/** The main screen and the hub that creates the app's parts and joins them. */
class MainActivity : ComponentActivity() {
    /**
     * Inflated in onCreate before any view is touched; other code can read it, but only this class
     * assigns it.
     */
    lateinit var binding: ActivityMainBinding
        private set

    /**
     * The shared racer settings that the knobs write into and save, and that the detection
     * pipeline and the directive applier are built on.
     */
    private lateinit var racerSettings: RacerSettings
    private lateinit var bibCropModeStore: BibCropModeStore
    private lateinit var appVersionStatus: AppVersionStatusStore
    private lateinit var serverLinkStatus: ServerLinkStatusStore

    // The stores hold their listeners weakly, so the activity keeps them.
    private var appVersionListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private var serverLinkListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    /**
     * A single thread, so its tasks run one at a time in the order given: size selection, a
     * Recording's blocking stop and a livestream's stop. shutdown in onDestroy still lets tasks
     * already queued finish.
     */
    private val background = Executors.newSingleThreadExecutor()

    /** Capture sizes the camera and encoder can run, largest first; filled off the main thread. */
    @Volatile
    private var usableSizes: List<Size> = emptyList()

    /** The resolution chosen on the settings panel; null lets the selector pick. */
    @Volatile
    var preferredCaptureSize: Size? = null
        private set

    /**
     * Filled once in setUpSettingsPanel; showKnobs walks it to redraw after a reset or a server
     * settings change.
     */
    private val knobs = mutableListOf<Knob>()

    /**
     * Assigned at the end of onCreate, after the pipeline exists, because its lambdas read
     * pipeline.paused; onDestroy stops it first so no directive lands during teardown.
     */
    private lateinit var syncManager: SettingsSyncManager

    /** Whether footage outside events is kept as discard spans, as the server last said. */
    @Volatile
    private var datasetCaptureEnabled = false

    /** The server's directives, applied through [RemoteDirectiveApplier] on the main thread. */
    private val directiveHooks = object : RemoteDirectiveApplier.Hooks {
        // Server-side settings changes move the values under the knobs, so the seek bars and
        // labels are redrawn from the settings.
        override fun onSettingsApplied() = showKnobs()

        override fun onPauseOverride(paused: Boolean) {
            // Only detection is paused; an arming already running keeps encoding, and the status
            // bar is cleared on resume.
            pipeline.paused = paused
            binding.statusBarMain.text = if (paused) getString(R.string.status_paused) else ""
        }

        override fun onLivestream(directive: LivestreamDirective?, unsupported: Boolean) =
            this@MainActivity.onLivestream(directive, unsupported)

        override fun onDatasetCaptureChanged(enabled: Boolean) {
            datasetCaptureEnabled = enabled
            // Reaches only the current arming's spans; a later arming picks up the field when
            // startSpans builds its coordinator.
            recording?.spans?.setDatasetCapture(enabled)
        }
    }

    /**
     * Runs the status tick on the main thread and carries the janitor work that codec threads
     * post.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The CameraX analyzer thread; with one thread, frames are analyzed one after another in
     * arrival order.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private lateinit var pipeline: RecordDetectionPipeline
    private lateinit var statsLogger: CaptureStatsLogger

    /** Encoder and capture size from [CaptureSizeSelector]; null until chosen or when there is none. */
    @Volatile
    var selection: CaptureSizeSelector.Selection? = null
        private set

    /**
     * Null while disarmed. It is read from the analysis thread, codec threads and the main thread,
     * so readers copy it to a local before using it.
     */
    @Volatile
    private var recording: Recording? = null

    /** Start and end of the latest racer event, for scoring; 0 until there is one. */
    @Volatile
    private var eventStartMs = 0L
    @Volatile
    private var eventEndMs = 0L
    private val httpClient = OkHttpClient()
    /**
     * Built on first use; the spans, the live local copy, the heartbeat backlog and
     * dataset-capture figures all share this one store.
     */
    private val retentionStore by lazy { SpanDrainWorker.retentionStore(this) }
    /**
     * Wraps the same retention store and is shared by the event spans and the live retention
     * writer.
     */
    private val evictionGuard by lazy { SpanEvictionGuard(retentionStore) }
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Read only when arming, and the mute buttons are disabled while armed, so a change takes
     * effect at the next arming.
     */
    private var audioMuted = false
    /**
     * Counts every frame the analyzer receives; analyzedFrames counts only frames the pipeline
     * reports it analyzed.
     */
    private val fedFrames = AtomicLong()
    private val analyzedFrames = AtomicLong()

    /** The rotation that makes the latest frame upright; the segments' orientation hint. */
    @Volatile
    private var rotationDegrees = 0

    @Volatile
    var armed = false
        private set

    /**
     * Only a camera grant restarts the camera; audio and location grants are checked later, audio
     * when arming.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted[Manifest.permission.CAMERA] == true) startCamera()
            else showLine(binding.lineCameraText, R.string.line_camera_refused)
        }

    private val eventSink = object : RecordDetectionPipeline.EventSink {
        override fun onEventTriggered() {
            val now = System.currentTimeMillis()
            // A new start is taken only once the previous event has ended. From start 0 and end 0,
            // a trigger at 1000 sets the start to 1000; a second trigger at 1200 finds end 0 <
            // 1000 and keeps 1000.
            if (eventEndMs >= eventStartMs) eventStartMs = now
            recording?.spans?.onEventTriggered(now)
            binding.lineMotionText.setText(R.string.line_motion_event)
        }

        override fun onEventEnded() {
            val now = System.currentTimeMillis()
            // This fires on every quiet frame; the event ended at the first.
            if (eventEndMs < eventStartMs) eventEndMs = now
            // The spans get every call; the guard above limits only the timestamps used for
            // scoring.
            recording?.spans?.onEventEnded(now)
            binding.lineMotionText.setText(R.string.line_motion_quiet)
        }
    }

    /** Every camera frame goes through here: detection, then the encoder while armed. */
    val frameAnalyzer = ImageAnalysis.Analyzer { proxy ->
        try {
            analyzeFrame(proxy, System.currentTimeMillis())
        } finally {
            // Closed in finally so CameraX gets the image back even when analysis throws; an image
            // left open would stop further frames from arriving.
            proxy.close()
        }
    }

    /**
     * Reposts itself once a second on the main thread until onDestroy removes it.
     */
    private val statusTick = object : Runnable {
        override fun run() {
            showStatus()
            mainHandler.postDelayed(this, STATUS_TICK_MS)
        }
    }

    /**
     * Order matters: setUpCapture builds the pipeline before startCamera can deliver frames to it,
     * and the status tick starts only after the pipeline and the stats logger exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        racerSettings = RacerSettings.shared(this)
        bibCropModeStore = BibCropModeStore(this)
        appVersionStatus = AppVersionStatusStore(this)
        serverLinkStatus = ServerLinkStatusStore(this)

        binding.installIdText.text = getString(R.string.install_id, InstallIdentityStore(this).installId())
        // refreshNotices touches views, so the store callbacks hop to the UI thread; the listeners
        // are kept in fields so they can be unregistered.
        appVersionListener = appVersionStatus.registerListener { runOnUiThread { refreshNotices() } }
        serverLinkListener = serverLinkStatus.registerListener { runOnUiThread { refreshNotices() } }
        refreshNotices()
        setUpSettingsPanel()
        setUpCapture()
        startCamera()
        mainHandler.post(statusTick)
        PushMessagingService.cacheCurrentToken(this)
        // The lambdas are read when the sync manager reports: the pause flag, the retention
        // backlog and the storage held in the segment directory.
        syncManager = SettingsSyncManager(
            this, racerSettings,
            localState = { SettingsSyncManager.LocalState(recordingPaused = pipeline.paused) },
            uploadBacklog = { retentionStore.backlog() },
            storageStats = { CaptureStorage.stats(File(filesDir, SEGMENT_DIR)) },
            datasetCapture = ::datasetCaptureStatus,
            livestreamStatus = ::livestreamStatus,
            onRemoteDirectives = RemoteDirectiveApplier(this, racerSettings, directiveHooks)::apply,
        ).also { it.start() }
    }

    override fun onDestroy() {
        syncManager.stop()
        // disarm queues the last Recording's stop on background before background.shutdown below,
        // so that drain still runs.
        disarm()
        mainHandler.removeCallbacks(statusTick)
        // Releases only a held lock; toggleWakeLock may have left it released or never created it.
        wakeLock?.takeIf { it.isHeld }?.release()
        statsLogger.shutdown()
        appVersionListener?.let(appVersionStatus::unregisterListener)
        serverLinkListener?.let(serverLinkStatus::unregisterListener)
        background.shutdown()
        analysisExecutor.shutdown()
        super.onDestroy()
    }

    // region capture

    private fun setUpCapture() {
        val b = binding
        pipeline = RecordDetectionPipeline(racerSettings, mainHandler, eventSink)
        // Draws each detection result on the overlay and its track count, best travel and best
        // growth in the diagnostics line.
        pipeline.updateListener = { update ->
            val r = update.result
            b.detectionOverlay.result = r
            b.detectionDiagnostics.text = getString(R.string.diagnostics, r.trackCount, r.bestTravel, r.bestGrowth)
        }
        statsLogger = CaptureStatsLogger(this)
        // The delivered frame rate goes to the current arming's scorer as a health figure; nothing
        // happens while disarmed.
        statsLogger.onDeliveredFps = { fps -> recording?.scoring?.noteRecorderHealth(fps) }
        // A track that qualifies starts a frame burst in the tap at that time, only while a
        // Recording exists.
        pipeline.trackRecorder.onTrackQualified = { epochMs -> recording?.tap?.beginBurst(epochMs) }
        b.recordButton.setOnClickListener { arm() }
        b.stopButton.setOnClickListener { disarm() }
        // One listener serves both mute buttons, so they always show the same state.
        val mute = View.OnClickListener {
            audioMuted = !audioMuted
            b.muteAudioButton.setText(if (audioMuted) R.string.audio_muted else R.string.audio_on)
            b.muteAudioButtonAim.isActivated = audioMuted
        }
        b.muteAudioButton.setOnClickListener(mute)
        b.muteAudioButtonAim.setOnClickListener(mute)
        b.keepAwakeButton.setOnClickListener { toggleWakeLock() }
        b.peekButton.setOnClickListener { peek() }
        b.peekOverlay.setOnClickListener { b.peekOverlay.visibility = View.GONE }
        showArmed()
    }

    /**
     * Runs on analysisExecutor. Detection sees every delivered frame, armed or not; the encoder
     * and tap get it only while a Recording exists. rec is read once, so a disarm mid-frame cannot
     * null it between the two feeds. The caller closes the proxy after all three.
     */
    private fun analyzeFrame(proxy: ImageProxy, epochMs: Long) {
        fedFrames.incrementAndGet()
        rotationDegrees = proxy.imageInfo.rotationDegrees
        if (pipeline.analyze(proxy, epochMs)) analyzedFrames.incrementAndGet()
        val rec = recording ?: return
        rec.video.feed(proxy, epochMs)
        rec.tap.onFrame(proxy, epochMs)
    }

    private fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun startCamera() {
        // Without the camera permission, all three permissions are requested; the result callback
        // comes back here only when the camera is granted.
        if (!hasPermission(Manifest.permission.CAMERA)) {
            permissionLauncher.launch(
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION),
            )
            return
        }
        // Copied before the hop so the selection uses the size chosen when the call was made.
        val preferred = preferredCaptureSize
        background.execute {
            val chosen = CaptureSizeSelector(this).select(preferred)
            runOnUiThread {
                selection = chosen
                // A null selection means no size the camera and encoder can both run; arm then
                // refuses to start.
                if (chosen == null) showLine(binding.lineCameraText, R.string.line_camera_none) else bindCamera(chosen)
            }
        }
    }

    private fun bindCamera(chosen: CaptureSizeSelector.Selection) {
        val future = ProcessCameraProvider.getInstance(this)
        // Runs on the main executor once the provider is ready, so the views and the lifecycle
        // binding are touched on the main thread.
        future.addListener({
            try {
                val provider = future.get()
                val preview = Preview.Builder().build()
                preview.surfaceProvider = binding.viewFinder.surfaceProvider
                val analysis = ImageAnalysis.Builder()
                    .setResolutionSelector(
                        ResolutionSelector.Builder().setResolutionStrategy(
                            ResolutionStrategy(chosen.size, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER),
                        ).build(),
                    )
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(analysisExecutor, frameAnalyzer)
                // Clears earlier use cases so a re-selection from stepResolution replaces the old
                // binding instead of adding to it.
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                binding.lineCameraText.text = getString(R.string.line_camera_size, chosen.width, chosen.height)
            } catch (e: Exception) {
                Log.e(TAG, "camera bind failed", e)
                showLine(binding.lineCameraText, R.string.line_camera_none)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /** What runs while armed, one per arming, so a stop's last segment still reaches its spans. */
    private inner class Recording(val chosen: CaptureSizeSelector.Selection, withAudio: Boolean) {
        val muxer = SegmentMuxer(File(filesDir, SEGMENT_DIR), rotationDegrees, withAudio, onSegment = ::onSegment)
        val video = Yuv420VideoEncoder(chosen.encoderName, chosen.width, chosen.height)
        /**
         * Set by arm after the video encoder starts; it stays null when audio is off or its
         * encoder fails.
         */
        var audio: ContinuousAudioEncoder? = null
        val janitor = SegmentJanitor()
        /**
         * Always in the encoders' output path; they pass samples on only while a livestream has
         * set their target.
         */
        val liveVideo = LiveFeed()
        val liveAudio = LiveFeed()

        /** The bitrate last set on [video], for the stats log. */
        @Volatile
        var bitRate = Yuv420VideoEncoder.DEFAULT_BIT_RATE
            set(value) {
                field = value
                video.setBitRate(value)
            }
        val spans = startSpans(muxer)
        val tap = BurstFrameTap(File(filesDir, TAP_DIR))
        val scoring = ScoringClient(this@MainActivity).also { it.start() }
        val evidence: EvidenceStreamer = EvidenceStreamer(
            pipeline.trackRecorder, EvidenceSpool.forContext(this@MainActivity),
            { EvidenceUploadWorker.enqueue(this@MainActivity) },
        ) { anchors, windowStartMs, windowEndMs -> score(anchors, windowStartMs, windowEndMs) }

        init {
            // Lets the muxer ask this arming's encoder for a key frame.
            muxer.keyFrameRequester = video::requestKeyFrame
        }

        /** Each finished segment, on a codec thread: spans and evidence first, then the janitor. */
        private fun onSegment(segment: SegmentInfo) {
            spans.onSegment(segment)
            evidence.onSegment()
            // liveRetention is read at call time, so segments reach a local copy only while a
            // stream with a local copy is attached.
            liveRetention?.onSegment(segment)
            mainHandler.post { janitor.onSegment(segment) }
        }

        /** Scores a window of ended tracks from the tapped frames; the result goes out as evidence. */
        private fun score(anchors: List<Long>, windowStartMs: Long, windowEndMs: Long) {
            // The event start is used only when it is in 1..windowEndMs; 0 means no event yet. The
            // end is used only when it is not before that start. Window 5000–9000 with start 6000
            // and a stale end of 4000 gives 6000–9000; with start 0 it gives 5000–9000.
            val eventStart = eventStartMs.takeIf { it in 1..windowEndMs } ?: windowStartMs
            val eventEnd = eventEndMs.takeIf { it >= eventStart } ?: windowEndMs
            scoring.scoreAsync(
                windowStartMs, windowEndMs, eventStart, eventEnd, anchors, tap.directory, bibCropModeStore.mode(),
            ) { result -> result?.let { evidence.pushMl(it.modelId, it.mlFramesJson) } }
        }

        /** Blocks while the encoders drain their last segment into the spans and the scorer. */
        fun stop() {
            // Encoders stop first so the final segment flushes through onSegment into the spans
            // and evidence before those stop; the scorer then gets up to SCORING_DRAIN_MS to
            // finish, and the janitor is stopped on the main thread where it runs.
            audio?.stop()
            video.stop()
            spans.stop()
            evidence.stop()
            scoring.drain(SCORING_DRAIN_MS)
            scoring.shutdown()
            tap.shutdown()
            mainHandler.post { janitor.stop() }
        }
    }

    /** Starts the encoders into a new segment muxer and everything that runs while armed. */
    fun arm() {
        if (armed) return
        val chosen = selection ?: return showLine(binding.lineCameraText, R.string.line_camera_none)
        // Audio needs both an unmuted button and the permission; the muxer is built with that
        // choice for the whole arming.
        val withAudio = !audioMuted && hasPermission(Manifest.permission.RECORD_AUDIO)
        val rec = Recording(chosen, withAudio)
        try {
            rec.video.start(CompositeVideoSink(rec.muxer.videoSink, rec.liveVideo))
        } catch (e: Exception) {
            Log.e(TAG, "video encoder failed", e)
            // The spans and scorer already started in the constructor, so they are torn down off
            // the main thread before giving up.
            background.execute { rec.stop() }
            return showLine(binding.lineCameraText, R.string.line_camera_none)
        }
        rec.audio = if (withAudio) startAudio(rec) else null
        // Three cases: mic on, muted by the operator, or unavailable because the permission is
        // missing or the audio encoder failed.
        binding.lineMicText.setText(
            when {
                rec.audio != null -> R.string.line_mic_on
                audioMuted -> R.string.line_mic_muted
                else -> R.string.line_mic_unavailable
            },
        )
        // Published only after the encoder has started, so the analyzer never feeds an encoder
        // that failed to start.
        recording = rec
        // A stream granted while disarmed starts receiving this arming's output now.
        livestreamer?.let { attachLivestream(it, rec) }
        RecordingService.start(this)
        // Each arming logs under a fresh random session id.
        statsLogger.start(UUID.randomUUID().toString(), chosen.width, chosen.height, chosen.encoderName, ::statsSnapshot)
        RecordingLocationTracker.shared(this).start()
        armed = true
        showArmed()
    }

    /** Event spans for this arming: uploaded live, the withheld video kept in the retention store. */
    private fun startSpans(muxer: SegmentMuxer): SpanCoordinator {
        val identity = InstallIdentityStore(this)
        val locations = RecordingLocationTracker.shared(this)
        // The identity is resolved when the coordinator asks, through a linked-install call.
        // Thumbnails come from firstFrameJpeg, location JSON is taken when each request is made,
        // and the init segment is read from the muxer at that time.
        return SpanCoordinator(
            identityResolver = { InstallApi.ensureLinkedInstall(identity, httpClient) },
            httpClient = httpClient,
            frameExtractor = ::firstFrameJpeg,
            apiBaseUrl = InstallApi.apiUrl(""),
            s3EndpointBase = InstallApi.s3EndpointBase,
            appBuildId = BuildConfig.APP_BUILD_ID,
            locationProvider = {
                locations.snapshotForRecording(System.currentTimeMillis())
                    ?.let { ClipLocationMetadata.fromRecordingLocation(it).toJson() }
            },
            retentionStore = retentionStore,
            evictionGuard = evictionGuard,
            initProvider = { muxer.initSegment },
            scheduleReconcile = { SpanReconcileWorker.enqueue(applicationContext) },
            datasetCapture = datasetCaptureEnabled,
        ).also { it.start() }
    }

    /** Dataset capture for the heartbeat: on while armed and enabled, with the discard footage kept. */
    private fun datasetCaptureStatus(): SettingsSyncManager.DatasetCaptureStatus {
        // Active needs both the server flag and an arming: enabled but disarmed reports enabled
        // true, mode "idle" and active false.
        val active = datasetCaptureEnabled && armed
        return SettingsSyncManager.DatasetCaptureStatus(
            enabled = datasetCaptureEnabled,
            mode = if (active) SpanCoordinator.CLASS_DISCARD else "idle",
            active = active,
            retainedBytes = retentionStore.discardBytes,
            retainedSpans = retentionStore.discardSpanCount,
        )
    }

    /** The first frame of an `[init ++ segment]` MP4 as a JPEG, or null when none decodes. */
    private fun firstFrameJpeg(mp4: ByteArray): ByteArray? {
        // MediaMetadataRetriever reads here from a file path, so the bytes go to a temp file in
        // the cache directory first.
        val file = File.createTempFile("thumb", ".mp4", cacheDir)
        val retriever = MediaMetadataRetriever()
        return try {
            file.writeBytes(mp4)
            retriever.setDataSource(file.path)
            // Returning null here still runs finally, so the retriever is released and the temp
            // file deleted on every path.
            val frame = retriever.getFrameAtTime(0) ?: return null
            ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
            file.delete()
        }
    }

    private fun startAudio(rec: Recording): ContinuousAudioEncoder? = try {
        // The audio encoder writes through the same composite sink type to the muxer's audio track
        // and the live audio feed.
        ContinuousAudioEncoder().also { it.start(CompositeVideoSink(rec.muxer.audioSink, rec.liveAudio)) }
    } catch (e: Exception) {
        Log.w(TAG, "recording without audio", e)
        null
    }

    /** Stops recording; the encoders drain their last segment on the background thread. */
    fun disarm() {
        // armed drops first and recording is nulled next, so the analyzer stops feeding before the
        // encoders stop.
        if (!armed) return
        armed = false
        val rec = recording ?: return
        recording = null
        // Stopping a stream here counts as an operator stop, which suppresses the current grant
        // until the server's grant changes.
        livestreamer?.let { stopLivestream(LivestreamStatus.STATE_STOPPED_BY_OPERATOR) }
        // recording is already null, so the final snapshot is taken from rec explicitly.
        statsLogger.stop { statsSnapshot(rec) }
        RecordingLocationTracker.shared(this).stop()
        RecordingService.stop(this)
        // rec.stop blocks while the encoders drain, so it runs on the background thread.
        background.execute { rec.stop() }
        binding.lineMicText.setText(R.string.line_mic_idle)
        showArmed()
    }

    /**
     * Defaults to the recording at call time; with none, encoder figures fall back to zeros, a
     * divisor of 1 and the default bitrate.
     */
    private fun statsSnapshot(rec: Recording? = recording): CaptureStatsLogger.Snapshot {
        val encoder = rec?.video
        val offered = encoder?.offeredFrames ?: 0L
        val dropped = encoder?.droppedFrames ?: 0L
        return CaptureStatsLogger.Snapshot(
            fedFrames = fedFrames.get(),
            analyzedFrames = analyzedFrames.get(),
            offeredFrames = offered,
            droppedFrames = dropped,
            smoothedDropRate = if (offered > 0) dropped.toDouble() / offered else 0.0,
            spanCount = rec?.spans?.eventSpansOpened ?: 0,
            thermalStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The thermal status is only read on Android Q and later; older versions report 0.
                getSystemService(PowerManager::class.java)!!.currentThermalStatus
            } else 0,
            frameDivisor = encoder?.frameDivisor ?: 1,
            bitRate = rec?.bitRate ?: Yuv420VideoEncoder.DEFAULT_BIT_RATE,
            mitigationRung = 0,
            paused = pipeline.paused,
            wakelockHeld = wakeLock?.isHeld == true,
            livestream = livestreamer?.let { streamer ->
                val s = streamer.statusSnapshot()
                CaptureStatsLogger.LivestreamSnapshot(
                    s.state, s.reconnects, s.sendBitrateBps, s.rttMs, s.pktRetrans, s.droppedVideoMs,
                    streamer.bufferedBytes, s.localCopyActive, s.localCopyRetainedBytes,
                )
            },
        )
    }

    private fun toggleWakeLock() {
        // The lock is created on first use and then reused, so each tap flips the same lock.
        val lock = wakeLock ?: getSystemService(PowerManager::class.java)!!
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "clipper:keep-awake").also { wakeLock = it }
        if (lock.isHeld) lock.release() else lock.acquire()
        // The label is set from isHeld after the toggle, so it shows the lock's actual state.
        binding.keepAwakeButton.setText(if (lock.isHeld) R.string.keep_awake_on else R.string.keep_awake_off)
    }

    private fun peek() {
        // PreviewView gives null before it has a frame, which shows the no-frame text.
        val frame = binding.viewFinder.bitmap
        binding.peekImage.setImageBitmap(frame)
        binding.peekSanity.text = frame?.let {
            val verdict = FrameSanityCheck.inspect(it)
            getString(if (verdict.ok) R.string.peek_ok else R.string.peek_bad, verdict.reason)
        } ?: getString(R.string.peek_no_frame)
        binding.peekOverlay.visibility = View.VISIBLE
    }

    private fun showArmed() {
        val b = binding
        b.notRecordingBanner.visibility = if (armed) View.GONE else View.VISIBLE
        b.statusBoardRec.setText(if (armed) R.string.rec_on else R.string.rec_off)
        b.recordButton.isEnabled = !armed
        b.stopButton.isEnabled = armed
        // The encoder's size and the muxer's audio are fixed for an arming.
        b.resolutionSelectButton.isEnabled = !armed
        b.muteAudioButton.isEnabled = !armed
        b.muteAudioButtonAim.isEnabled = !armed
    }

    /** Refreshes the stats board and battery line. */
    private fun showStatus() {
        // The livestream is sampled first so the governor adjusts the bitrate once per tick.
        sampleLivestream()
        val encoder = recording?.video
        binding.statusBoardStats.text = getString(
            R.string.encoder_stats, encoder?.offeredFrames ?: 0L, encoder?.droppedFrames ?: 0L,
        )
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything.
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Level 45 on scale 50 shows 90; a missing level of -1 blanks the line.
        binding.batteryText.text = if (level < 0) "" else getString(R.string.battery, level * 100 / scale)
    }

    private fun showLine(line: TextView, text: Int) {
        line.setText(text)
    }

    // endregion

    /** Shows the stored build rejection, link-blocked reason and last upload failure. */
    private fun refreshNotices() {
        // Up to three notices: a rejected build, a blocked link with its reason, and the last
        // upload failure's reason.
        val notices = buildList {
            if (appVersionStatus.isCurrentBuildRejected()) add(getString(R.string.notice_build_rejected))
            serverLinkStatus.linkBlockedReason()?.let { add(getString(R.string.notice_link_blocked, it)) }
            serverLinkStatus.lastUploadFailure()?.let { add(getString(R.string.notice_upload_failed, it.reason)) }
        }
        binding.lineNetText.setText(
            when {
                serverLinkStatus.linkBlockedReason() != null -> R.string.line_net_blocked
                InstallIdentityStore(this).installCredentials().installToken != null -> R.string.line_net_linked
                else -> R.string.line_net_idle
            },
        )
        binding.statusBarFlags.text = notices.joinToString("\n")
        binding.statusBarFlags.visibility = if (notices.isEmpty()) View.GONE else View.VISIBLE
    }

    // region settings panel

    /** One SeekBar over [steps] even steps of a racer setting's range. */
    private inner class Knob(
        val seek: SeekBar,
        val label: TextView,
        val steps: Int,
        val read: () -> Float,
        val write: (Float) -> Unit,
        val min: Float,
        val max: Float,
        val describe: (Float) -> String,
    ) {
        fun show() {
            val value = read()
            // The inverse mapping, rounded to the nearest step: 0.5 on that 0–2, 100-step knob
            // gives progress 25.
            seek.progress = Math.round((value - min) / (max - min) * steps)
            label.text = describe(value)
        }

        fun bind() {
            seek.max = steps
            seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Progress set by show() is not from the user, so redrawing never writes back
                    // or saves.
                    if (!fromUser) return
                    write(min + (max - min) * progress / steps)
                    // The label is read back through the settings, so it shows the value as stored
                    // after the setter.
                    label.text = describe(read())
                    racerSettings.save(this@MainActivity)
                }

                override fun onStartTrackingTouch(bar: SeekBar) = Unit

                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
            // Places the bar and label at the current value once the bar's range is set.
            show()
        }
    }

    private fun setUpSettingsPanel() {
        val b = binding
        b.openSettingsButton.setOnClickListener { b.settingsPanel.visibility = View.VISIBLE }
        b.closeSettingsButton.setOnClickListener { b.settingsPanel.visibility = View.GONE }
        val s = racerSettings
        // Integer knob with one step per whole value: a 5..40 range gives 35 steps, and progress
        // 10 writes 15.
        knobs += Knob(
            b.racerDiffThresholdSeek, b.racerDiffThresholdLabel,
            RacerSettings.CELL_DIFF_MAX - RacerSettings.CELL_DIFF_MIN,
            { s.cellDiffThreshold.toFloat() }, { s.cellDiffThreshold = Math.round(it) },
            RacerSettings.CELL_DIFF_MIN.toFloat(), RacerSettings.CELL_DIFF_MAX.toFloat(),
        ) { getString(R.string.label_cell_diff, Math.round(it)) }
        knobs += Knob(
            b.racerMinSizeSeek, b.racerMinSizeLabel, FLOAT_KNOB_STEPS,
            { s.minAreaFraction }, { s.minAreaFraction = it },
            RacerSettings.MIN_AREA_MIN, RacerSettings.MIN_AREA_MAX,
        ) { getString(R.string.label_min_area, it) }
        knobs += Knob(
            b.racerTravelSeek, b.racerTravelLabel, FLOAT_KNOB_STEPS,
            { s.minTravelFraction }, { s.minTravelFraction = it },
            RacerSettings.MIN_TRAVEL_MIN, RacerSettings.MIN_TRAVEL_MAX,
        ) { getString(R.string.label_min_travel, it) }
        knobs += Knob(
            b.racerGrowthSeek, b.racerGrowthLabel, FLOAT_KNOB_STEPS,
            { s.minGrowthRatio }, { s.minGrowthRatio = it },
            RacerSettings.MIN_GROWTH_MIN, RacerSettings.MIN_GROWTH_MAX,
        ) { getString(R.string.label_min_growth, it) }
        knobs.forEach { it.bind() }

        b.resetSettingsButton.setOnClickListener {
            // Saved and redrawn together; the knob listeners skip the redraw because it is not
            // from the user.
            s.resetToDefaults()
            s.save(this)
            showKnobs()
        }

        showBibCropMode()
        b.bibCropModeSelectButton.setOnClickListener {
            val modes = BibCropMode.entries
            // Moves to the next crop mode, wrapping from the last back to the first.
            bibCropModeStore.setMode(modes[(bibCropModeStore.mode().ordinal + 1) % modes.size])
            showBibCropMode()
        }

        b.resolutionSelectButton.setOnClickListener { stepResolution() }
        // Until this finishes, usableSizes is empty and stepResolution can only choose auto.
        background.execute { usableSizes = CaptureSizeSelector(this).usableSizes() }
    }

    /** Moves every knob and label to the current racer settings. */
    fun showKnobs() = knobs.forEach { it.show() }

    private fun showBibCropMode() {
        binding.bibCropModeSelectButton.text = getString(R.string.bib_crop_mode, bibCropModeStore.mode().label)
    }

    /** Steps through auto and each usable capture size. */
    private fun stepResolution() {
        val sizes = usableSizes
        // indexOf gives -1 for null (auto) or a size not in the list, so the next pick is the
        // first size. Past the last size, getOrNull returns null, so with [A, B] the cycle is
        // auto, A, B, auto.
        val next = sizes.indexOf(preferredCaptureSize) + 1
        preferredCaptureSize = sizes.getOrNull(next)
        binding.resolutionSelectButton.text = preferredCaptureSize
            ?.let { getString(R.string.resolution_value, it.width, it.height) }
            ?: getString(R.string.resolution_auto)
        // Re-selects and rebinds only while disarmed, since the encoder's size is fixed for an
        // arming.
        if (!armed) startCamera()
    }

    // endregion

    // region livestream

    /** Hands an encoder's output on to the livestream while one runs; keeps the format for a late start. */
    private class LiveFeed : EncodedVideoSink {
        @Volatile
        private var format: MediaFormat? = null

        @Volatile
        var target: EncodedVideoSink? = null
            set(value) {
                field = value
                // A target attached after the encoder has reported its format still receives that
                // format first.
                format?.let { value?.onFormat(it) }
            }

        override fun onFormat(format: MediaFormat) {
            this.format = format
            target?.onFormat(format)
        }

        override fun onSample(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
            target?.onSample(buffer, info)
        }

        override fun onEnd() {
            target?.onEnd()
        }
    }

    @Volatile
    private var livestreamer: SrtLivestreamer? = null
    @Volatile
    private var liveRetention: LiveRetentionWriter? = null
    /**
     * Created with each new stream and used only on the main thread.
     */
    private var governor: LivestreamBitrateGovernor? = null

    /** The state reported while no stream runs: off, unsupported or stopped by the operator. */
    @Volatile
    private var idleLivestreamState = LivestreamStatus.STATE_OFF
    @Volatile
    private var idleLivestreamSinceMs = System.currentTimeMillis()

    /** The livestream's state for the heartbeat. */
    fun livestreamStatus(): LivestreamStatus =
        livestreamer?.statusSnapshot() ?: LivestreamStatus(state = idleLivestreamState, sinceMs = idleLivestreamSinceMs)

    /** The server's livestream grant (null when there is none), on any thread. */
    fun onLivestream(directive: LivestreamDirective?, unsupported: Boolean) = runOnUiThread {
        // A grant the operator stopped stays stopped until the server's grant changes.
        val suppressed = LivestreamSuppression.reconcile(this, directive)
        // unsupported matters only when there is no grant and no suppression; suppression outranks
        // it.
        if (directive == null || suppressed) {
            stopLivestream(
                when {
                    suppressed -> LivestreamStatus.STATE_STOPPED_BY_OPERATOR
                    unsupported -> LivestreamStatus.STATE_UNSUPPORTED
                    else -> LivestreamStatus.STATE_OFF
                },
            )
            return@runOnUiThread
        }
        val running = livestreamer
        if (running != null) {
            // The same grant is left alone. A changed one restarts the stream, retargets the
            // bitrate (a null result leaves it as is) and reattaches the current arming.
            if (running.directive != directive) {
                running.restart(directive)
                governor?.retarget(directive.bitrateBps)?.let { recording?.bitRate = it }
                recording?.let { attachLivestream(running, it) }
            }
            return@runOnUiThread
        }
        // The key-frame request reads recording when it is called, so it reaches whichever arming
        // is current.
        val streamer = SrtLivestreamer(directive, requestKeyFrame = { recording?.video?.requestKeyFrame() })
        livestreamer = streamer
        governor = LivestreamBitrateGovernor(directive.bitrateBps)
        recording?.let { attachLivestream(streamer, it) }
        // Starts even while disarmed; arm attaches the next Recording to it.
        streamer.start()
    }

    /** Feeds the recording's encoders to [streamer] on one timebase, with a local copy when granted. */
    private fun attachLivestream(streamer: SrtLivestreamer, rec: Recording) {
        val withAudio = streamer.directive.audioEnabled
        // Video and, if the grant includes audio, the audio encoder share one timebase, so both
        // tracks use the same clock.
        val timebase = LivestreamTimebase().apply { resolver = { resolve(rec.video, rec.audio?.takeIf { withAudio }) } }
        rec.liveVideo.target = LivestreamVideoSink(streamer, timebase)
        rec.liveAudio.target = if (withAudio) LivestreamAudioSink(streamer, timebase) else null
        // A local copy replaces any earlier writer and takes the init segment from this arming's
        // muxer.
        liveRetention = if (streamer.directive.localCopy) {
            LiveRetentionWriter(retentionStore, evictionGuard, InstallIdentityStore(this).installId()) { rec.muxer.initSegment }
        } else null
        // Requested right away so the new target does not have to wait for the encoder's next key
        // frame.
        rec.video.requestKeyFrame()
    }

    /** Stops a running stream; [state] is what the heartbeat reports until the next grant. */
    private fun stopLivestream(state: String) {
        // The since-time moves only when a stream was running or the idle state changes: OFF at t0
        // followed by another empty grant at t1 keeps t0.
        if (livestreamer != null || state != idleLivestreamState) idleLivestreamSinceMs = System.currentTimeMillis()
        idleLivestreamState = state
        val streamer = livestreamer ?: return
        livestreamer = null
        governor = null
        liveRetention = null
        recording?.let {
            it.liveVideo.target = null
            it.liveAudio.target = null
        }
        // Recording the operator stop keeps the same grant stopped when the server sends it again.
        if (state == LivestreamStatus.STATE_STOPPED_BY_OPERATOR) LivestreamSuppression.suppress(this, streamer.directive)
        background.execute { streamer.stop() }
    }

    /** Once a tick: the bitrate governor's sample and the local copy's figures. */
    private fun sampleLivestream() {
        val streamer = livestreamer ?: return
        // The governor gets the buffered bytes, the send-buffer fill (0 when no transport stats
        // exist) and the tick length; a non-null answer becomes the encoder's new bitrate.
        governor?.onSample(streamer.bufferedBytes, streamer.transportStats?.sendBufferFillPercent ?: 0, STATUS_TICK_MS)
            ?.let { recording?.bitRate = it }
        liveRetention?.let {
            // Copies the local copy's state into the streamer so its status snapshot can report
            // it.
            streamer.localCopyActive = it.isActive
            streamer.localCopyRetainedBytes = it.retainedBytes
        }
    }

    // endregion

    private companion object {
        const val TAG = "MainActivity"
        /**
         * Resolution of the float knobs: 100 steps across each range.
         */
        const val FLOAT_KNOB_STEPS = 100
        const val STATUS_TICK_MS = 1_000L
        const val SEGMENT_DIR = "segments"
        const val TAP_DIR = "burst_taps"
        /**
         * The longest a Recording's stop waits for pending scoring before shutting the scorer
         * down.
         */
        const val SCORING_DRAIN_MS = 30_000L
    }
}
