package com.garriria.clipper.capture

import com.garriria.clipper.CaptureHost
import com.garriria.clipper.MainActivity
import com.garriria.clipper.ShadowEncoderCodec
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowEncoderCodec::class])
class RecordTest {
    @Before
    fun host() = CaptureHost.install(RuntimeEnvironment.getApplication())

    @After
    fun close() = CaptureHost.finish()

    @Test
    fun armRecordsSegmentsAndTheMovingBlockMakesAnEvent() {
        val activity = CaptureHost.launch()
        activity.binding.recordButton.performClick()
        assertTrue(activity.armed)
        assertTrue(RecordingService.isArmed())
        CaptureHost.sweep(activity)
        assertEquals(activity.getString(com.garriria.clipper.R.string.line_motion_event), activity.binding.lineMotionText.text)
        assertNotNull(activity.binding.detectionOverlay.result?.boundingBox)
        CaptureHost.sweep(activity, frames = 130, step = -1)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        CaptureHost.sweep(activity, frames = 4, step = -1)
        assertEquals(activity.getString(com.garriria.clipper.R.string.line_motion_quiet), activity.binding.lineMotionText.text)

        activity.binding.stopButton.performClick()
        assertFalse(RecordingService.isArmed())
        assertTrue(recordedSegments(activity).any { hasAudioTrack(it) })
        val stats = File(activity.filesDir, "capture_stats").listFiles()!!.single()
        CaptureHost.waitFor { stats.readText().contains("\"event\":\"stop\"") }
    }

    @Test
    fun muteRecordsSegmentsWithoutAudio() {
        val activity = CaptureHost.launch()
        activity.binding.muteAudioButton.performClick()
        activity.binding.recordButton.performClick()
        CaptureHost.sweep(activity)
        activity.binding.stopButton.performClick()
        assertTrue(recordedSegments(activity).none { hasAudioTrack(it) })
    }

    /** The segments the muxer handed on, read as they were written. */
    private fun recordedSegments(activity: MainActivity): List<ByteArray> {
        val dir = File(activity.filesDir, "segments")
        val read = mutableListOf<ByteArray>()
        CaptureHost.waitFor {
            dir.listFiles()?.filter { it.name.startsWith("seg_") && it.name.endsWith(".mp4") }?.forEach { read += it.readBytes() }
            read.isNotEmpty()
        }
        return read
    }

    private fun hasAudioTrack(mp4: ByteArray) = String(mp4, Charsets.ISO_8859_1).contains("soun")
}
