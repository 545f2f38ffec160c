package com.garriria.clipper

import BackendStandIn
import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Size
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.garriria.clipper.identity.InstallIdentityStore
import com.garriria.clipper.upload.InstallApi
import java.nio.ByteBuffer
import java.nio.file.Files
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * The host's part of a capture run under Robolectric, which has no camera, microphone or
 * hardware encoder: a back camera with two 4:3 YUV sizes, Robolectric's fake AVC and AAC encoders
 * (given input images, key frames and codec config, as a device encoder has), the permissions,
 * and synthetic YUV frames: a dark field with a bright block.
 */
object CaptureHost {
    const val WIDTH = 320
    const val HEIGHT = 240

    fun install(app: Application, audio: Boolean = true) {
        // The manifest's start-up provider initializes WorkManager; Robolectric creates no providers.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // A device's network is validated once it reaches the internet; WorkManager waits for that.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            },
        )
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        if (audio) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadowChars = Shadow.extract<ShadowCameraCharacteristics>(chars)
        shadowChars.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowChars.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadowChars.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowChars.set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.YUV_420_888, Size(WIDTH, HEIGHT))
                .addOutputSize(ImageFormat.YUV_420_888, Size(WIDTH / 2, HEIGHT / 2)).build(),
        )
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", chars)
        addEncoder("fake.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH * HEIGHT * 3 / 2) { out ->
            out.put(byteArrayOf(0, 0, 0, 1, 0x65, 0x88.toByte(), 0x84.toByte(), 0x21))
        }
        addEncoder("fake.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, 4096) { out ->
            out.put(byteArrayOf(0x21, 0x10, 0x05, 0x00))
        }
    }

    private fun addEncoder(name: String, mime: String, inputSize: Int, write: (ByteBuffer) -> Unit) {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                    .apply { if (mime.startsWith("video/")) setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)) }
                    .build(),
            ).build(),
        )
        val config = ShadowMediaCodec.CodecConfig(inputSize, 1024) { input, out -> if (input.hasRemaining()) write(out) }
        // Robolectric looks a codec up by the name or type it was created with.
        ShadowMediaCodec.addEncoder(name, config)
        ShadowMediaCodec.addEncoder(mime, config)
    }

    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /** Starts the backend stand-in and points the app's server settings at it, with no install linked yet. */
    fun startBackend(app: Application): BackendStandIn {
        val backend = BackendStandIn.start(0, Files.createTempDirectory("stand-in").toFile())
        InstallApi.serverBaseUrl = backend.baseUrl() + "/"
        InstallApi.linkToken = "run-link-token"
        InstallApi.s3EndpointBase = backend.baseUrl()
        // A fresh stand-in knows no install: drop a token an earlier run stored.
        InstallIdentityStore(app).regenerateInstallId()
        install(app)
        return backend
    }

    /** Closes the screens, stops [backend] and gives the server settings back to the build. */
    fun stopBackend(backend: BackendStandIn) {
        finish()
        backend.stop()
        InstallApi.serverBaseUrl = BuildConfig.SERVER_BASE_URL
        InstallApi.linkToken = BuildConfig.LINK_TOKEN
        InstallApi.s3EndpointBase = BuildConfig.S3_ENDPOINT_BASE
    }

    /** Opens the main screen and waits for its capture selection. */
    fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }.get()
        waitFor { activity.also { ShadowLooper.idleMainLooper() }.selection != null }
        return activity
    }

    /** Closes the screens [launch] opened, so their heartbeats stop with the test. */
    fun finish() {
        launched.forEach { it.pause().stop().destroy() }
        launched.clear()
    }

    fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Feeds [frames] frames to the activity's analyzer, the block moving [step] px a frame; a negative step shows no block. */
    fun sweep(activity: MainActivity, frames: Int = 60, step: Int = 4, frameMs: Long = 5) {
        for (i in 0 until frames) {
            activity.frameAnalyzer.analyze(frame(blockX = if (step < 0) -WIDTH else 10 + (i * step) % (WIDTH - 60)))
            ShadowLooper.idleMainLooper()
            Thread.sleep(frameMs)
        }
    }

    /** A frame with a bright square block whose left edge is at [blockX]. */
    fun frame(blockX: Int, blockSize: Int = 48, blockY: Int = HEIGHT / 2 - 24): ImageProxy {
        val y = ByteBuffer.allocateDirect(WIDTH * HEIGHT)
        for (row in 0 until HEIGHT) for (col in 0 until WIDTH) {
            val inBlock = col in blockX until blockX + blockSize && row in blockY until blockY + blockSize
            y.put(if (inBlock) 230.toByte() else 20)
        }
        y.rewind()
        val u = ByteBuffer.allocateDirect(WIDTH * HEIGHT / 4).apply { while (hasRemaining()) put(128.toByte()); rewind() }
        val v = ByteBuffer.allocateDirect(WIDTH * HEIGHT / 4).apply { while (hasRemaining()) put(128.toByte()); rewind() }
        return FrameProxy(arrayOf(PlaneProxy(y, WIDTH), PlaneProxy(u, WIDTH / 2), PlaneProxy(v, WIDTH / 2)))
    }

    private class PlaneProxy(private val buffer: ByteBuffer, private val rowStride: Int) : ImageProxy.PlaneProxy {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = buffer.duplicate()
    }

    private class FrameProxy(private val planes: Array<ImageProxy.PlaneProxy>) : ImageProxy {
        private var crop = Rect(0, 0, WIDTH, HEIGHT)
        override fun close() = Unit
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: crop }
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getHeight() = HEIGHT
        override fun getWidth() = WIDTH
        override fun getPlanes() = planes
        override fun getImage(): Image? = null
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = System.nanoTime()
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
        }
    }
}

/**
 * Robolectric's MediaCodec with what a device encoder adds: input images over the input
 * buffers, every video output a key frame, and the codec config in the output format.
 */
@Implements(MediaCodec::class)
class ShadowEncoderCodec : ShadowMediaCodec() {
    private val isVideo get() = super.getOutputFormat().getString(MediaFormat.KEY_MIME)!!.startsWith("video/")

    @Implementation
    override fun getOutputFormat(): MediaFormat {
        val out = MediaFormat(super.getOutputFormat())
        if (isVideo) {
            out.setByteBuffer("csd-0", ByteBuffer.wrap(SPS))
            out.setByteBuffer("csd-1", ByteBuffer.wrap(PPS))
        } else {
            out.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0x12, 0x08)))
        }
        return out
    }

    @Implementation
    override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        val index = super.native_dequeueOutputBuffer(info, timeoutUs)
        if (index >= 0 && isVideo && info.size > 0) info.flags = info.flags or MediaCodec.BUFFER_FLAG_KEY_FRAME
        return index
    }

    @Implementation
    protected fun getInputImage(index: Int): Image {
        val f = super.getOutputFormat()
        return PlanarImage(getBuffer(true, index), f.getInteger(MediaFormat.KEY_WIDTH), f.getInteger(MediaFormat.KEY_HEIGHT))
    }

    /** An I420 image laid over one codec input buffer, each row [stride] bytes apart. */
    class PlanarImage(private val buffer: ByteBuffer, private val w: Int, private val h: Int, private val stride: Int = w) : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun close() = Unit
        override fun getPlanes(): Array<Plane> = arrayOf(
            plane(0, stride * h, stride), plane(stride * h, stride * h / 4, stride / 2),
            plane(stride * h * 5 / 4, stride * h / 4, stride / 2),
        )

        private fun plane(offset: Int, length: Int, stride: Int): Plane {
            val view = buffer.duplicate().apply { clear(); position(offset); limit(offset + length) }.slice()
            return object : Plane() {
                override fun getRowStride() = stride
                override fun getPixelStride() = 1
                override fun getBuffer(): ByteBuffer = view
            }
        }
    }

    companion object {
        // Baseline-profile SPS/PPS for a 320x240 stream.
        val SPS = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0xC0.toByte(), 0x0D, 0xDA.toByte(), 0x05, 0x07, 0xE4.toByte())
        val PPS = byteArrayOf(0, 0, 0, 1, 0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())
    }
}
