package com.garriria.clipper.upload

import com.garriria.clipper.QueuedWork
import androidx.work.ListenableWorker
import com.garriria.clipper.BuildConfig
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpanReconcileWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val standIn = BackendStandIn.start(0, Files.createTempDirectory("standin").toFile())

    @After
    fun tearDown() {
        InstallApi.serverBaseUrl = BuildConfig.SERVER_BASE_URL
        InstallApi.linkToken = BuildConfig.LINK_TOKEN
        standIn.stop()
    }

    @Test
    fun opensAndClosesOnlyTheSpansWhoseOpenNeverLanded() {
        InstallApi.serverBaseUrl = standIn.baseUrl() + "/"
        InstallApi.linkToken = "build-link-token"
        val store = SpanDrainWorker.retentionStore(context)
        store.register("span-offline", "event", 1_000L, opened = false)
        store.retainSegment("span-offline", 1_000L, 1_000L, "seg".toByteArray())
        store.register("span-online", "event", 5_000L, opened = true)
        store.retainSegment("span-online", 5_000L, 1_000L, "seg".toByteArray())

        assertEquals(ListenableWorker.Result.success(), runWorker())

        val calls = standIn.requests().filter { it.path.startsWith("/api/spans/") }
        assertEquals(listOf("/api/spans/open", "/api/spans/span-offline/close"), calls.map { it.path })
        assertEquals("span-offline", JSONObject(calls[0].bodyText()).getString("span_id"))
        // The close carries the retained window; no footage goes up.
        assertEquals(2_000L, JSONObject(calls[1].bodyText()).getLong("retained_through_ms"))
        assertTrue(standIn.requests().none { it.method == "PUT" })
        assertTrue(store.get("span-offline")!!.opened)
    }

    private fun runWorker(): ListenableWorker.Result {
        val params = QueuedWork.parameters()
        return runBlocking { SpanReconcileWorker(context, params).doWork() }
    }
}
