package com.garriria.clipper.livestream

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

/** Copies the sample described by [info] into a fresh array. */
internal fun ByteBuffer.copyOut(info: MediaCodec.BufferInfo): ByteArray {
    // Leaves the buffer's position and limit moved to the sample's window; callers see them
    // changed afterwards.
    position(info.offset)
    limit(info.offset + info.size)
    return ByteArray(info.size).also { get(it) }
}

/** A codec-specific-data buffer from the format, or null when the encoder sent none. */
internal fun MediaFormat.csd(key: String): ByteArray? {
    if (!containsKey(key)) return null
    val buffer = getByteBuffer(key) ?: return null
    // Reads through duplicate() so the format's buffer keeps its position and can be read again.
    return ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
}

internal fun MediaFormat.optInt(key: String, default: Int): Int =
    if (containsKey(key)) getInteger(key) else default
