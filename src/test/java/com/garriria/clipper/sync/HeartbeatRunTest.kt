package com.garriria.clipper.sync

import BackendStandIn
import android.content.Intent
import com.garriria.clipper.CaptureHost
import com.garriria.clipper.MainActivity
import com.garriria.clipper.R
import com.garriria.clipper.ShadowEncoderCodec
import com.garriria.clipper.livestream.LivestreamDebugReceiver
import com.garriria.clipper.push.PushMessagingService
import com.garriria.clipper.racer.RacerSettings
import com.garriria.clipper.upload.SpanDrainWorker
import com.google.firebase.messaging.RemoteMessage
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Runs against the backend stand-in: heartbeats from the main screen and the directives they bring back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowEncoderCodec::class])
class HeartbeatRunTest {
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        backend = CaptureHost.startBackend(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        CaptureHost.stopBackend(backend)
        // The settings instance is process-wide: leave the defaults for the next test.
        RacerSettings.shared(RuntimeEnvironment.getApplication()).resetToDefaults()
    }

    private fun heartbeats() = backend.requests().filter { it.path.endsWith("/sync") }.map { JSONObject(it.bodyText()) }

    /** Waits for one more heartbeat than [seen] and applies its directives on the main thread. */
    private fun nextHeartbeat(seen: Int): JSONObject {
        CaptureHost.waitFor { heartbeats().size > seen }
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
        return heartbeats()[seen]
    }

    /** Waits until the app's livestream is in [state], then returns what the next heartbeat reports. */
    private fun reportedLivestream(activity: MainActivity, state: String): String {
        CaptureHost.waitFor { ShadowLooper.idleMainLooper(); activity.livestreamStatus().state == state }
        val seen = heartbeats().size
        pushSyncNow()
        return nextHeartbeat(seen).getJSONObject("status").getJSONObject("livestream").getString("state")
    }

    /** The push host's part: handing a message or token to the service. */
    private fun pushService() = Robolectric.buildService(PushMessagingService::class.java).get()

    private fun pushSyncNow() =
        pushService().onMessageReceived(RemoteMessage.Builder("clipper").addData("action", "sync_now").build())

    @Test
    fun heartbeatReportsStatusAndAppliesDirectives() {
        backend.setDesiredSettings("""{"racer":{"cell_diff_threshold":30,"min_growth_ratio":9}}""", 5)
        backend.setPauseOverride(true)
        backend.setDatasetCapture(true)
        val started = System.currentTimeMillis()
        val activity = CaptureHost.launch()
        val first = nextHeartbeat(0)
        assertTrue(System.currentTimeMillis() - started in 4_000L..12_000L)
        val status = first.getJSONObject("status")
        for (key in listOf("free_storage_bytes", "dataset_capture", "livestream", "broadcast_encoder")) {
            assertTrue(key, status.has(key))
        }
        assertTrue(first.getJSONObject("settings").has("racer"))

        // Newer settings are clamped, saved and shown on the knobs.
        assertEquals(30, RacerSettings.load(activity).cellDiffThreshold)
        assertEquals(RacerSettings.MIN_GROWTH_MAX, RacerSettings.load(activity).minGrowthRatio)
        assertEquals(30 - RacerSettings.CELL_DIFF_MIN, activity.binding.racerDiffThresholdSeek.progress)

        // Paused by the server: a moving block makes no event, and dataset capture keeps discard spans.
        activity.binding.recordButton.performClick()
        CaptureHost.sweep(activity, frames = 500, frameMs = 10)
        assertNotEquals(activity.getString(R.string.line_motion_event), activity.binding.lineMotionText.text)
        // Footage that ages out of the pre-roll buffer goes to a discard span: frames go on until one holds some.
        CaptureHost.waitFor {
            CaptureHost.sweep(activity, frames = 10, frameMs = 10)
            SpanDrainWorker.retentionStore(activity).discardSpanCount > 0
        }

        // A push nudge brings a heartbeat at once, carrying the new token.
        val seen = heartbeats().size
        pushService().onNewToken("push-token-1")
        assertEquals("push-token-1", nextHeartbeat(seen).getString("push_token"))
        activity.binding.stopButton.performClick()
    }

    @Test
    fun livestreamGrantStreamsTsOverSrtUntilWithdrawn() {
        val receiver = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }
        backend.setLivestream("""{"protocol":"srt","url":"srt://127.0.0.1:${receiver.localPort}","audio":{"enabled":false}}""")
        val activity = CaptureHost.launch()
        activity.binding.recordButton.performClick()
        nextHeartbeat(0)
        CaptureHost.sweep(activity, frames = 30)

        val packet = DatagramPacket(ByteArray(1500), 1500)
        val pids = mutableSetOf<Int>()
        val pmtStreamTypes = mutableSetOf<Int>()
        while (!pids.containsAll(listOf(0, 0x100))) {
            receiver.receive(packet)
            assertEquals(0, packet.length % 188)
            for (i in 0 until packet.length step 188) {
                assertEquals(0x47, packet.data[i].toInt() and 0xFF)
                val pid = ((packet.data[i + 1].toInt() and 0x1F) shl 8) or (packet.data[i + 2].toInt() and 0xFF)
                pids += pid
                if (pid == 0x1000) pmtStreamTypes += pmtStreamTypes(packet.data, i + 5)
            }
            CaptureHost.sweep(activity, frames = 2)
        }
        // The grant leaves audio out: the PMT lists the H.264 stream alone.
        assertEquals(setOf(0x1B), pmtStreamTypes)
        assertEquals("streaming", reportedLivestream(activity, "streaming"))

        // This debug build lets a broadcast override the grant: "none" stops the stream.
        LivestreamDebugReceiver().onReceive(activity, Intent().putExtra("directive", "none"))
        assertEquals("off", reportedLivestream(activity, "off"))
        LivestreamDebugReceiver().onReceive(activity, Intent())
        assertEquals("streaming", reportedLivestream(activity, "streaming"))

        // The server withdraws the grant.
        backend.setLivestream(null)
        pushSyncNow()
        assertEquals("off", reportedLivestream(activity, "off"))
        activity.binding.stopButton.performClick()
        receiver.close()
    }

    /** The stream types a PMT section at [at] lists (after its pointer field): 5-byte entries up to the CRC. */
    private fun pmtStreamTypes(data: ByteArray, at: Int): List<Int> {
        val length = ((data[at + 1].toInt() and 0x0F) shl 8) or (data[at + 2].toInt() and 0xFF)
        return (at + 12 until at + 3 + length - 4 step 5).map { data[it].toInt() and 0xFF }
    }
}
