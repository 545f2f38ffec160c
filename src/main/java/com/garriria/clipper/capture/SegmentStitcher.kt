/*
 * Joins recorded media files end to end into one MP4. stitch drops missing or empty files and
 * passes the rest to mux. mux takes the audio and video track formats from the first file only and
 * registers them with a MediaMuxer. It then calls appendTrack for each file and each track to copy
 * samples. Every track keeps its own running timestamp, so a file's samples start where that
 * track's previous file ended. Any exception from mux is logged and turned into a false result.
 */
package com.garriria.clipper.capture

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

object SegmentStitcher {
    private const val TAG = "SegmentStitcher"
    private const val DEFAULT_BUFFER_SIZE = 4 * 1024 * 1024
    /**
     * One frame at 30 fps in microseconds: 1,000,000 / 30 = 33,333 after integer division.
     */
    private const val DEFAULT_SAMPLE_DURATION_US = 1_000_000L / 30L

    fun stitch(
        segments: List<File>,
        output: File,
        headSkipUs: Long = 0,
        orientationHintDegrees: Int = 0,
    ): Boolean {
        // Head skip is passed on only when the first segment was not filtered out here.
        val validSegments = segments.filter { it.exists() && it.length() > 0 }
        if (validSegments.isEmpty()) return false

        // Returns true only when mux finishes without throwing, including when a muxer.stop
        // failure is rethrown from mux's finally block.
        return try {
            mux(
                files = validSegments,
                output = output,
                // The head skip only applies when the first segment was not dropped.
                headSkipUsForFirst = if (validSegments.first() == segments.first()) headSkipUs else 0L,
                orientationHintDegrees = orientationHintDegrees,
            )
            true
        } catch (e: Exception) {
            Log.e(TAG, "Stitch failed", e)
            false
        }
    }

    private fun mux(
        files: List<File>,
        output: File,
        headSkipUsForFirst: Long,
        orientationHintDegrees: Int,
    ) {
        val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        muxer.setOrientationHint(orientationHintDegrees)
        val trackConfigs = mutableListOf<TrackConfig>()
        var muxerStarted = false
        var stopError: Exception? = null

        try {
            val probeExtractor = MediaExtractor()
            try {
                probeExtractor.setDataSource(files.first().absolutePath)
                // Output tracks follow the first file's track order. Later files are matched to
                // them by MIME only, so a track type the first file lacks is never written.
                for (trackIndex in 0 until probeExtractor.trackCount) {
                    val trackFormat = probeExtractor.getTrackFormat(trackIndex)
                    val mime = trackFormat.getString(MediaFormat.KEY_MIME) ?: continue
                    if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                        trackConfigs.add(TrackConfig(mime, muxer.addTrack(trackFormat)))
                    }
                }
            } finally {
                probeExtractor.release()
            }

            if (trackConfigs.isEmpty()) {
                throw IllegalStateException("No audio/video tracks found")
            }

            // addTrack must run before start, so every track has to come from this probe before
            // any sample is written.
            muxer.start()
            muxerStarted = true

            // One cursor per muxer track, in trackConfigs order. For example, after a file whose
            // last video sample lies 2,000,000 µs after its first, the video cursor grows by
            // 2,033,333.
            val nextTimestampsUs = LongArray(trackConfigs.size)
            files.forEachIndexed { fileIndex, file ->
                val startSkipUs = if (fileIndex == 0) headSkipUsForFirst else 0L
                trackConfigs.forEachIndexed { trackIndex, track ->
                    nextTimestampsUs[trackIndex] += appendTrack(
                        sourceFile = file,
                        config = track,
                        offsetUs = nextTimestampsUs[trackIndex],
                        muxer = muxer,
                        startSkipUs = startSkipUs,
                    )
                }
            }
        } finally {
            // stop runs only after a successful start. Its error is held so that release still
            // runs, then rethrown. Per Kotlin semantics, that rethrow replaces any exception
            // already leaving the try block.
            if (muxerStarted) {
                try {
                    muxer.stop()
                } catch (e: Exception) {
                    stopError = e
                }
            }
            muxer.release()
            stopError?.let { throw it }
        }
    }

    private fun appendTrack(
        sourceFile: File,
        config: TrackConfig,
        offsetUs: Long,
        muxer: MediaMuxer,
        startSkipUs: Long,
    ): Long {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(sourceFile.absolutePath)
            // A file without a track of this MIME adds 0, so that track's cursor stays where it
            // was.
            val sourceTrackIndex = findTrack(extractor, config.mime) ?: return 0L
            val format = extractor.getTrackFormat(sourceTrackIndex)
            // The buffer is at least 4 MiB, and larger only when the format's KEY_MAX_INPUT_SIZE
            // asks for more.
            val buffer = ByteBuffer.allocateDirect(
                maxOf(
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                    } else {
                        DEFAULT_BUFFER_SIZE
                    },
                    DEFAULT_BUFFER_SIZE,
                )
            )
            val bufferInfo = MediaCodec.BufferInfo()
            var firstSampleUs = -1L
            var lastSampleUs = offsetUs
            var wroteSample = false

            extractor.selectTrack(sourceTrackIndex)
            // The seek lands on the previous sync sample, so output can begin up to one keyframe
            // interval before startSkipUs. Each track seeks on its own, so audio and video may
            // start at different source times.
            if (startSkipUs > 0) {
                extractor.seekTo(startSkipUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            }

            while (true) {
                buffer.clear()
                val sampleSize = extractor.readSampleData(buffer, 0)
                if (sampleSize < 0) break
                val sampleTimeUs = extractor.sampleTime
                if (sampleTimeUs < 0) break
                if (firstSampleUs < 0) firstSampleUs = sampleTimeUs
                // Times are rebased on the first sample read. With offsetUs 5,000,000 and samples
                // at 120,000 and 153,333, the output times are 5,000,000 and 5,033,333.
                val adjustedTimeUs = offsetUs + (sampleTimeUs - firstSampleUs)
                bufferInfo.set(0, sampleSize, adjustedTimeUs, extractor.sampleFlags)
                muxer.writeSampleData(config.muxerTrackIndex, buffer, bufferInfo)
                lastSampleUs = bufferInfo.presentationTimeUs
                wroteSample = true
                extractor.advance()
            }

            // Duration written, plus one assumed frame so the next segment does not overlap the last sample.
            if (!wroteSample) {
                0L
            } else {
                (lastSampleUs - offsetUs) + DEFAULT_SAMPLE_DURATION_US
            }
        } finally {
            extractor.release()
        }
    }

    private fun findTrack(extractor: MediaExtractor, mime: String): Int? {
        for (index in 0 until extractor.trackCount) {
            if (extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME) == mime) {
                return index
            }
        }
        return null
    }

    private data class TrackConfig(
        val mime: String,
        val muxerTrackIndex: Int,
    )
}
