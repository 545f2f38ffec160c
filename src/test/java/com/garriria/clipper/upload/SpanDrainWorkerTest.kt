package com.garriria.clipper.upload

import androidx.work.Data
import androidx.work.ListenableWorker
import com.garriria.clipper.BuildConfig
import com.garriria.clipper.QueuedWork
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SpanDrainWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val s3Dir = Files.createTempDirectory("standin").toFile()
    private val standIn = BackendStandIn.start(0, s3Dir)

    @Before
    fun setUp() {
        InstallApi.serverBaseUrl = standIn.baseUrl() + "/"
        InstallApi.linkToken = "build-link-token"
        InstallApi.s3EndpointBase = standIn.baseUrl()
        QueuedWork.install(context)
    }

    @After
    fun tearDown() {
        QueuedWork.uninstall()
        InstallApi.serverBaseUrl = BuildConfig.SERVER_BASE_URL
        InstallApi.linkToken = BuildConfig.LINK_TOKEN
        InstallApi.s3EndpointBase = BuildConfig.S3_ENDPOINT_BASE
        standIn.stop()
    }

    @Test
    fun uploadsOnlyTheSegmentsTheWindowsClaim() {
        val store = SpanDrainWorker.retentionStore(context)
        retain(store, "span-a", 1_000L, 2_000L, 3_000L, 4_000L)
        retain(store, "span-b", 10_000L, 11_000L)
        SpanDrainWorker.enqueue(context, listOf(2_500L to 3_500L, 10_500L to null))

        assertEquals(ListenableWorker.Result.success(), runWorker(QueuedWork.input("span-drain")!!))

        assertEquals(
            listOf("index.m3u8", "init.mp4", "segment-2000", "segment-3000"),
            File(s3Dir, "clipper-spans/spans/span-a").list()!!.sorted(),
        )
        assertEquals(
            listOf("index.m3u8", "init.mp4", "segment-10000", "segment-11000"),
            File(s3Dir, "clipper-spans/spans/span-b").list()!!.sorted(),
        )
        // Only span-b was claimed through its end, so only it is reported complete.
        val paths = standIn.requests().map { it.path }
        assertTrue("/api/spans/span-a/close" in paths && "/api/spans/span-a/report" !in paths)
        assertTrue("/api/spans/span-b/report" in paths)
        assertTrue(store.spans().all { it.drained })
    }

    private fun retain(store: SpanRetentionStore, spanId: String, vararg starts: Long) {
        store.register(spanId, "discard", starts.first(), opened = true)
        store.storeInit(spanId, "init-$spanId".toByteArray())
        for (start in starts) store.retainSegment(spanId, start, 1_000L, "seg-$start".toByteArray())
    }

    private fun runWorker(input: Data): ListenableWorker.Result {
        val params = QueuedWork.parameters(input)
        return runBlocking { SpanDrainWorker(context, params).doWork() }
    }
}
