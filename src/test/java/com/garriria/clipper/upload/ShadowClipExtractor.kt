package com.garriria.clipper.upload

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's part of the clip upload: hands MediaExtractor a recorded clip's samples. Robolectric's
 * own shadow selects one track and has no sample times or flags, which HlsAssetBuilder reads.
 * A test registers the tracks and time-ordered samples of a clip path in [clips].
 */
@Implements(MediaExtractor::class)
class ShadowClipExtractor {
    class Sample(val track: Int, val timeUs: Long, val flags: Int, val data: ByteArray)
    class Clip(val formats: List<MediaFormat>, val samples: List<Sample>)

    private var clip = Clip(emptyList(), emptyList())
    private val selected = HashSet<Int>()
    private var position = 0

    @Implementation
    fun setDataSource(path: String) {
        clip = clips[path] ?: throw IOException("no samples for $path")
    }

    @Implementation
    fun getTrackCount(): Int = clip.formats.size

    @Implementation
    fun getTrackFormat(index: Int): MediaFormat = clip.formats[index]

    @Implementation
    fun selectTrack(index: Int) {
        selected += index
        position = nextSelected(0)
    }

    @Implementation
    fun getSampleTrackIndex(): Int = current()?.track ?: -1

    @Implementation
    fun getSampleTime(): Long = current()?.timeUs ?: -1L

    @Implementation
    fun getSampleFlags(): Int = current()?.flags ?: 0

    @Implementation
    fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val sample = current() ?: return -1
        buffer.clear()
        buffer.position(offset)
        buffer.put(sample.data)
        buffer.flip()
        buffer.position(offset)
        return sample.data.size
    }

    @Implementation
    fun advance(): Boolean {
        position = nextSelected(position + 1)
        return current() != null
    }

    private fun current(): Sample? = clip.samples.getOrNull(position)

    private fun nextSelected(from: Int): Int {
        var i = from
        while (i < clip.samples.size && clip.samples[i].track !in selected) i++
        return i
    }

    companion object {
        val clips = HashMap<String, Clip>()
    }
}
