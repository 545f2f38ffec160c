package com.garriria.clipper.upload

import BackendStandIn
import com.garriria.clipper.CaptureHost
import com.garriria.clipper.ShadowEncoderCodec
import android.content.ComponentName
import android.content.Intent
import com.garriria.clipper.ml.ScoringService
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** A run against the backend and S3 stand-in: a moving block while armed becomes an uploaded event span. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowEncoderCodec::class])
class EventSpanRunTest {
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        backend = CaptureHost.startBackend(app)
        // Binding's host part: the scoring service is created and its binder handed to the bind call.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ScoringService::class.java),
            Robolectric.setupService(ScoringService::class.java).onBind(Intent()),
        )
    }

    @After
    fun tearDown() {
        CaptureHost.stopBackend(backend)
    }

    private fun paths() = backend.requests().map { "${it.method} ${it.path}" }

    @Test
    fun eventSpanEvidenceAndScoringReachTheBackend() {
        val activity = CaptureHost.launch()
        activity.binding.recordButton.performClick()
        CaptureHost.sweep(activity, frames = 300, frameMs = 10)
        CaptureHost.sweep(activity, frames = 150, step = -1, frameMs = 10)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        // Quiet frames go on until a segment past the post-hold closes the span and its report is sent.
        CaptureHost.waitFor {
            CaptureHost.sweep(activity, frames = 10, step = -1, frameMs = 10)
            paths().any { it.endsWith("/report") }
        }
        activity.binding.stopButton.performClick()

        val seen = paths()
        val open = seen.indexOfFirst { it == "POST /api/spans/open" }
        val init = seen.indexOfFirst { it.startsWith("PUT") && it.endsWith("/init.mp4") }
        val playlist = seen.indexOfFirst { it.startsWith("PUT") && it.endsWith("/index.m3u8") }
        val close = seen.indexOfFirst { it.startsWith("POST /api/spans/") && it.endsWith("/close") }
        val report = seen.indexOfFirst { it.endsWith("/report") }
        assertTrue(seen.toString(), open in 0 until init && init < playlist && playlist < close && close < report)
        assertTrue(seen.toString(), seen.any { it.startsWith("PUT") && it.contains("/segment-") })
        CaptureHost.waitFor { paths().contains("POST /api/evidence") }

        // The qualified track's burst was tapped, scored through the service and sent as ml evidence.
        val taps = File(activity.filesDir, "burst_taps").listFiles()!!.map { it.name }
        assertTrue(taps.toString(), taps.any { it.startsWith("tap_") && it.endsWith(".jpg") })
        CaptureHost.waitFor { backend.requests().any { it.path == "/api/evidence" && it.bodyText().contains("\"ml\"") } }
        assertTrue(File(activity.filesDir, "scoring_perf.jsonl").readText().isNotBlank())
    }
}
