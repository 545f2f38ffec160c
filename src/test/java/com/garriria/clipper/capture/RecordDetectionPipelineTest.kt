/*
 * Checks that pausing the record detection pipeline suppresses events. The same 60 synthetic
 * frames, a block moving 4 px a frame with timestamps 33 ms apart, are run once paused and once
 * not, and the sink's trigger calls are counted.
 */
package com.garriria.clipper.capture

import android.os.Handler
import android.os.Looper
import com.garriria.clipper.CaptureHost
import com.garriria.clipper.racer.RacerSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RecordDetectionPipelineTest {
    private var triggered = 0

    private fun run(paused: Boolean): Int {
        triggered = 0
        val pipeline = RecordDetectionPipeline(RacerSettings(), Handler(Looper.getMainLooper()), object : RecordDetectionPipeline.EventSink {
            override fun onEventTriggered() { triggered++ }
            override fun onEventEnded() = Unit
        })
        pipeline.paused = paused
        for (i in 0 until 60) pipeline.analyze(CaptureHost.frame(blockX = 10 + i * 4), System.currentTimeMillis() + i * 33L)
        // Lets sink callbacks sent through the main-looper handler run before the count is read.
        ShadowLooper.idleMainLooper()
        return triggered
    }

    @Test
    fun aPausedPipelineFiresNoEvent() {
        assertEquals(0, run(paused = true))
        check(run(paused = false) > 0) { "the moving block should trigger an event when not paused" }
    }
}
