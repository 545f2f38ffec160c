package com.garriria.clipper.upload

import com.garriria.clipper.QueuedWork
import android.media.MediaExtractor
import android.media.MediaFormat
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import com.garriria.clipper.BuildConfig
import com.garriria.clipper.status.AppVersionStatusStore
import com.garriria.clipper.status.ServerLinkStatusStore
import com.garriria.clipper.video.ClipMetadata
import com.garriria.clipper.video.ClipMetadataStore
import com.garriria.clipper.video.ClipSyncStatus
import com.garriria.clipper.video.RecordedClip
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowClipExtractor::class])
class UploadWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val s3Dir = Files.createTempDirectory("standin").toFile()
    private val standIn = BackendStandIn.start(0, s3Dir)
    private val clip = File(context.filesDir, "clips/clip-1.mp4")

    @Before
    fun setUp() {
        InstallApi.serverBaseUrl = standIn.baseUrl() + "/"
        InstallApi.linkToken = "build-link-token"
        InstallApi.s3EndpointBase = standIn.baseUrl()
        clip.parentFile!!.mkdirs()
        clip.writeBytes(ByteArray(64) { it.toByte() })
        ShadowClipExtractor.clips[clip.absolutePath] = syntheticClip()
        ClipMetadataStore(context).save(
            ClipMetadata.fromClip(
                RecordedClip(clip, 1_000L, 3_500L, 1_500L, 3_000L), "clip-1", "session-1", 1, null,
                ClipSyncStatus.PENDING, null, null,
            ),
        )
    }

    @After
    fun tearDown() {
        InstallApi.serverBaseUrl = BuildConfig.SERVER_BASE_URL
        InstallApi.linkToken = BuildConfig.LINK_TOKEN
        InstallApi.s3EndpointBase = BuildConfig.S3_ENDPOINT_BASE
        standIn.stop()
    }

    @Test
    fun grantPutsTheHlsPackageCompletesAndMarksSynced() {
        assertEquals(Result.success(), runWorker())
        val stored = File(s3Dir, "clips").listFiles()!!.single()
        assertEquals(
            listOf("index.m3u8", "init.mp4", "segment-00001.m4s", "segment-00002.m4s", "segment-00003.m4s"),
            stored.list()!!.sorted(),
        )
        assertTrue(standIn.requests().any { it.path == "/api/clips/${stored.name}/complete" })
        assertEquals(ClipSyncStatus.SYNCED, sidecar().syncStatus)
    }

    @Test
    fun withheldPendingClaimMarksTheClipAwaitingClaim() {
        standIn.setClipHoldReason("withheld_pending_claim")
        assertEquals(Result.success(), runWorker())
        assertEquals(ClipSyncStatus.AWAITING_CLAIM, sidecar().syncStatus)
        assertFalse(File(s3Dir, "clips").exists())
    }

    @Test
    fun outdatedBuildIsMarkedRejected() {
        standIn.setStatus("/api/clips/ingest", 426)
        assertEquals(Result.failure(), runWorker())
        assertTrue(AppVersionStatusStore(context).isCurrentBuildRejected())
    }

    @Test
    fun permanentRejectionFailsTheClipAndRecordsTheFailure() {
        standIn.setStatus("/api/clips/ingest", 400)
        assertEquals(Result.failure(), runWorker())
        assertEquals(ClipSyncStatus.FAILED, sidecar().syncStatus)
        assertEquals("Upload rejected with HTTP 400", ServerLinkStatusStore(context).lastUploadFailure()?.reason)
    }

    @Test
    fun serverErrorKeepsTheClipPendingForRetry() {
        standIn.setStatus("/api/clips/ingest", 503)
        assertEquals(Result.retry(), runWorker())
        assertEquals("Retrying after HTTP 503", sidecar().syncMessage)
    }

    private fun sidecar() = ClipMetadataStore(context).metadataFor(clip)!!

    /** The worker as WorkManager starts it, with the input the coordinator's request carries. */
    private fun runWorker(): Result {
        val base = Data.Builder().putAll(
            mapOf<String, Any>(
                UploadWorker.KEY_FILE_URI to clip.absolutePath, UploadWorker.KEY_CLIP_ID to "clip-1",
                UploadWorker.KEY_RECORDING_SESSION_ID to "session-1", UploadWorker.KEY_SESSION_CLIP_INDEX to 1,
                UploadWorker.KEY_CONTINUITY_GROUP_ID to "group-1", UploadWorker.KEY_CONTINUITY_GROUP_CLIP_INDEX to 1,
                UploadWorker.KEY_CLIP_STARTED_AT_EPOCH_MS to 1_000L, UploadWorker.KEY_CLIP_ENDED_AT_EPOCH_MS to 3_500L,
                UploadWorker.KEY_EVENT_STARTED_AT_EPOCH_MS to 1_500L, UploadWorker.KEY_EVENT_ENDED_AT_EPOCH_MS to 3_000L,
                UploadWorker.KEY_LOCATION_LATITUDE to 46.5, UploadWorker.KEY_LOCATION_LONGITUDE to 6.6,
                UploadWorker.KEY_LOCATION_ACCURACY_METERS to 5f, UploadWorker.KEY_LOCATION_FIX_TIME_EPOCH_MS to 900L,
                UploadWorker.KEY_LOCATION_CAPTURED_AT_EPOCH_MS to 950L,
            ),
        ).build()
        val request = ClipUploadCoordinator.buildUploadRequest(base, UploadWorker.MODE_UPLOAD, NetworkType.CONNECTED)
        val params = QueuedWork.parameters(request.workSpec.input, id = request.id)
        return runBlocking { UploadWorker(context, params).doWork() }
    }

    private companion object {
        /** 2.5 s of 10 fps H.264 (Annex B, a keyframe each second) with one AAC frame per video frame. */
        fun syntheticClip(): ShadowClipExtractor.Clip {
            fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
            val video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240).apply {
                setByteBuffer("csd-0", ByteBuffer.wrap(bytes(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e, 0xab)))
                setByteBuffer("csd-1", ByteBuffer.wrap(bytes(0, 0, 0, 1, 0x68, 0xce, 0x3c, 0x80)))
            }
            val audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 2).apply {
                setByteBuffer("csd-0", ByteBuffer.wrap(bytes(0x12, 0x10)))
            }
            val samples = (0 until 25).flatMap { i ->
                val key = i % 10 == 0
                listOf(
                    ShadowClipExtractor.Sample(
                        0, i * 100_000L, if (key) MediaExtractor.SAMPLE_FLAG_SYNC else 0,
                        bytes(0, 0, 0, 1, if (key) 0x65 else 0x41, i, 0x80),
                    ),
                    ShadowClipExtractor.Sample(1, i * 100_000L, MediaExtractor.SAMPLE_FLAG_SYNC, bytes(0x21, i)),
                )
            }
            return ShadowClipExtractor.Clip(listOf(video, audio), samples)
        }
    }
}
