package com.garriria.clipper.capture

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

/** Receives one encoder's output: its format once, then each encoded sample, then the end. */
interface EncodedVideoSink {
    fun onFormat(format: MediaFormat)

    fun onSample(
        buffer: ByteBuffer,
        info: MediaCodec.BufferInfo,
    )

    fun onEnd()
}
