package com.garriria.clipper.ml

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import androidx.camera.core.ImageProxy
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Taps frames during qualified burst windows and stores them as JPEGs.
 *
 * [beginBurst] registers a window anchored at a qualify time and [onFrame] copies ~12 frames at
 * +0,+150,…,+1350 ms. JPEGs land in `directory/tap_<epochMs>_r<deg>.jpg` and are looked up via
 * [framesIn]. Best-effort: a tap is dropped when too many encodes are still pending.
 */
class BurstFrameTap(val directory: File) {

    private val schedule = BurstTapSchedule()
    /**
     * One thread runs every encode and prune in order, so two prunes never overlap.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "BurstFrameTap").apply { priority = Thread.MIN_PRIORITY + 1 }
    }
    private val pool = ConcurrentLinkedQueue<ByteArray>()
    private val pending = AtomicInteger(0)
    @Volatile private var droppedTaps = 0

    init {
        // This wipes all earlier taps, so frames from a previous run are never returned.
        directory.mkdirs()
        // Clean break on a (re)start.
        directory.listFiles()?.forEach { it.delete() }
    }

    /** Start a tap burst anchored at the candidate's qualify time (wall epoch ms). */
    fun beginBurst(anchorEpochMs: Long) = schedule.onQualified(anchorEpochMs)

    /**
     * Copy this frame for JPEG when a tap is due. Cheap when not due (no buffer copy).
     * The caller MUST NOT close [proxy] during this call. When a tap is taken, a plane copy is made
     * synchronously (planes are unsafe to read after `image.close()`) and JPEG encode happens on a worker.
     */
    fun onFrame(proxy: ImageProxy, frameEpochMs: Long) {
        // A due slot is consumed here even if the tap is then dropped for backpressure.
        if (!schedule.shouldTap(frameEpochMs)) return
        if (pending.get() >= MAX_PENDING) {
            droppedTaps++
            return
        }
        val tap = try {
            copyPlanes(proxy, frameEpochMs)
        } catch (t: Throwable) {
            Log.w(TAG, "tap copy failed", t)
            null
        } ?: return

        // Counted only after a successful copy, and released in finally, so a failed encode never
        // holds a slot.
        pending.incrementAndGet()
        worker.execute {
            try {
                writeJpeg(tap)
            } catch (t: Throwable) {
                Log.w(TAG, "tap encode failed", t)
            } finally {
                pending.decrementAndGet()
                // The array goes back to the pool only after the worker has read it; at most four
                // are kept.
                if (pool.size < 4) pool.offer(tap.bytes)
            }
        }
    }

    /** Tapped frames whose timestamp lies within [[startMs], [endMs]], oldest first. */
    fun framesFor(startMs: Long, endMs: Long): List<TappedFrame> = framesIn(directory, startMs, endMs)

    fun diagSummary(): String = "taps on disk ${directory.listFiles()?.size ?: 0}, dropped $droppedTaps"

    fun shutdown() {
        // Queued encodes still run; this call does not wait for them.
        worker.shutdown()
    }

    // --- NV21 copy (synchronous, before ImageProxy close) -----------------------------------

    private class PendingTap(
        val bytes: ByteArray,
        val epochMs: Long,
        val rotationDegrees: Int,
        val width: Int,
        val height: Int,
        val yRowStride: Int,
        val uvOffsetU: Int,
        val uvOffsetV: Int,
        val uvRowStride: Int,
        val uvPixelStride: Int,
    )

    private fun copyPlanes(proxy: ImageProxy, frameEpochMs: Long): PendingTap {
        val planes = proxy.planes
        val width = proxy.width
        val height = proxy.height

        val yPlane = planes[0]
        val uPlane = planes[1]
        val vPlane = planes[2]

        /**
         * The last row is counted only to width because its stride padding may be absent. Example:
         * width 640, rowStride 704, height 480 gives 704*479+640 = 337,856 bytes.
         */
        val yLen = yPlane.rowStride * (height - 1) + width
        // The V plane is sized with the U plane's strides.
        val uvRowLen = (width / 2 - 1) * uPlane.pixelStride + 1
        /**
         * As with Y, the last chroma row is counted without padding. Example: rowStride 704,
         * height 480 gives 704*239+639 = 168,895.
         */
        val uvLen = uPlane.rowStride * (height / 2 - 1) + uvRowLen
        val totalBytes = uvLen * 2 + yLen

        /**
         * A pooled array is reused only on an exact size match; one of another size is polled and
         * discarded.
         */
        val arr = pool.poll()?.takeIf { it.size == totalBytes } ?: ByteArray(totalBytes)
        copyPlane(yPlane.buffer, arr, 0, yLen)
        copyPlane(uPlane.buffer, arr, yLen, uvLen)
        copyPlane(vPlane.buffer, arr, yLen + uvLen, uvLen)

        return PendingTap(
            bytes = arr,
            epochMs = frameEpochMs,
            rotationDegrees = proxy.imageInfo.rotationDegrees,
            width = width,
            height = height,
            yRowStride = yPlane.rowStride,
            uvOffsetU = yLen,
            uvOffsetV = yLen + uvLen,
            uvRowStride = uPlane.rowStride,
            uvPixelStride = uPlane.pixelStride,
        )
    }

    private fun copyPlane(src: ByteBuffer, dst: ByteArray, dstOffset: Int, length: Int) {
        // Work on a duplicate so the proxy's own position and limit stay untouched.
        val buf = src.duplicate()
        // clear() restarts from index 0 even if the buffer was already read.
        buf.clear()
        // A buffer shorter than length copies only its capacity; the rest of dst keeps its old
        // contents.
        val take = length.coerceAtMost(buf.capacity())
        buf.limit(take)
        buf.get(dst, dstOffset, buf.remaining())
    }

    // --- JPEG ---------------------------------------------------------

    private fun writeJpeg(pending: PendingTap) {
        val nv21 = toNv21(pending)
        // The name must match TAP_NAME, or prune deletes the file and framesIn skips it.
        val file = File(directory, "tap_${pending.epochMs}_r${pending.rotationDegrees}.jpg")
        file.outputStream().use { out ->
            val yuv = YuvImage(nv21, ImageFormat.NV21, pending.width, pending.height, null)
            yuv.compressToJpeg(Rect(0, 0, pending.width, pending.height), JPEG_QUALITY, out)
        }
        // Retention is measured from this frame's time, not the wall clock.
        prune(pending.epochMs)
    }

    /** Pack the separate Y/U/V planes of [pending] into a contiguous NV21 buffer. */
    private fun toNv21(pending: PendingTap): ByteArray {
        val w = pending.width
        val h = pending.height
        // Example: 640x480 gives 307,200 Y + 153,600 VU = 460,800 bytes.
        val out = ByteArray(w * h * 3 / 2)
        var outIdx = 0
        for (y in 0 until h) {
            // Only width bytes per row are taken, dropping stride padding.
            System.arraycopy(pending.bytes, pending.yRowStride * y, out, outIdx, w)
            outIdx += w
        }
        for (row in 0 until h / 2) {
            val vRow = pending.uvOffsetV + pending.uvRowStride * row
            val uRow = pending.uvOffsetU + pending.uvRowStride * row
            for (col in 0 until w / 2) {
                // NV21 interleaves V before U.
                out[outIdx++] = pending.bytes[vRow + col * pending.uvPixelStride]
                out[outIdx++] = pending.bytes[uRow + col * pending.uvPixelStride]
            }
        }
        return out
    }

    /**
     * Delete unrecognised files and frames older than the retention window, then cap the
     * directory to [MAX_FILES] by deleting the oldest.
     */
    private fun prune(nowMs: Long) {
        val files = directory.listFiles() ?: return
        val remaining = ArrayList<TappedFrame>()
        for (file in files) {
            val tap = parseTapFile(file)
            // Unparseable names and taps older than three minutes are deleted.
            if (tap != null && nowMs - tap.epochMs <= RETENTION_MS) {
                remaining.add(tap)
            } else {
                file.delete()
            }
        }
        if (remaining.size > MAX_FILES) {
            // dropLast keeps the newest MAX_FILES and deletes the older surplus.
            remaining.sortedBy { it.epochMs }.dropLast(MAX_FILES).forEach { it.file.delete() }
        }
    }

    /** A tapped frame on disk. [decodeBitmap] applies [rotationDegrees] to the stored JPEG. */
    class TappedFrame(
        val epochMs: Long,
        val rotationDegrees: Int,
        val file: File,
    ) {
        fun decodeBitmap(): Bitmap? = try {
            val decoded = BitmapFactory.decodeFile(file.absolutePath)
            if (decoded == null) {
                null
            } else if (rotationDegrees == 0) {
                decoded
            } else {
                val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
                val rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
                // createBitmap may return the source itself, so recycle only a distinct result.
                if (rotated !== decoded) decoded.recycle()
                rotated
            }
        } catch (t: Throwable) {
            Log.w(TAG, "tap decode failed for ${file.name}", t)
            null
        }
    }

    companion object {
        private const val TAG = "BurstFrameTap"
        private const val JPEG_QUALITY = 85
        /** Cap on taps still encoding; beyond this we drop the tap before copying planes. */
        private const val MAX_PENDING = 4

        private const val RETENTION_MS = 3 * 60_000L
        private const val MAX_FILES = 120

        /**
         * Rotation accepts digits only, so a negative value never matches.
         */
        private val TAP_NAME = Regex("""tap_(\d+)_r(\d+)\.jpg""")

        internal fun parseTapFile(file: File): TappedFrame? {
            val match = TAP_NAME.matchEntire(file.name) ?: return null
            val epochMs = match.groupValues[1].toLongOrNull() ?: return null
            val rotation = match.groupValues[2].toIntOrNull() ?: return null
            return TappedFrame(epochMs, rotation, file)
        }

        /** Tapped frames whose timestamp lies within [[startMs], [endMs]], oldest first. */
        fun framesIn(dir: File, startMs: Long, endMs: Long): List<TappedFrame> =
            (dir.listFiles() ?: emptyArray())
                .mapNotNull(::parseTapFile)
                .filter { it.epochMs in startMs..endMs }
                .sortedBy { it.epochMs }
    }
}
