/*
 * Exercises recording end to end under Robolectric, with CaptureHost's fake camera and encoders
 * and ShadowEncoderCodec supplying input images, key frames and codec config. Tests arm through
 * the record button, feed synthetic frames, stop, then poll the segments and capture_stats
 * directories, because both are written after the click returns. Track contents are checked by
 * scanning each segment for tfhd boxes rather than parsing the whole MP4.
 */
package com.garriria.clipper.capture

import com.garriria.clipper.CaptureHost
import com.garriria.clipper.MainActivity
import com.garriria.clipper.ShadowEncoderCodec
import java.io.File
import java.nio.ByteBuffer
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
        // Blank frames and three seconds of idled looper time pass before the quiet check, so the
        // motion event has time to end.
        CaptureHost.sweep(activity, frames = 130, step = -1)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        CaptureHost.sweep(activity, frames = 4, step = -1)
        assertEquals(activity.getString(com.garriria.clipper.R.string.line_motion_quiet), activity.binding.lineMotionText.text)

        activity.binding.stopButton.performClick()
        assertFalse(RecordingService.isArmed())
        // RECORD_AUDIO is granted by the host here, so some fragment must carry track id 2.
        assertTrue(recordedSegments(activity).any { AUDIO_TRACK in trackIds(it) })
        val stats = File(activity.filesDir, "capture_stats").listFiles()!!.single()
        CaptureHost.waitFor { stats.readText().contains("\"event\":\"stop\"") }
    }

    @Test
    fun muteRecordsSegmentsWithoutAudio() {
        val activity = CaptureHost.launch()
        activity.binding.muteAudioButton.performClick()
        activity.binding.recordButton.performClick()
        // The muxer takes audio once per arming, so the choice waits for the next one.
        assertFalse(activity.binding.muteAudioButton.isEnabled || activity.binding.muteAudioButtonAim.isEnabled)
        CaptureHost.sweep(activity)
        activity.binding.stopButton.performClick()
        // Every fragment in every segment must be track 1; a single audio fragment would add 2 to
        // the set.
        assertEquals(setOf(VIDEO_TRACK), recordedSegments(activity).flatMap(::trackIds).toSet())
    }

    @Test
    fun resolutionChoiceIsTheNextArmingsCaptureSize() {
        val activity = CaptureHost.launch()
        // Auto, then each usable size largest first: the second step picks the smaller one.
        repeat(2) { activity.binding.resolutionSelectButton.performClick() }
        // The selection updates asynchronously, so each poll idles the looper until the width is
        // half of 320, that is 160.
        CaptureHost.waitFor { ShadowLooper.idleMainLooper(); activity.selection?.width == CaptureHost.WIDTH / 2 }
        activity.binding.recordButton.performClick()
        assertFalse(activity.binding.resolutionSelectButton.isEnabled)
        val stats = File(activity.filesDir, "capture_stats")
        CaptureHost.waitFor { stats.listFiles()?.singleOrNull()?.readText()?.contains("\"size\":\"160x120\"") == true }
        activity.binding.stopButton.performClick()
    }

    @Test
    fun queuedFrameReachesTheLastChromaByteOfAnImageWithPaddedRows() {
        val stride = CaptureHost.WIDTH + 64
        val image = ShadowEncoderCodec.PlanarImage(
            ByteBuffer.allocate(stride * CaptureHost.HEIGHT * 3 / 2), CaptureHost.WIDTH, CaptureHost.HEIGHT, stride,
        )
        // The V plane starts after the padded Y and U planes; its last row counts only its visible width.
        val lastRowOfV = stride * CaptureHost.HEIGHT * 5 / 4 + stride / 2 * (CaptureHost.HEIGHT / 2 - 1)
        // With stride 384 and height 240, V starts at 384*240*5/4 = 115200; its last row starts
        // 192*119 = 22848 later, at 138048, and the queued size ends 160 visible bytes into it, at
        // 138208, short of the 138240-byte buffer.
        assertEquals(lastRowOfV + CaptureHost.WIDTH / 2, Yuv420VideoEncoder.queueSize(image))
    }

    /** The segments on disk, read until one holds a fragment: the encoders drain the last one after stop. */
    private fun recordedSegments(activity: MainActivity): List<ByteArray> {
        val dir = File(activity.filesDir, "segments")
        val read = mutableListOf<ByteArray>()
        CaptureHost.waitFor {
            // Each poll re-reads every matching file and appends it, so the list can hold a
            // segment more than once; callers only use any() or a set of track ids, which
            // duplicates do not change.
            dir.listFiles()?.filter { it.name.startsWith("seg_") && it.name.endsWith(".mp4") }?.forEach { read += it.readBytes() }
            read.any { trackIds(it).isNotEmpty() }
        }
        return read
    }

    /** The track ids of the fragments a finished segment holds, read from each tfhd box. */
    private fun trackIds(mp4: ByteArray): Set<Int> {
        // ISO-8859-1 maps each byte to one char, so match offsets are byte offsets. A match sits
        // at the box type, so +8 is the big-endian track id after the 4-byte version and flags,
        // and the filter drops a match too close to the end to hold it.
        return Regex("tfhd").findAll(String(mp4, Charsets.ISO_8859_1)).map { it.range.first }
            .filter { it + 12 <= mp4.size }
            .map { ByteBuffer.wrap(mp4, it + 8, 4).int }
            .toSet()
    }

    private companion object {
        const val VIDEO_TRACK = 1
        const val AUDIO_TRACK = 2
    }
}
