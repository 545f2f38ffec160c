package com.garriria.clipper.livestream

import android.media.MediaCodec
import android.media.MediaFormat
import com.garriria.clipper.capture.EncodedVideoSink
import java.nio.ByteBuffer

/**
 * Forwards the video encoder's output to the [SrtLivestreamer], with timestamps
 * mapped through the shared [LivestreamTimebase].
 */
class LivestreamVideoSink(
    private val livestreamer: SrtLivestreamer,
    private val timebase: LivestreamTimebase
) : EncodedVideoSink {

    override fun onFormat(format: MediaFormat) {
        // Missing csd entries are dropped; a format with none sends no config.
        val csds = listOfNotNull(format.csd("csd-0"), format.csd("csd-1"))
        if (csds.isNotEmpty()) {
            livestreamer.onVideoConfig(*csds.toTypedArray())
        }
    }

    override fun onSample(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Codec config is already sent through onFormat, so it is never forwarded as a frame.
        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            // Already delivered via onFormat; never a media frame.
            return
        }
        // Empty buffers, such as a bare end-of-stream marker, carry no frame.
        if (info.size <= 0) {
            return
        }
        livestreamer.onVideoSample(
            // The buffer is only valid for this call — copy it out.
            buffer.copyOut(info),
            timebase.videoPts(info.presentationTimeUs),
            info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
        )
    }

    override fun onEnd() {
    }
}
