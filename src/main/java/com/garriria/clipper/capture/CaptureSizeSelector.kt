package com.garriria.clipper.capture

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import android.util.Size
import kotlin.math.abs

import com.garriria.clipper.livestream.BroadcastEncoderFormat

/**
 * Picks ONE capture size that the back camera can supply AND that an AVC encoder (hardware
 * preferred) can actually encode, returning both as a [Selection]. The camera's sizes are walked
 * in preference order and the first one the encoder demonstrably encodes is returned.
 */
class CaptureSizeSelector(
    private val context: Context,
) {

    private val mime = "video/avc"

    /**
     * The device's choice: encoder + exact capture size, plus the [BroadcastEncoderFormat] tier
     * for broadcast selections.
     */
    data class Selection(
        val encoderName: String,
        val width: Int,
        val height: Int,
        val broadcastTier: Int = 0,
    ) {
        /**
         * A new Size is built on every access.
         */
        val size: Size get() = Size(width, height)
    }

    /**
     * The size + encoder to run, or null if there is nothing usable (no back-camera 4:3 YUV size,
     * or no AVC encoder can feed any of them).
     *
     * [preferred] is tried first when the camera offers it.
     *
     * [maxLongEdge] soft-caps the fallback walk.
     */
    @SuppressLint("MissingPermission")
    fun select(
        preferred: Size? = null,
        maxLongEdge: Int = DEFAULT_MAX_LONG_EDGE,
    ): Selection? {
        val encoder = hardwareAvcEncoder() ?: return null.also {
            Log.e(TAG, "no AVC encoder available")
        }
        val camSizes = cameraYuv43Sizes()
        if (camSizes.isEmpty()) {
            Log.e(TAG, "no back-camera 4:3 YUV sizes")
            return null
        }

        // A preferred size is tried first, whatever its long edge.
        if (preferred != null && preferred in camSizes && encodesOneFrame(encoder, preferred)) {
            Log.i(TAG, "selected preferred ${preferred.width}x${preferred.height} on $encoder")
            return Selection(encoder, preferred.width, preferred.height)
        }

        // Soft cap: walk only sizes at or under the cap, or every size when none qualify.
        val candidates = byPreference(camSizes.filter { it.maxEdge() <= maxLongEdge }
            .ifEmpty { camSizes })
        for (size in candidates) {
            if (encodesOneFrame(encoder, size)) {
                Log.i(TAG, "selected ${size.width}x${size.height} on $encoder " +
                    "(target $TARGET_LONG_EDGE long edge)")
                return Selection(encoder, size.width, size.height)
            }
            Log.d(TAG, "size ${size.width}x${size.height} rejected by $encoder")
        }
        Log.e(TAG, "no camera 4:3 size the encoder can run")
        return null
    }

    /**
     * A back-camera 16:9 size at or under [maxLongEdge] together with the first [BROADCAST_TIERS]
     * format the AVC encoder runs at it, or null. [preferred] replaces the default 1920x1080
     * target.
     */
    @SuppressLint("MissingPermission")
    fun selectBroadcast(preferred: Size? = null, maxLongEdge: Int = BROADCAST_MAX_LONG_EDGE): Selection? {
        val encoder = hardwareAvcEncoder() ?: return null.also {
            Log.e(TAG, "no AVC encoder available")
        }
        // A hard cap here, unlike select(): a preferred size above maxLongEdge is never tried.
        val camSizes = cameraYuv169Sizes().filter { it.maxEdge() <= maxLongEdge }
        if (camSizes.isEmpty()) {
            Log.e(TAG, "no back-camera 16:9 YUV sizes at or under $maxLongEdge")
            return null
        }
        // Try the exact target, then the 720p fallback, then the rest by long-edge distance
        // from the target.
        val target = preferred ?: Size(BROADCAST_WIDTH, BROADCAST_HEIGHT)
        val fallback = Size(BROADCAST_FALLBACK_WIDTH, BROADCAST_FALLBACK_HEIGHT)
        val candidates = linkedSetOf<Size>()
        camSizes.firstOrNull { it.width == target.width && it.height == target.height }?.let(candidates::add)
        camSizes.firstOrNull { it.width == fallback.width && it.height == fallback.height }?.let(candidates::add)
        // The linked set keeps the target and 720p entries first and drops their repeats from this
        // sort; the sort is stable, so equal distances keep the largest-first order.
        candidates += camSizes.sortedBy { abs(it.maxEdge() - target.maxEdge()) }

        for (size in candidates) {
            // Full broadcast format first, then the fallback tiers, so an encoder that refuses
            // the full format still yields a working stream.
            for (tier in BROADCAST_TIERS) {
                // Each size runs up to three probes, one per tier, before moving on.
                if (encodesOneFrame(encoder, size, BroadcastEncoderFormat.tuner(tier))) {
                    val format = BroadcastEncoderFormat.describe(tier)
                    if (tier != BROADCAST_TIERS.first()) {
                        Log.w(TAG, "$encoder refused the full broadcast format at " +
                            "${size.width}x${size.height}; using $format")
                    }
                    Log.i(TAG, "broadcast selected ${size.width}x${size.height} on $encoder ($format)")
                    // broadcastTier records which tier passed; select() always leaves it at 0.
                    return Selection(encoder, size.width, size.height, broadcastTier = tier)
                }
            }
            Log.d(TAG, "broadcast size ${size.width}x${size.height} rejected by $encoder")
        }
        Log.e(TAG, "no camera 16:9 size the encoder can run")
        return null
    }

    /**
     * Every back-camera 4:3 size at or under [maxLongEdge] that the encoder will really encode,
     * largest first.
     */
    @SuppressLint("MissingPermission")
    fun usableSizes(maxLongEdge: Int = DEFAULT_MAX_LONG_EDGE): List<Size> {
        val encoder = hardwareAvcEncoder() ?: return emptyList()
        // Sizes keep the largest-first camera order, and each one costs a full encoder probe.
        return cameraYuv43Sizes()
            .filter { it.maxEdge() <= maxLongEdge }
            .filter { encodesOneFrame(encoder, it) }
    }

    // --- hardware encoder ---

    /**
     * The first AVC encoder in MediaCodecList order that is not one of the AOSP software
     * encoders, else the first AVC encoder of any kind, else null.
     */
    private fun hardwareAvcEncoder(): String? {
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        val avcEncoders = list.filter { info ->
            info.isEncoder &&
                info.supportedTypes.any { it.equals(mime, ignoreCase = true) }
        }
        // Hardware only: real vendor/core codecs, not the software AOSP reference encoders.
        val hardware = avcEncoders.firstOrNull { info ->
            !info.name.startsWith("c2.android.") && !info.name.startsWith("OMX.google.")
        }
        // A software encoder is returned when no other AVC encoder is listed.
        return (hardware ?: avcEncoders.firstOrNull())?.name
    }

    // --- camera sizes ---

    /** Back-camera 4:3 YUV sizes, largest first. */
    @SuppressLint("MissingPermission")
    private fun cameraYuv43Sizes(): List<Size> {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        for (id in manager.cameraIdList) {
            val chars = manager.getCameraCharacteristics(id)
            if (chars.get(CameraCharacteristics.LENS_FACING)
                != CameraCharacteristics.LENS_FACING_BACK
            ) continue
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?: continue
            // Only the first back camera that has a stream map is used; null output sizes end the
            // search without checking other cameras.
            val sizes = map.getOutputSizes(ImageFormat.YUV_420_888) ?: return emptyList()
            // 4:3 only: 3*w == 4*h within a tolerance of 2.
            val fourThree = sizes.filter { abs(it.width * 3 - it.height * 4) <= 2 }
            // Area is computed as a Long so the product cannot overflow Int.
            return fourThree.sortedByDescending { it.width.toLong() * it.height }
        }
        return emptyList()
    }

    /** Back-camera 16:9 YUV sizes, largest first. */
    @SuppressLint("MissingPermission")
    private fun cameraYuv169Sizes(): List<Size> {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        for (id in manager.cameraIdList) {
            val chars = manager.getCameraCharacteristics(id)
            if (chars.get(CameraCharacteristics.LENS_FACING)
                != CameraCharacteristics.LENS_FACING_BACK
            ) continue
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?: continue
            val sizes = map.getOutputSizes(ImageFormat.YUV_420_888) ?: return emptyList()
            // 1920x1080 gives 17280 - 17280 = 0; 1280x960 gives 11520 - 15360, an absolute gap of
            // 3840, and is rejected.
            val sixteenNine = sizes.filter { abs(it.width * 9 - it.height * 16) <= 2 }
            return sixteenNine.sortedByDescending { it.width.toLong() * it.height }
        }
        return emptyList()
    }

    // --- encoder probe ---

    /**
     * True when [codecName] configures + starts + takes one frame of [size] and then reports its
     * output format or emits an output buffer. [formatTuner] tunes the probe format before
     * configure. An exception counts as failure; the codec is always stopped and released.
     */
    private fun encodesOneFrame(
        codecName: String,
        size: Size,
        formatTuner: (MediaFormat) -> Unit = {},
    ): Boolean {
        var codec: MediaCodec? = null
        return try {
            val mediaFormat = MediaFormat.createVideoFormat(mime, size.width, size.height).apply {
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                )
                setInteger(MediaFormat.KEY_BIT_RATE, 8_000_000)
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                // Applied last, so a broadcast tier can override the probe defaults above.
                formatTuner(this)
            }
            codec = MediaCodec.createByCodecName(codecName)
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()

            val inputIndex = codec.dequeueInputBuffer(500_000L)
            // A missing input buffer or image fails the probe, and the finally block still stops
            // and releases the codec.
            if (inputIndex < 0) return false
            val image = codec.getInputImage(inputIndex) ?: return false
            // The frame's pixel content does not matter here; the probe only checks that the
            // encoder accepts one frame of this size and produces output.
            codec.queueInputBuffer(
                inputIndex, 0, Yuv420VideoEncoder.queueSize(image), 0L, 0)

            // EOS so the codec flushes the frame.
            val eosIndex = codec.dequeueInputBuffer(500_000L)
            // If no slot frees up for end-of-stream, output is still polled, since many encoders
            // emit the frame without it.
            if (eosIndex >= 0) {
                codec.queueInputBuffer(eosIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            }

            val info = MediaCodec.BufferInfo()
            var emitted = false
            // Up to 60 polls of 20 ms, about 1.2 s, after two input waits of up to 0.5 s each, so
            // one failing probe can take roughly 2.2 s.
            repeat(60) {
                // repeat cannot break, so this skips the remaining iterations once output is seen.
                if (emitted) return@repeat
                when (val out = codec.dequeueOutputBuffer(info, 20_000L)) {
                    // A reported output format counts as success even before any encoded buffer
                    // arrives.
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> emitted = true
                    MediaCodec.INFO_TRY_AGAIN_LATER -> {} // keep polling
                    else -> if (out >= 0) {
                        codec.releaseOutputBuffer(out, false)
                        emitted = true
                    }
                }
            }
            emitted
        } catch (e: Exception) {
            false
        } finally {
            // codec is still null when createByCodecName threw; stop() throws when the codec never
            // started, which is ignored so release() still runs.
            codec?.let {
                try { it.stop() } catch (_: Exception) {}
                try { it.release() } catch (_: Exception) {}
            }
        }
    }

    companion object {
        private const val TAG = "CaptureSizeSelector"

        /** The long edge the automatic 4:3 choice aims for. */
        const val TARGET_LONG_EDGE = 1280

        /** Default broadcast target size and its fallback. */
        const val BROADCAST_WIDTH = 1920
        const val BROADCAST_HEIGHT = 1080
        const val BROADCAST_FALLBACK_WIDTH = 1280
        const val BROADCAST_FALLBACK_HEIGHT = 720

        /** [BroadcastEncoderFormat] tiers, tried in this order; the first is the full format. */
        val BROADCAST_TIERS = intArrayOf(
            BroadcastEncoderFormat.TIER_FULL,
            BroadcastEncoderFormat.TIER_NO_PROFILE,
            BroadcastEncoderFormat.TIER_BASE,
        )

        /** The first size in [byPreference] order, or null for an empty list. */
        fun preferredDefault(sizes: List<Size>): Size? =
            byPreference(sizes).firstOrNull()

        /** Closest long edge to [TARGET_LONG_EDGE] first; larger area breaks ties. */
        fun <T> byPreference(
            sizes: List<T>,
            width: (T) -> Int,
            height: (T) -> Int,
        ): List<T> =
            sizes.sortedWith(
                compareBy<T> { abs(maxOf(width(it), height(it)) - TARGET_LONG_EDGE) }
                    .thenByDescending { width(it).toLong() * height(it) },
            )

        /**
         * With a target of 1280, the order is 1280x960 (distance 0), 1440x1080 (distance 160),
         * 1024x768 (distance 256).
         */
        fun byPreference(sizes: List<Size>): List<Size> = byPreference(sizes, Size::getWidth, Size::getHeight)

        /** Default soft cap on the long edge for automatic 4:3 selection and [usableSizes]. */
        const val DEFAULT_MAX_LONG_EDGE = 1920

        /** Default long-edge cap for [selectBroadcast]. */
        const val BROADCAST_MAX_LONG_EDGE = 1920
    }

    private fun Size.maxEdge(): Int = maxOf(width, height)
}
