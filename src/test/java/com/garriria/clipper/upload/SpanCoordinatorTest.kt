package com.garriria.clipper.upload

import com.garriria.clipper.capture.SegmentInfo
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.util.UUID
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpanCoordinatorTest {
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/api/spans/open") {
                    MockResponse().setBody(
                        """{"upload":{"bucket":"spans","region":"r1","key_prefix":"s/1",
                           "credentials":{"access_key_id":"AK","secret_access_key":"SK","session_token":"ST"}}}""",
                    )
                } else {
                    MockResponse().setBody("{}")
                }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    private val tmp = Files.createTempDirectory("span").toFile()
    private val store = SpanRetentionStore(File(tmp, "retained"))
    private val install = LinkedInstall(UUID.randomUUID().toString(), "install-token")
    private val coordinator = "http://127.0.0.1:${server.port}".let { base ->
        SpanCoordinator(
            identityResolver = { install },
            httpClient = OkHttpClient(),
            frameExtractor = { null },
            apiBaseUrl = base,
            s3EndpointBase = base,
            appBuildId = 1785955918L,
            retentionStore = store,
            evictionGuard = SpanEvictionGuard(store),
            initProvider = { "init".toByteArray() },
            stagingDir = File(tmp, "staging"),
        )
    }

    private fun segment(startMs: Long) = SegmentInfo(
        File(tmp, "seg-$startMs.m4s").apply { writeText("seg-$startMs") }, startMs, startMs + 1000,
    )

    /** Two buffered segments, then an event from 2000 to 2500 whose span closes at 4000. */
    private fun recordOneEvent() {
        coordinator.start()
        coordinator.onSegment(segment(0))
        coordinator.onSegment(segment(1000))
        coordinator.onEventTriggered(2000)
        coordinator.onEventEnded(2500)
        coordinator.onSegment(segment(2000))
        coordinator.onSegment(segment(3000))
        coordinator.onSegment(segment(4000)) // starts at the post-hold deadline: closes the span
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun eventSpanOpensPutsClosesAndReportsInOrder() {
        recordOneEvent()
        coordinator.stop()

        val calls = (1..server.requestCount).map { server.takeRequest() }
        val segmentCalls = listOf(0L, 1000L, 2000L, 3000L).flatMap {
            listOf("PUT /spans/s/1/segment-$it", "PUT /spans/s/1/index.m3u8")
        }
        assertEquals(
            listOf("POST /api/spans/open", "PUT /spans/s/1/init.mp4") + segmentCalls +
                listOf("PUT /spans/s/1/index.m3u8", "POST /api/spans/$SPAN/close", "POST /api/spans/$SPAN/report"),
            calls.map { "${it.method} ${it.path}" }
                .map { it.replace(Regex("/api/spans/[0-9a-f-]{36}/"), "/api/spans/$SPAN/") },
        )
        assertEquals("Bearer install-token", calls[0].getHeader("Authorization"))
        assertEquals("seg-1000", calls[4].body.readUtf8())
        assertEquals("*", calls[4].getHeader("if-none-match"))
        assertEquals("ST", calls[4].getHeader("x-amz-security-token"))
        assertTrue(calls[4].getHeader("Authorization")!!.startsWith("AWS4-HMAC-SHA256 Credential=AK/"))
        assertTrue(calls[10].body.readUtf8().contains("#EXT-X-PLAYLIST-TYPE:VOD"))
        // The span is registered in the retention store as opened, with its four segments.
        val retained = store.spans().single()
        assertTrue(retained.opened)
        assertEquals(4, retained.segments.size)
    }

    @Test
    fun triggerRightAfterAClosedSpanTakesOnlyUnconsumedPreRoll() {
        recordOneEvent()
        // Pre-roll from 3000: the 3000 segment is already in the first span, the 4000 one is not.
        coordinator.onEventTriggered(5000)
        coordinator.stop()
        assertEquals(
            listOf(listOf(0L, 1000L, 2000L, 3000L), listOf(4000L)),
            store.spans().sortedBy { it.originMs }.map { span -> span.segments.map { it.first } },
        )
    }

    private companion object {
        const val SPAN = "<span>"
    }
}
