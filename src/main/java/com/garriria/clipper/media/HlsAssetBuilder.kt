/*
 * Turns a local clip into an HLS package on disk: an fMP4 init segment, numbered media segments
 * and a VOD playlist. build opens a MediaExtractor, hands it to buildFromExtractor, and on any
 * throw logs the error and deletes the output directory. buildFromExtractor takes the first H.264
 * track and the first AAC track, reads samples in the order the extractor returns them, and
 * rebases every timestamp to the first sample read. It cuts a segment at a video keyframe once
 * about a second of video has built up. Fmp4Writer produces the segment bytes and
 * HlsPlaylistWriter the playlist, and both the init file and the playlist are written only after
 * at least one segment exists.
 */
package com.garriria.clipper.media

import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

object HlsAssetBuilder {

    private const val TAG = "HlsAssetBuilder"

    const val PLAYLIST_NAME = "index.m3u8"
    const val INIT_NAME = "init.mp4"

    /** Target segment duration (≈1 s HLS segments). */
    private const val TARGET_SEGMENT_US = 1_000_000L

    private const val SAMPLE_BUFFER_BYTES = 4 * 1024 * 1024
    /**
     * Added to the last video timestamp so the final segment gets a length beyond its last frame's
     * start.
     */
    private const val LAST_FRAME_PAD_US = 33_333L

    /**
     * Files of one finished build, with durationUs equal to the sum of the playlist segment
     * durations.
     */
    data class HlsAsset(
        val directory: File,
        val initFile: File,
        val segmentFiles: List<File>,
        val playlistFile: File,
        val durationUs: Long,
    ) {
        /** Upload order: init, segments, playlist. */
        fun uploadOrder(): List<File> =
            listOf(initFile) + segmentFiles + listOf(playlistFile)
    }

    /**
     * Builds local HLS assets in [outputDirectory]. Returns null on failure.
     */
    fun build(clipFile: File, outputDirectory: File): HlsAsset? {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(clipFile.absolutePath)
            buildFromExtractor(extractor, outputDirectory)
        } catch (t: Throwable) {
            Log.e(TAG, "HLS asset build failed for ${clipFile.name}", t)
            // Deletes whatever was written so far, so a failed build leaves no partial segments
            // behind.
            outputDirectory.deleteRecursively()
            null
        } finally {
            // A failed release is only logged, so it cannot replace the returned asset or the null
            // result.
            try {
                extractor.release()
            } catch (e: Exception) {
                Log.w(TAG, "Extractor release failed", e)
            }
        }
    }

    private fun buildFromExtractor(extractor: MediaExtractor, outDir: File): HlsAsset? {
        // A value of -1 means no track was found yet, and each track type keeps only its first
        // match.
        var videoTrack = -1
        var audioTrack = -1
        var videoCfg: Fmp4Writer.VideoConfig? = null
        var audioCfg: Fmp4Writer.AudioConfig? = null

        for (i in 0 until extractor.trackCount) {
            val fmt = extractor.getTrackFormat(i)
            when (fmt.getString(MediaFormat.KEY_MIME)) {
                MediaFormat.MIMETYPE_VIDEO_AVC -> if (videoTrack < 0) {
                    // For video, a missing csd-0 or an unparsable SPS/PPS aborts the whole build.
                    // A missing csd-1 is passed as an empty array.
                    val csd0 = fmt.getCsdBytes("csd-0") ?: return null
                    val csd1 = fmt.getCsdBytes("csd-1") ?: ByteArray(0)
                    val spsPps = Fmp4Writer.spsPpsFromCsd(csd0, csd1) ?: return null
                    videoCfg = Fmp4Writer.VideoConfig(
                        width = fmt.getInteger(MediaFormat.KEY_WIDTH),
                        height = fmt.getInteger(MediaFormat.KEY_HEIGHT),
                        sps = spsPps.first,
                        pps = spsPps.second,
                    )
                    videoTrack = i
                }
                MediaFormat.MIMETYPE_AUDIO_AAC -> if (audioTrack < 0) {
                    // For audio, a missing csd-0 only skips this AAC track, and the loop goes on
                    // to later tracks.
                    val asc = fmt.getCsdBytes("csd-0") ?: continue
                    audioCfg = Fmp4Writer.AudioConfig(
                        sampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                        channelCount = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                        audioSpecificConfig = asc,
                    )
                    audioTrack = i
                }
            }
        }
        // Returns here without a video track, before the output directory is touched.
        val vCfg = videoCfg ?: run {
            Log.w(TAG, "No H.264 video track; cannot build HLS asset")
            return null
        }

        // Fresh output directory for each build.
        outDir.deleteRecursively()
        // The directory is cleared first so segments from an earlier build cannot mix with this
        // one.
        outDir.mkdirs()

        // Select the video track and, if present, the audio track.
        extractor.selectTrack(videoTrack)
        if (audioTrack >= 0) {
            extractor.selectTrack(audioTrack)
        }

        // One buffer is reused for every sample, and each sample is copied out at once.
        val buffer = ByteBuffer.allocate(SAMPLE_BUFFER_BYTES)

        // Current in-progress segment buffers (rebased timestamps).
        var segStartUs = -1L
        val videoRun = mutableListOf<Fmp4Writer.Fmp4Sample>()
        val audioRun = mutableListOf<Fmp4Writer.Fmp4Sample>()

        val segmentFiles = mutableListOf<File>()
        val segmentEntries = mutableListOf<HlsPlaylistWriter.SegmentEntry>()
        var seqNum = 1
        // For example, if the first sample of any track is at 500000 µs, it becomes 0 and a later
        // sample at 533333 becomes 33333.
        var originUs = -1L
        var lastVideoPtsUs = 0L

        // The file is named with the current seqNum, which is then incremented, so the segment
        // files count up from 1. A run without video is not written, and its audio carries over
        // into the next run.
        fun flushSegment(endUs: Long) {
            if (videoRun.isEmpty()) return
            val name = String.format("segment-%05d.m4s", seqNum)
            val bytes = Fmp4Writer.mediaSegment(
                sequenceNumber = seqNum++,
                videoSamples = videoRun.toList(),
                videoBaseDecodeTimeUs = videoRun.first().ptsUs,
                audioSamples = audioRun.toList(),
                audioBaseDecodeTimeUs = audioRun.firstOrNull()?.ptsUs ?: 0L,
            )
            val file = File(outDir, name)
            file.writeBytes(bytes)
            segmentFiles += file
            // For example, a run that starts at 0 and is flushed by a keyframe at 1001000 gets a
            // duration of 1001000 µs.
            segmentEntries += HlsPlaylistWriter.SegmentEntry(name, endUs - segStartUs)
            videoRun.clear()
            audioRun.clear()
        }

        while (true) {
            val track = extractor.sampleTrackIndex
            if (track < 0) break
            val ptsRaw = extractor.sampleTime
            val size = extractor.readSampleData(buffer, 0)
            if (size <= 0) {
                if (!extractor.advance()) break
                continue
            }
            if (originUs < 0) originUs = ptsRaw
            val ptsUs = ptsRaw - originUs
            val data = ByteArray(size).also {
                buffer.position(0)
                buffer.get(it, 0, size)
            }

            when (track) {
                videoTrack -> {
                    val keyframe = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                    // Flush the run at a keyframe once the target duration is reached.
                    if (keyframe && videoRun.isNotEmpty() && ptsUs - segStartUs >= TARGET_SEGMENT_US) {
                        flushSegment(endUs = ptsUs)
                    }
                    // A run's start time is its first video sample, so audio read before that
                    // sample still joins the run.
                    if (videoRun.isEmpty()) segStartUs = ptsUs
                    // When looksLikeAnnexB reports start-code framing, the sample goes through
                    // annexBToAvcc; otherwise it is stored as read.
                    val avcc = if (Fmp4Writer.looksLikeAnnexB(data)) Fmp4Writer.annexBToAvcc(data) else data
                    videoRun += Fmp4Writer.Fmp4Sample(avcc, ptsUs, keyframe)
                    lastVideoPtsUs = ptsUs
                }
                audioTrack -> {
                    // Every audio sample is marked as a sync sample.
                    audioRun += Fmp4Writer.Fmp4Sample(data, ptsUs, true)
                }
            }
            if (!extractor.advance()) break
        }

        // Flush the final partial run.
        flushSegment(endUs = lastVideoPtsUs + LAST_FRAME_PAD_US)

        if (segmentFiles.isEmpty()) {
            Log.w(TAG, "No segments produced; cannot build HLS asset")
            outDir.deleteRecursively()
            return null
        }

        // Write init segment + playlist.
        val initFile = File(outDir, INIT_NAME).also {
            // audioCfg is set in the same branch as audioTrack, so it is passed only when an AAC
            // track was selected.
            it.writeBytes(Fmp4Writer.initSegment(vCfg, if (audioTrack >= 0) audioCfg else null))
        }
        val playlistFile = File(outDir, PLAYLIST_NAME).also {
            it.writeText(HlsPlaylistWriter.vodPlaylist(INIT_NAME, segmentEntries))
        }

        return HlsAsset(
            directory = outDir,
            initFile = initFile,
            segmentFiles = segmentFiles,
            playlistFile = playlistFile,
            durationUs = segmentEntries.sumOf { it.durationUs },
        )
    }

    /**
     * Works on a duplicate so the format's own buffer position is left as it was, and copies from
     * index 0 up to the limit.
     */
    private fun MediaFormat.getCsdBytes(key: String): ByteArray? {
        val buf = getByteBuffer(key) ?: return null
        val dup = buf.duplicate()
        dup.position(0)
        val out = ByteArray(dup.remaining())
        dup.get(out)
        return out
    }
}
