package com.garriria.clipper.sync

import android.os.Looper
import com.garriria.clipper.BuildConfig
import com.garriria.clipper.capture.CaptureStorage
import com.garriria.clipper.push.PushMessagingService
import com.garriria.clipper.racer.RacerSettings
import com.garriria.clipper.status.ServerLinkStatusStore
import com.garriria.clipper.upload.InstallApi
import com.garriria.clipper.upload.SpanBacklog
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsSyncManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val standIn = BackendStandIn.start(0, Files.createTempDirectory("standin").toFile())
    private val delivered = mutableListOf<SettingsSyncManager.RemoteDirectives>()
    private val manager = SettingsSyncManager(
        context,
        RacerSettings(),
        localState = { SettingsSyncManager.LocalState(recordingPaused = false) },
        uploadBacklog = { SpanBacklog(2, 300L, 1_000L, 5_000L, 4_000L) },
        storageStats = { CaptureStorage.stats(File(context.filesDir, "segments")) },
        onRemoteDirectives = { delivered += it },
    )

    @Before
    fun setUp() {
        InstallApi.serverBaseUrl = standIn.baseUrl() + "/"
        InstallApi.linkToken = "build-link-token"
    }

    @After
    fun tearDown() {
        manager.stop()
        InstallApi.serverBaseUrl = BuildConfig.SERVER_BASE_URL
        InstallApi.linkToken = BuildConfig.LINK_TOKEN
        standIn.stop()
    }

    @Test
    fun heartbeatReportsStatusAndTakesEachSettingsRevisionOnce() {
        standIn.setPauseOverride(true)
        standIn.setDrainWindows(listOf(arrayOf(1_000L, 2_000L), arrayOf<Long?>(5_000L, null)))
        standIn.setDesiredSettings("""{"racer":{"cell_diff_threshold":20}}""", 3)
        val first = heartbeat()
        assertEquals(true, first.recordingPausedOverride)
        assertEquals(listOf(1_000L to 2_000L, 5_000L to null), first.drainWindows)
        assertEquals(20, first.desiredSettings!!.getJSONObject("racer").getInt("cell_diff_threshold"))
        // The same revision again, then a lower one, carry no settings; a higher one does.
        assertNull(heartbeat().desiredSettings)
        standIn.setDesiredSettings("""{"racer":{"cell_diff_threshold":25}}""", 2)
        assertNull(heartbeat().desiredSettings)
        standIn.setDesiredSettings("""{"racer":{"cell_diff_threshold":30}}""", 4)
        assertEquals(30, heartbeat().desiredSettings!!.getJSONObject("racer").getInt("cell_diff_threshold"))

        val body = JSONObject(syncBodies().first())
        assertEquals(BuildConfig.APP_BUILD_ID, body.getLong("app_build_id"))
        assertEquals(
            RacerSettings.DEFAULT_CELL_DIFF_THRESHOLD,
            body.getJSONObject("settings").getJSONObject("racer").getInt("cell_diff_threshold"),
        )
        val status = body.getJSONObject("status")
        assertTrue(status.getLong("total_storage_bytes") > 0)
        assertEquals(2, status.getInt("pending_upload_spans"))
        assertEquals(300L, status.getLong("pending_upload_bytes"))
        assertFalse(status.getJSONObject("dataset_capture").getBoolean("enabled"))
        assertTrue(status.has("livestream") && status.has("broadcast_encoder") && status.has("storage_low"))
        assertFalse(body.has("push_token"))
    }

    @Test
    fun missingOrRefusedLinkMarksTheLinkBlockedNotice() {
        val links = ServerLinkStatusStore(context)
        InstallApi.linkToken = ""
        manager.syncNow()
        eventually { links.linkBlockedReason() == "This build has no server-link token" }
        standIn.setLinkToken("the-right-token")
        InstallApi.linkToken = "a-wrong-token"
        manager.syncNow()
        eventually { links.linkBlockedReason() == "Server refused this phone (HTTP 403)" }
        InstallApi.linkToken = "the-right-token"
        heartbeat()
        assertNull(links.linkBlockedReason())
    }

    @Test
    fun pushSyncNowAndNewTokenEachBringAHeartbeatAtOnce() {
        val startedMs = System.currentTimeMillis()
        manager.start()
        val service = Robolectric.setupService(PushMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("action", "sync_now").build())
        eventually { syncBodies().size == 1 }
        service.onNewToken("push-token-7")
        eventually { syncBodies().size == 2 }
        // Both came before the first scheduled heartbeat, 5 s after start.
        assertTrue(System.currentTimeMillis() - startedMs < 5_000)
        assertEquals("push-token-7", JSONObject(syncBodies()[1]).getString("push_token"))
    }

    private fun syncBodies() = standIn.requests().filter { it.path.endsWith("/sync") }.map { it.bodyText() }

    /** Runs one sync now and returns the directives it delivered on the main thread. */
    private fun heartbeat(): SettingsSyncManager.RemoteDirectives {
        val before = delivered.size
        manager.syncNow()
        eventually { delivered.size > before }
        return delivered.last()
    }

    private fun eventually(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in 10 s" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
