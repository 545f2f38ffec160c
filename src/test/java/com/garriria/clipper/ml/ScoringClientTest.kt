package com.garriria.clipper.ml

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScoringClientTest {
    @Test
    fun burstShedFromAFullBacklogGetsANullResult() {
        val app = RuntimeEnvironment.getApplication()
        val taps = File(app.filesDir, "taps").apply { mkdirs() }
        repeat(30) { File(taps, "tap_${1_000 + it}_r0.jpg").writeText("") }
        val client = ScoringClient(app)
        val nulls = CopyOnWriteArrayList<Int>()
        // Burst 0 is scored inline and waits for the scoring service to connect, so bursts 1..33
        // are deferred; the 33rd overflows the 32-burst backlog, which sheds its oldest, burst 1.
        for (i in 0..33) {
            client.scoreAsync(i.toLong(), 2_000L + i, i.toLong(), 2_000L + i, listOf(1_000L), taps) {
                if (it == null) nulls += i
            }
        }
        assertEquals(listOf(1), nulls)
        client.shutdown()
    }
}
