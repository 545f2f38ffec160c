package com.garriria.clipper.capture

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.util.MediaFormatUtil
import androidx.media3.container.Mp4OrientationData
import androidx.media3.muxer.FragmentedMp4Muxer
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.MuxerException
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer

/**
 * Writes encoded samples into rolling segments, each a **fragmented** MP4
 * (fMP4): an ftyp+moov header followed by moof+mdat fragments.
 *
 * The boundary decision is [SegmentPlanner]'s pure logic: a new file opens
 * only on a keyframe, so every segment carries full codec params and stands
 * alone once it's finished.
 *
 * Audio is best-effort and video-driven: audio samples land in whichever
 * segment is open when they arrive, and samples before the video format
 * (or after a video-side cut) are dropped rather than muxed into a file
 * with no video yet. If no audio format shows up within [AUDIO_GRACE_MS],
 * recording falls back to video-only for the rest of the session.
 *
 * Both sinks run on MediaCodec callback threads; everything is synchronized
 * on [lock].
 */
class SegmentMuxer(
    private val directory: File,
    private val orientationHintDegrees: Int,
    audioEnabled: Boolean,
    private val targetSegmentMs: Long = 1000L,
    private val onSegment: (SegmentInfo) -> Unit,
) {
    /** Invoked (on a codec callback thread) when the next segment must start
     *  with a keyframe. */
    @Volatile var keyFrameRequester: (() -> Unit)? = null

    /** The header box (ftyp+moov) of the split stream. Null until the first
     *  successful split has produced one. */
    @Volatile var initSegment: ByteArray? = null
        private set

    /** Set if [cmafSplit] ever failed: the segments still work locally (each
     *  already holds all of its samples) but can't be cut for streaming. */
    @Volatile var cmafFailed = false
        private set

    private val lock = Any()
    private var audioActive = audioEnabled
    private var writer: SegmentWriter? = null
    private var currentFile: File? = null
    private var segmentStartPtsUs = -1L
    private var segmentStartEpoch = 0L
    private var segmentStartElapsedMs = 0L
    private var syncRequested = false
    private var index = 0

    private var videoFormat: MediaFormat? = null
    private var audioFormat: MediaFormat? = null
    private var audioWaitStartEpoch = 0L

    // CMAF splitter state — only touched from closeSegment, which always runs
    // under [lock]. Carried across segments so the fragment bases continue
    // from one segment into the next.
    private val fragmentBases = HashMap<Int, Long>()
    /** Reused across segments; grown as the longest segment demands, never
     *  shrunk. */
    private var splitBuf = ByteArray(0)

    val videoSink: EncodedVideoSink = object : EncodedVideoSink {
        override fun onFormat(format: MediaFormat) {
            synchronized(lock) { videoFormat = format }
        }

        override fun onSample(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
            synchronized(lock) { handleVideo(buffer, info) }
        }

        override fun onEnd() {
            synchronized(lock) { closeSegment() }
        }
    }

    val audioSink: EncodedVideoSink = object : EncodedVideoSink {
        override fun onFormat(format: MediaFormat) {
            synchronized(lock) { audioFormat = format }
        }

        override fun onSample(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
            synchronized(lock) { handleAudio(buffer, info) }
        }

        override fun onEnd() = Unit
    }

    init {
        directory.mkdirs()
    }

    /**
     * True once the video format is known and either audio is off or its format has arrived. While
     * audio is still pending, every video sample is dropped.
     */
    private fun ready(): Boolean {
        if (videoFormat == null) return false
        val af = audioFormat
        if (audioActive && af == null) {
            val now = System.currentTimeMillis()
            // The grace timer starts at the first video sample after the video format, not at
            // construction. With AUDIO_GRACE_MS = 2000, a sample 2001 ms later switches to
            // video-only.
            if (audioWaitStartEpoch == 0L) audioWaitStartEpoch = now
            if (now - audioWaitStartEpoch > AUDIO_GRACE_MS) {
                Log.w(TAG, "Audio format never arrived; recording video-only")
                // One-way: nothing sets audioActive back to true, so an audio format arriving
                // later is ignored for the session.
                audioActive = false
            } else {
                return false
            }
        }
        return true
    }

    /**
     * Video samples are dropped until ready() passes. Elapsed pts is only meaningful against an
     * open segment; with none the planner ignores it, so 0 is passed.
     */
    private fun handleVideo(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (!ready()) return
        val isKey = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0

        // Two clocks arbitrate the cut (see [SegmentPlanner]): the sample pts
        // normally, wall time as the backstop when the encoder stops emitting
        // frames.
        val ptsElapsedUs =
            if (writer != null) info.presentationTimeUs - segmentStartPtsUs else 0L
        val wallElapsedMs = wallElapsedMs()
        val plan = SegmentPlanner.plan(
            hasOpenSegment = writer != null,
            elapsedUs = ptsElapsedUs,
            isKeyFrame = isKey,
            syncAlreadyRequested = syncRequested,
            targetSegmentUs = targetSegmentMs * 1000L,
            wallElapsedMs = wallElapsedMs,
        )

        if (plan.closeCurrent) {
            if (!plan.openNew) Log.w(
                TAG,
                "No keyframe in ${ptsElapsedUs / 1000}ms of samples / " +
                    "${wallElapsedMs}ms of wall time; closing segment, " +
                    "dropping video until a sync frame",
            )
            // Close must run before open: closeSegment reads currentFile and segmentStartEpoch,
            // which openSegment overwrites.
            closeSegment()
        }
        // The planner opens only on a keyframe, so any cut with a follow-on
        // segment always has one to open with.
        if (plan.openNew) openSegment(info)
        // Runs after openSegment, which clears syncRequested. In a FORCE_CLOSE the flag stays set
        // until the next open.
        if (plan.requestSync) {
            syncRequested = true
            keyFrameRequester?.invoke()
        }
        // After a ROLL this writes into the new segment. If openSegment failed, writer is null and
        // the sample is dropped.
        if (plan.writeSample) writer?.writeVideo(buffer, info)
    }

    private fun handleAudio(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // If video stops arriving while audio keeps coming, enforce a
        // wall-clock cap here too. Audio does not reopen the segment (that
        // needs a keyframe); it stays dropped until video returns.
        val wallElapsedMs = wallElapsedMs()
        // With the default 1000 ms target this cuts after 5000 ms without a new segment.
        // wallElapsedMs is 0 when nothing is open, so this never fires then.
        if (writer != null && wallElapsedMs >= targetSegmentMs * SegmentBoundary.WALL_FORCE_MULTIPLE) {
            Log.w(
                TAG,
                "No video sample in ${wallElapsedMs}ms; closing segment from the " +
                    "audio path and dropping audio until a sync frame",
            )
            closeSegment()
            syncRequested = true
            keyFrameRequester?.invoke()
            return
        }
        // Audio arriving with no open segment is dropped here.
        writer?.writeAudio(buffer, info)
    }

    private fun wallElapsedMs(): Long =
        if (writer == null) 0L else SystemClock.elapsedRealtime() - segmentStartElapsedMs

    private fun openSegment(videoInfo: MediaCodec.BufferInfo) {
        // Structural invariant: never start a segment on a non-keyframe.
        // Belt and suspenders on top of SegmentPlanner.
        if (videoInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME == 0) {
            Log.e(TAG, "Refusing to open a segment on a non-keyframe")
            return
        }
        // The index keeps names distinct when two segments open in the same millisecond.
        val file = File(directory, "seg_${System.currentTimeMillis()}_${index++}.mp4")
        val opened = try {
            FragmentedWriter(file)
        } catch (e: Exception) {
            Log.e(TAG, "Segment open failed", e)
            // writer stays null, so the planner sees no open segment and waits for the next
            // keyframe.
            return
        }
        writer = opened
        currentFile = file
        segmentStartPtsUs = videoInfo.presentationTimeUs
        segmentStartEpoch = System.currentTimeMillis()
        segmentStartElapsedMs = SystemClock.elapsedRealtime()
        syncRequested = false
    }

    private fun closeSegment() {
        // No-op when nothing is open, so onEnd after a forced close is harmless.
        val w = writer ?: return
        val file = currentFile
        try {
            w.close()
        } catch (t: Exception) {
            Log.e(TAG, "Segment stop failed", t)
        } finally {
            // Cleared even if close threw, so later samples never reach a closed muxer.
            writer = null
        }
        // A missing or empty file is discarded without calling onSegment.
        if (file != null && file.exists() && file.length() > 0) {
            // Rewrite the finished segment as CMAF fragments before handing it on.
            cmafSplit(file)
            // Called even when the split failed; the file is then the unsplit muxer output. Runs
            // under lock on a codec callback thread.
            onSegment(SegmentInfo(file, segmentStartEpoch, System.currentTimeMillis()))
        }
        currentFile = null
    }

    /**
     * Rewrites [file] via [Mp4Fragments.splitTo]: the muxer output is loaded
     * into [splitBuf], split, and streamed to a temporary file that then
     * replaces the original. Captures the init segment if none is known yet.
     *
     * The writer is closed before this runs, so all samples are complete. On
     * failure the original file is left untouched and the temporary file is
     * removed.
     */
    private fun cmafSplit(file: File) {
        var tmp: File? = null
        try {
            val size = file.length().toInt()
            if (size <= 0 || size > MAX_SPLIT_BYTES) {
                throw IOException("implausible segment length $size")
            }
            // Headroom so the array settles instead of growing a byte per segment.
            if (splitBuf.size < size) splitBuf = ByteArray(size + (size shr 2))
            file.inputStream().use { it.readFully(splitBuf, size) }
            // Written beside the original so renameTo replaces it within one directory.
            val target = File(file.parentFile, file.name + TMP_SUFFIX)
            tmp = target
            // use closes the temporary file before the rename.
            val result = target.outputStream().use { out ->
                Mp4Fragments.splitTo(
                    splitBuf, size, fragmentBases, out,
                    initSegment == null,
                )
            }
            if (!target.renameTo(file)) throw IOException("could not replace $file")
            tmp = null
            // Bases advance only after the rename succeeds; a failed split keeps the bases of the
            // last good segment.
            fragmentBases.clear()
            fragmentBases.putAll(result.nextBases)
            result.init?.let { initSegment = it }
        } catch (t: Exception) {
            // Sticky: later successes do not clear it.
            cmafFailed = true
            Log.e(TAG, "CMAF split failed; leaving segment standalone", t)
        } finally {
            tmp?.delete()
        }
    }

    private fun InputStream.readFully(dst: ByteArray, length: Int) {
        var off = 0
        // read may return fewer bytes than asked, so loop. Hitting end of stream before length
        // throws.
        while (off < length) {
            val read = read(dst, off, length - off)
            if (read < 0) throw EOFException("segment ended at $off of $length bytes")
            off += read
        }
    }

    private interface SegmentWriter {
        fun writeVideo(buffer: ByteBuffer, info: MediaCodec.BufferInfo)
        fun writeAudio(buffer: ByteBuffer, info: MediaCodec.BufferInfo)
        @Throws(MuxerException::class, IOException::class)
        fun close()
    }

    /**
     * Fragmented MP4 writer: [FRAGMENT_DURATION_MS]-sized fragments, the
     * orientation hint as metadata, a video track and, when audio is active
     * and its format is known, an audio track.
     */
    private inner class FragmentedWriter(file: File) : SegmentWriter {
        private val stream = FileOutputStream(file)
        private val muxer: FragmentedMp4Muxer
        private val videoTrack: Int
        private val audioTrack: Int?

        init {
            try {
                muxer = FragmentedMp4Muxer.Builder(stream)
                    .setFragmentDurationMs(FRAGMENT_DURATION_MS)
                    .build()
                muxer.addMetadataEntry(Mp4OrientationData(orientationHintDegrees))
                videoTrack = muxer.addTrack(
                    MediaFormatUtil.createFormatFromMediaFormat(videoFormat!!),
                )
                // The audio track is fixed at open time; later format changes only affect the next
                // segment.
                audioTrack = if (audioActive) {
                    audioFormat?.let {
                        muxer.addTrack(MediaFormatUtil.createFormatFromMediaFormat(it))
                    }
                } else null
            } catch (e: Exception) {
                // A segment that cannot open leaves no open stream and no empty file behind.
                stream.close()
                file.delete()
                throw e
            }
        }

        override fun writeVideo(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
            muxer.writeSampleData(videoTrack, buffer.sliced(info), info.rebased())
        }

        override fun writeAudio(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
            // No audio track in this segment: the sample is dropped.
            val track = audioTrack ?: return
            muxer.writeSampleData(track, buffer.sliced(info), info.rebased())
        }

        @Throws(MuxerException::class, IOException::class)
        override fun close() {
            // The stream is closed even if finishing the muxer throws.
            try {
                muxer.close()
            } finally {
                stream.close()
            }
        }

        /** The codec sample sits at an offset in a larger buffer; hand the
         *  muxer exactly the bytes being written. */
        private fun ByteBuffer.sliced(info: MediaCodec.BufferInfo): ByteBuffer {
            // duplicate leaves the codec buffer's own position and limit untouched. For offset 16
            // and size 100, the slice covers bytes 16..115, indexed from 0.
            val view = duplicate()
            view.position(info.offset)
            view.limit(info.offset + info.size)
            return view.slice()
        }

        /** Copies the sample's metadata for the muxer; the sliced buffer starts
         *  at offset 0. */
        private fun MediaCodec.BufferInfo.rebased(): BufferInfo =
            BufferInfo(presentationTimeUs, size, flags)
    }

    private companion object {
        /** Suffix of the temporary file a split is written to. */
        const val TMP_SUFFIX = ".cmaf"

        /** Largest segment the splitter will load into memory. */
        const val MAX_SPLIT_BYTES = 64 * 1024 * 1024

        /** How long to wait for the audio format before going video-only. */
        const val AUDIO_GRACE_MS = 2000L

        /** Fragment duration handed to the fMP4 muxer. */
        const val FRAGMENT_DURATION_MS = 500L

        const val TAG = "SegmentMuxer"
    }
}
