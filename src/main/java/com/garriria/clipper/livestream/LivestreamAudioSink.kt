package com.garriria.clipper.livestream

import android.media.MediaCodec
import android.media.MediaFormat
import com.garriria.clipper.capture.EncodedVideoSink
import java.nio.ByteBuffer

/**
 * The encoder's audio feed, handed to the livestream.
 *
 * Samples are copied out of the encoder's buffer before they are passed on to
 * [SrtLivestreamer].
 */
class LivestreamAudioSink(
    private val livestreamer: SrtLivestreamer,
    private val timebase: LivestreamTimebase
) : EncodedVideoSink {

    /**
     * The format may omit either key; 48 kHz and mono are then assumed.
     */
    override fun onFormat(format: MediaFormat) {
        livestreamer.onAudioConfig(
            sampleRateHz = format.optInt(MediaFormat.KEY_SAMPLE_RATE, 48_000),
            channels = format.optInt(MediaFormat.KEY_CHANNEL_COUNT, 1)
        )
    }

    override fun onSample(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Codec-config buffers hold codec setup data rather than audio, so they are never
        // forwarded as samples.
        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) return
        // A zero-size buffer has no sample to copy or send.
        if (info.size <= 0) return
        livestreamer.onAudioSample(
            buffer.copyOut(info),
            timebase.audioPts(info.presentationTimeUs)
        )
    }

    // Nothing to finish here.
    override fun onEnd() {}
}
