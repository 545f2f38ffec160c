/*
 * Drives ScoringBenchReceiver through broadcast intents under Robolectric and checks the
 * JSON-lines log it writes under filesDir/bench_results. The first test binds a real
 * ScoringService, starts a bench over two generated JPEGs and waits until an iteration event
 * appears. It then sends a stop intent and joins the bench thread before reading the log. The
 * second test checks that a missing frame folder yields a single abort event.
 */
package com.garriria.clipper.debug

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import com.garriria.clipper.ml.ScoringService
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScoringBenchReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Expects exactly one file named bench-<digits>.jsonl; single() fails if none or several
     * match, and each line is parsed as its own JSON object.
     */
    private fun events(): List<JSONObject> =
        File(app.filesDir, "bench_results").listFiles { f -> f.name.matches(Regex("bench-\\d+\\.jsonl")) }!!
            .single().readLines().map(::JSONObject)

    /**
     * Joins each thread named ScoringBench for up to 30 s, so the log is complete before any test
     * reads it.
     */
    private fun awaitBenchThread() =
        Thread.getAllStackTraces().keys.filter { it.name == "ScoringBench" }.forEach { it.join(30_000) }

    @Test
    fun benchOverTwoFramesWritesArmedIterationAndDone() {
        // No dir extra is sent in this test, yet the start event must report this folder's path,
        // so bench_frames is the folder used when none is given.
        val frames = File(app.filesDir, "bench_frames").apply { mkdirs() }
        for (t in listOf(1_000L, 1_150L)) {
            // Two 64×48 JPEGs named tap_<time>_r0.jpg; the start event must count exactly these
            // two files.
            File(frames, "tap_${t}_r0.jpg").outputStream().use {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, it)
            }
        }
        // Host's part of binding: create the service and hand its binder to the bind call.
        val service = Robolectric.setupService(ScoringService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ScoringService::class.java), service.onBind(null),
        )
        // With this set, the connection callback runs during the bind call itself rather than on a
        // later looper pass.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)

        // A seconds value of 600 keeps the bench running well past the wait below, so the run ends
        // through the stop intent.
        ScoringBenchReceiver().onReceive(app, Intent().putExtra("delay", 1).putExtra("seconds", 600))
        // Polls every 20 ms, for at most 30 s, until some file in bench_results contains an iter
        // event.
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until &&
            File(app.filesDir, "bench_results").listFiles().orEmpty().none { f -> f.readText().contains("\"iter\"") }
        ) Thread.sleep(20)
        ScoringBenchReceiver().onReceive(app, Intent().putExtra("stop", true))
        awaitBenchThread()

        val ev = events()
        assertEquals(listOf("armed", "start"), ev.take(2).map { it.getString("event") })
        assertEquals(frames.absolutePath, ev[1].getString("dir"))
        assertEquals(2, ev[1].getInt("files"))
        val iters = ev.filter { it.getString("event") == "iter" }
        assertTrue(iters.isNotEmpty())
        assertEquals("done", ev.last().getString("event"))
        // The done event's iters count must equal the number of iter events logged before it.
        assertEquals(iters.size, ev.last().getInt("iters"))
    }

    @Test
    fun missingFolderIsReportedNotCrashed() {
        val missing = File(app.filesDir, "no_such_frames")
        // Only a dir extra is sent, pointing at a folder that does not exist; the run must end in
        // one abort event whose reason names that path.
        ScoringBenchReceiver().onReceive(app, Intent().putExtra("dir", missing.absolutePath))
        awaitBenchThread()
        val ev = events().single()
        assertEquals("abort", ev.getString("event"))
        assertEquals("no frames in $missing", ev.getString("reason"))
    }
}
