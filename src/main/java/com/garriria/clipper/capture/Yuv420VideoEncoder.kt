package com.garriria.clipper.capture

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.util.Log
import androidx.camera.core.ImageProxy
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

/**
 * Feeds CameraX [ImageProxy] frames to a [MediaCodec] H.264 encoder using COLOR_FormatYUV420Flexible.
 * Frames are dropped when the encoder input is momentarily full.
 */
class Yuv420VideoEncoder(
    private val encoderName: String,
    private val width: Int,
    private val height: Int,
    bitRate: Int = DEFAULT_BIT_RATE,
    private val frameRate: Int = DEFAULT_FRAME_RATE,
    private val keyFrameIntervalSeconds: Int = DEFAULT_KEYFRAME_INTERVAL_SECONDS,
    private val formatTuner: (MediaFormat) -> Unit = {},
) {
    companion object {
        private const val TAG = "Yuv420VideoEncoder"
        private const val MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
        const val DEFAULT_BIT_RATE = 6_000_000
        const val DEFAULT_FRAME_RATE = 30
        const val DEFAULT_KEYFRAME_INTERVAL_SECONDS = 1
        private const val DEQUEUE_TIMEOUT_US = 10_000L

        /** Bytes [copyYuv] will write for this frame — the queueInputBuffer size. */
        fun queueSize(img: Image): Int {
            val y = img.planes[0]
            val c = img.planes[1]
            val chromaH = img.height / 2
            // The chroma planes start after every luma row, padding included. For example, width
            // 640, height 480 and rowStride 704 give 704 * 480 = 337920 bytes.
            val yBytes = y.rowStride * img.height
            // Only the last plane's last row carries no stride padding, so only its visible width
            // counts. With pixelStride 2 the two chroma planes interleave, so one extent that is a
            // full width long at the last row covers both. Otherwise the first chroma plane is
            // counted whole and the second up to its last row's visible width.
            val cBytes = if (c.pixelStride == 2) {
                c.rowStride * (chromaH - 1) + img.width
            } else {
                c.rowStride * chromaH + c.rowStride * (chromaH - 1) + img.width / 2
            }
            return yBytes + cBytes
        }
    }

    private val initialBitRate = bitRate

    private var codec: MediaCodec? = null
    private var drainThread: Thread? = null
    private var frameCount = 0L
    @Volatile private var running = false
    /** Submit 1 of every N frames to the encoder (1 = all). PTS origin and PTS clamp are updated only for submitted
     *  frames. */
    @Volatile var frameDivisor: Int = 1

    /** Wall-clock ms of the first fed frame (PTS 0); -1 until the first frame is fed. */
    val ptsOriginMs: Long get() = synchronized(inputLock) { ptsBaseEpochMs }

    /** Clock origin for PTS; set on first frame. */
    private var ptsBaseEpochMs = -1L

    /** Strictly-increasing floor on output PTS so multiple frames landing in the same
     *  millisecond don't collide. */
    private var lastVideoPtsUs = -1L

    /** Guards the codec pointer, the running flag and the input dequeue/queue work in [feed]. */
    private val inputLock = Any()

    private val offered = AtomicLong(0)
    private val dropped = AtomicLong(0)
    val offeredFrames: Long get() = offered.get()
    val droppedFrames: Long get() = dropped.get()

    /**
     * Starts the encoder and begins the drain loop. Output goes to [sink].
     */
    @Throws(IOException::class)
    fun start(sink: EncodedVideoSink) {
        if (running) return
        val format =
            MediaFormat.createVideoFormat(MIME_TYPE, width, height).apply {
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                )
                setInteger(MediaFormat.KEY_BIT_RATE, initialBitRate)
                setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameIntervalSeconds)
            }
        // The tuner runs after the defaults are set, so it can override any of them.
        formatTuner(format)

        val mediaCodec = MediaCodec.createByCodecName(encoderName)
        try {
            mediaCodec.configure(
                format,
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE,
            )
            mediaCodec.start()
        } catch (e: Exception) {
            // A codec that cannot take this format is released before the error goes on.
            mediaCodec.release()
            throw e
        }
        codec = mediaCodec
        running = true

        // The drain thread holds the local codec rather than the field, so clearing codec in stop
        // does not affect it.
        val t = Thread({ drainLoop(mediaCodec, sink) }, "Yuv420VideoEncoder")
        t.start()
        drainThread = t
        Log.d(TAG, "Encoder started ${width}x${height} @${frameRate}fps ${initialBitRate / 1000}kbps (${encoderName})")
    }

    /**
     * Dequeues an input buffer, copies [proxy] planes, queues with PTS derived from [frameEpochMs].
     * Drops the frame if no input buffer is available. Safe to call from the camera analyzer thread.
     */
    fun feed(proxy: ImageProxy, frameEpochMs: Long) {
        synchronized(inputLock) {
            val mediaCodec = codec ?: return
            if (!running) return
            // frameCount only advances when frameDivisor > 1, because && short-circuits. With a
            // divisor of 3, counts 0, 3, 6… are submitted. Skipped frames are not counted as
            // offered.
            if (frameDivisor > 1 && frameCount++ % frameDivisor != 0L) return
            offered.incrementAndGet()
            val index =
                try {
                    mediaCodec.dequeueInputBuffer(0L)
                } catch (_: IllegalStateException) {
                    dropped.incrementAndGet()
                    return
                }
            if (index < 0) {
                dropped.incrementAndGet()
                return
            }
            try {
                val image = mediaCodec.getInputImage(index)
                if (image == null) {
                    // An empty queue hands the dequeued index back to the codec, so the input slot
                    // is not held forever.
                    mediaCodec.queueInputBuffer(index, 0, 0, 0L, 0)
                    dropped.incrementAndGet()
                    return
                }
                copyYuv(proxy, image)
                // The origin is taken from the first frame that is actually copied, not from
                // skipped or dropped ones.
                if (ptsBaseEpochMs < 0L) ptsBaseEpochMs = frameEpochMs
                val rawPtsUs = (frameEpochMs - ptsBaseEpochMs) * 1_000L
                // Two frames in the same millisecond both map to, say, 33000 us. The second
                // becomes 33001, so output PTS never repeats or goes backwards.
                val presentationTimeUs = if (rawPtsUs <= lastVideoPtsUs) lastVideoPtsUs + 1L else rawPtsUs
                lastVideoPtsUs = presentationTimeUs
                // Queue only the bytes copyYuv wrote, not the whole input buffer.
                val size = queueSize(image)
                mediaCodec.queueInputBuffer(index, 0, size, presentationTimeUs, 0)
            } catch (e: Exception) {
                dropped.incrementAndGet()
                Log.e(TAG, "feed failed", e)
                // The dequeued index goes back to the codec empty, so the input slot is not lost.
                try {
                    mediaCodec.queueInputBuffer(index, 0, 0, 0L, 0)
                } catch (_: Exception) {
                }
            }
        }
    }

    /** Live video-bitrate change during a recording (no IDR; use [requestKeyFrame] for I-frames). */
    fun setBitRate(bitsPerSecond: Int) {
        try {
            val c = codec ?: return
            c.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitsPerSecond) })
        } catch (e: Exception) {
            Log.w(TAG, "setBitRate failed", e)
        }
    }

    /** Ask the encoder for a sync frame ASAP. */
    fun requestKeyFrame() {
        try {
            val c = codec ?: return
            c.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
        } catch (e: Exception) {
            Log.w(TAG, "requestKeyFrame failed", e)
        }
    }

    @Throws(InterruptedException::class)
    fun stop() {
        val mediaCodec: MediaCodec
        synchronized(inputLock) {
            // running is cleared under inputLock, so no feed call can dequeue input after this
            // block. The end-of-stream buffer is queued outside the lock.
            if (!running) return
            running = false
            mediaCodec = codec ?: return
        }
        try {
            // Short timeout so teardown is not stuck behind a full encoder input queue.
            val eosIndex = mediaCodec.dequeueInputBuffer(100_000L)
            if (eosIndex >= 0) {
                mediaCodec.queueInputBuffer(eosIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            }
        } catch (e: Exception) {
            Log.w(TAG, "EOS signal failed", e)
        }
        // The join is bounded, so stop returns even if end-of-stream never drains out.
        drainThread?.join(2_000L)
        drainThread = null
        try {
            mediaCodec.stop()
        } catch (e: Exception) {
            Log.w(TAG, "codec stop failed", e)
        }
        mediaCodec.release()
        codec = null
        Log.d(TAG, "Encoder stopped")
    }

    private fun drainLoop(encoder: MediaCodec, sink: EncodedVideoSink) {
        val info = MediaCodec.BufferInfo()
        var sawEos = false
        while (!sawEos) {
            val outIndex =
                try {
                    encoder.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US)
                } catch (e: IllegalStateException) {
                    Log.w(TAG, "dequeueOutputBuffer after stop", e)
                    // The loop ends either on an end-of-stream flag or on this exception. In both
                    // cases onEnd is still called.
                    break
                }
            when {
                outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> continue
                outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    sink.onFormat(encoder.outputFormat)
                }

                outIndex >= 0 -> {
                    // Codec-config buffers are not passed to onSample. The sink receives the
                    // stream format through onFormat.
                    val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                    if (!isConfig && info.size > 0) {
                        encoder.getOutputBuffer(outIndex)?.let { buf ->
                            buf.position(info.offset)
                            buf.limit(info.offset + info.size)
                            sink.onSample(buf, info)
                        }
                    }
                    // Every output index is released, including skipped config and empty buffers,
                    // or the codec runs out of output slots.
                    encoder.releaseOutputBuffer(outIndex, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        sawEos = true
                    }
                }
            }
        }
        sink.onEnd()
    }

    // scratch row buffer — reused across copyPerPixel calls, avoids per-row allocation
    private var rowScratch = ByteArray(0)

    private fun copyYuv(src: ImageProxy, dst: Image) {
        val srcPlanes = src.planes
        val dstPlanes = dst.planes
        for (p in 0 until 3) {
            val sp = srcPlanes[p]
            val dp = dstPlanes[p]
            val sPix = sp.pixelStride
            val dPix = dp.pixelStride
            // Chroma planes are half size in each direction (4:2:0). Every size is clamped to the
            // smaller of source and destination so neither buffer overruns.
            val planeW = (if (p == 0) src.width else src.width / 2).coerceAtMost(if (p == 0) dst.width else dst.width / 2)
            val planeH = (if (p == 0) src.height else src.height / 2).coerceAtMost(if (p == 0) dst.height else dst.height / 2)

            if (sPix == dPix) {
                // Same stride: row-wise byte copy — fast path.
                // srcReadLen excludes stride padding at the row end.
                val srcReadLen = (planeW - 1) * sPix + 1
                copyRows(sp.buffer, dp.buffer, sp.rowStride, dp.rowStride, srcReadLen, planeH)
            } else {
                // Pixel stride mismatch (e.g. NV12 semi-planar chroma): per-pixel copy
                copyPerPixel(sp.buffer, dp.buffer, sp.rowStride, dp.rowStride, sPix, dPix, planeW, planeH)
            }
        }
    }

    /** Copy [rows] rows of [rowLen] bytes with bulk buffer ops (no per-byte loop). */
    private fun copyRows(srcBuf: ByteBuffer, dstBuf: ByteBuffer, sRow: Int, dRow: Int, rowLen: Int, rows: Int) {
        val s = srcBuf.duplicate()
        val d = dstBuf.duplicate()
        // With equal row strides, the whole plane, including the padding between rows, is copied
        // in one put.
        if (sRow == dRow) {
            // read from position 0 up to the start of the last row + content length
            s.clear()
            s.limit((rows - 1) * sRow + rowLen)
            d.clear()
            d.put(s) // bulk put — no per-byte JNI
        } else {
            s.clear()
            d.clear()
            for (row in 0 until rows) {
                // The limit is set before the position because position may not exceed the current
                // limit.
                s.limit(row * sRow + rowLen)
                s.position(row * sRow)
                d.position(row * dRow)
                d.put(s)
            }
        }
    }

    /** Per-pixel copy for stride mismatch — reads entire rows in bulk, then samples pixels. */
    private fun copyPerPixel(
        sBuf: ByteBuffer, dBuf: ByteBuffer,
        sRow: Int, dRow: Int, sPix: Int, dPix: Int,
        planeW: Int, planeH: Int,
    ) {
        val srcRowLen = (planeW - 1) * sPix + 1
        // rowScratch only grows. It is shared safely because copyYuv runs only inside feed under
        // inputLock.
        if (rowScratch.size < srcRowLen) rowScratch = ByteArray(srcRowLen)
        val scratch = rowScratch
        val s = sBuf.duplicate()

        for (row in 0 until planeH) {
            // single bulk get for the entire source row — one JNI call, not planeW calls
            s.limit(row * sRow + srcRowLen)
            s.position(row * sRow)
            s.get(scratch, 0, srcRowLen)
            var sIdx = 0
            var dIdx = row * dRow
            for (col in 0 until planeW) {
                // Absolute put writes without moving dBuf's position.
                dBuf.put(dIdx, scratch[sIdx])
                sIdx += sPix
                dIdx += dPix
            }
        }
    }
}
