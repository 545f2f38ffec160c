package com.garriria.clipper.livestream

import android.media.MediaCodec
import android.media.MediaFormat
import com.garriria.clipper.capture.EncodedVideoSink
import java.nio.ByteBuffer

/** Fans one encoded video stream out to several sinks, in order. Each sink
 *  gets the sample buffer with its original position and limit restored. */
class CompositeVideoSink(
    private vararg val sinks: EncodedVideoSink,
) : EncodedVideoSink {
    override fun onFormat(format: MediaFormat) {
        for (sink in sinks) sink.onFormat(format)
    }

    override fun onSample(
        buffer: ByteBuffer,
        info: MediaCodec.BufferInfo,
    ) {
        val position = buffer.position()
        val limit = buffer.limit()
        for (sink in sinks) {
            // Both position and limit are reset before every sink, since a sink may consume the
            // buffer. info is passed unchanged to each.
            buffer.position(position)
            buffer.limit(limit)
            sink.onSample(buffer, info)
        }
    }

    override fun onEnd() {
        for (sink in sinks) sink.onEnd()
    }
}
