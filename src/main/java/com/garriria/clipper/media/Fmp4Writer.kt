package com.garriria.clipper.media

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Writes fragmented MP4 (ISO BMFF) for HLS: one init segment (ftyp + moov with
 * empty sample tables and mvex) and media segments (moof + mdat), one H.264
 * video track and an optional AAC audio track.
 *
 * Samples are given in decode order and their PTS is used as decode time (no
 * composition offsets). Both tracks run on a 90 kHz timescale: a media segment
 * is written without the audio config (the init segment comes last), so the
 * audio timescale cannot follow the sample rate.
 */
object Fmp4Writer {

    class VideoConfig(
        val width: Int,
        val height: Int,
        /** One SPS NAL unit without start code or length prefix. */
        val sps: ByteArray,
        /** One PPS NAL unit without start code or length prefix. */
        val pps: ByteArray,
    )

    class AudioConfig(
        val sampleRate: Int,
        val channelCount: Int,
        /** AAC AudioSpecificConfig (the codec's csd-0). */
        val audioSpecificConfig: ByteArray,
    )

    /** One access unit; video data is AVCC (4-byte length-prefixed NAL units). */
    class Fmp4Sample(val data: ByteArray, val ptsUs: Long, val keyframe: Boolean)

    private const val VIDEO_TRACK_ID = 1
    private const val AUDIO_TRACK_ID = 2
    private const val TIMESCALE = 90_000L
    /** Length of a run's only video sample (one frame at 30 fps). */
    private const val DEFAULT_VIDEO_DURATION_US = 33_333L
    /** Length of a run's only audio sample (one AAC frame, 1024 samples at 48 kHz). */
    private const val DEFAULT_AUDIO_DURATION_US = 21_333L

    private const val NAL_SPS = 7
    private const val NAL_PPS = 8

    // sample_flags: depends_on = 2 (independent) for sync samples; depends_on = 1 plus
    // sample_is_non_sync_sample for the rest.
    private const val FLAGS_SYNC = 0x02000000
    private const val FLAGS_NON_SYNC = 0x01010000

    // trun flags: data_offset, per-sample duration, size and flags present.
    private const val TRUN_FLAGS = 0x000001 or 0x000100 or 0x000200 or 0x000400
    // tfhd flags: default-base-is-moof, so trun data offsets count from the moof start.
    private const val TFHD_DEFAULT_BASE_IS_MOOF = 0x020000

    private val UNITY_MATRIX = intArrayOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000)

    /**
     * Finds the SPS and PPS in the codec-specific data. Each csd may be Annex B (one or more
     * start-code-prefixed NAL units, so both may sit in csd-0) or a bare NAL unit. Null when
     * either is missing.
     */
    fun spsPpsFromCsd(csd0: ByteArray, csd1: ByteArray): Pair<ByteArray, ByteArray>? {
        val nals = splitCsd(csd0) + splitCsd(csd1)
        val sps = nals.firstOrNull { it.nalType() == NAL_SPS } ?: return null
        val pps = nals.firstOrNull { it.nalType() == NAL_PPS } ?: return null
        // avcC copies profile, compatibility and level from SPS bytes 1..3.
        if (sps.size < 4) return null
        return sps to pps
    }

    /**
     * True when [data] begins with a start code. A 3-byte start code reads the same as a 4-byte
     * NAL length of 256..511, so such data counts as Annex B only when it does not walk cleanly
     * as length-prefixed NAL units.
     */
    fun looksLikeAnnexB(data: ByteArray): Boolean {
        if (data.size >= 4 && data[0].toInt() == 0 && data[1].toInt() == 0 &&
            data[2].toInt() == 0 && data[3].toInt() == 1
        ) return true
        if (data.size >= 3 && data[0].toInt() == 0 && data[1].toInt() == 0 && data[2].toInt() == 1) {
            return !walksAsAvcc(data)
        }
        return false
    }

    /** Rewrites start-code-delimited NAL units as 4-byte big-endian length-prefixed ones. */
    fun annexBToAvcc(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(data.size + 16)
        val dos = DataOutputStream(out)
        for (nal in splitAnnexB(data)) {
            dos.writeInt(nal.size)
            dos.write(nal)
        }
        return out.toByteArray()
    }

    /** ftyp + moov describing the tracks; the sample tables stay empty (all samples are in fragments). */
    fun initSegment(video: VideoConfig, audio: AudioConfig?): ByteArray {
        val ftyp = box("ftyp", bytes {
            writeAscii("iso6")
            writeInt(0)
            for (brand in listOf("iso6", "isom", "mp41", "avc1")) writeAscii(brand)
        })
        val traks = mutableListOf(videoTrak(video))
        val trexes = mutableListOf(trex(VIDEO_TRACK_ID))
        if (audio != null) {
            traks += audioTrak(audio)
            trexes += trex(AUDIO_TRACK_ID)
        }
        val nextTrackId = if (audio != null) AUDIO_TRACK_ID + 1 else VIDEO_TRACK_ID + 1
        val moov = box(
            "moov",
            mvhd(nextTrackId),
            *traks.toTypedArray(),
            box("mvex", *trexes.toTypedArray()),
        )
        return ftyp + moov
    }

    /**
     * One fragment: moof (mfhd, then a traf with tfhd, tfdt and trun per track that has
     * samples) followed by one mdat holding the video samples, then the audio samples.
     * Each sample lasts until the next one's PTS; a run's last sample repeats the gap before
     * it (or a default frame length for a single sample).
     */
    fun mediaSegment(
        sequenceNumber: Int,
        videoSamples: List<Fmp4Sample>,
        videoBaseDecodeTimeUs: Long,
        audioSamples: List<Fmp4Sample>,
        audioBaseDecodeTimeUs: Long,
    ): ByteArray {
        val runs = mutableListOf<TrackRun>()
        if (videoSamples.isNotEmpty()) {
            runs += TrackRun(VIDEO_TRACK_ID, videoSamples, videoBaseDecodeTimeUs, DEFAULT_VIDEO_DURATION_US)
        }
        if (audioSamples.isNotEmpty()) {
            runs += TrackRun(AUDIO_TRACK_ID, audioSamples, audioBaseDecodeTimeUs, DEFAULT_AUDIO_DURATION_US)
        }
        // The moof size does not depend on the offset values, so a first pass with zero
        // offsets gives the size that places the mdat payload.
        val moofSize = moof(sequenceNumber, runs, IntArray(runs.size)).size
        val offsets = IntArray(runs.size)
        var dataStart = moofSize + 8 // mdat header
        for ((i, run) in runs.withIndex()) {
            offsets[i] = dataStart
            dataStart += run.samples.sumOf { it.data.size }
        }
        val payload = ByteArrayOutputStream(dataStart - moofSize)
        for (run in runs) for (s in run.samples) payload.write(s.data)
        return moof(sequenceNumber, runs, offsets) + box("mdat", payload.toByteArray())
    }

    // region fragments

    private class TrackRun(
        val trackId: Int,
        val samples: List<Fmp4Sample>,
        val baseDecodeTimeUs: Long,
        val singleSampleDurationUs: Long,
    )

    private fun moof(sequenceNumber: Int, runs: List<TrackRun>, dataOffsets: IntArray): ByteArray {
        val mfhd = fullBox("mfhd", 0, 0, bytes { writeInt(sequenceNumber) })
        val trafs = runs.mapIndexed { i, run -> traf(run, dataOffsets[i]) }
        return box("moof", mfhd, *trafs.toTypedArray())
    }

    private fun traf(run: TrackRun, dataOffset: Int): ByteArray {
        val tfhd = fullBox("tfhd", 0, TFHD_DEFAULT_BASE_IS_MOOF, bytes { writeInt(run.trackId) })
        val tfdt = fullBox("tfdt", 1, 0, bytes { writeLong(toTicks(run.baseDecodeTimeUs)) })
        // Durations are differences of rounded absolute times, so rounding never accumulates.
        val ticks = run.samples.map { toTicks(it.ptsUs) }
        val trun = fullBox("trun", 0, TRUN_FLAGS, bytes {
            writeInt(run.samples.size)
            writeInt(dataOffset)
            for ((i, s) in run.samples.withIndex()) {
                val duration = when {
                    i + 1 < ticks.size -> ticks[i + 1] - ticks[i]
                    i > 0 -> ticks[i] - ticks[i - 1]
                    else -> toTicks(run.singleSampleDurationUs)
                }
                writeInt(duration.coerceAtLeast(0L).toInt())
                writeInt(s.data.size)
                writeInt(if (s.keyframe) FLAGS_SYNC else FLAGS_NON_SYNC)
            }
        })
        return box("traf", tfhd, tfdt, trun)
    }

    private fun toTicks(us: Long): Long = us * TIMESCALE / 1_000_000L

    // endregion

    // region init segment

    private fun mvhd(nextTrackId: Int): ByteArray = fullBox("mvhd", 0, 0, bytes {
        writeInt(0) // creation_time
        writeInt(0) // modification_time
        writeInt(1000) // timescale
        writeInt(0) // duration: unknown, fragments follow
        writeInt(0x00010000) // rate 1.0
        writeShort(0x0100) // volume 1.0
        writeShort(0)
        writeLong(0)
        for (m in UNITY_MATRIX) writeInt(m)
        repeat(6) { writeInt(0) } // pre_defined
        writeInt(nextTrackId)
    })

    private fun tkhd(trackId: Int, audio: Boolean, width: Int, height: Int): ByteArray =
        // Flags: track_enabled | track_in_movie.
        fullBox("tkhd", 0, 0x000003, bytes {
            writeInt(0) // creation_time
            writeInt(0) // modification_time
            writeInt(trackId)
            writeInt(0) // reserved
            writeInt(0) // duration
            writeLong(0) // reserved
            writeShort(0) // layer
            writeShort(if (audio) 1 else 0) // alternate_group
            writeShort(if (audio) 0x0100 else 0) // volume
            writeShort(0)
            for (m in UNITY_MATRIX) writeInt(m)
            writeInt(width shl 16) // 16.16 fixed point
            writeInt(height shl 16)
        })

    private fun mdhd(timescale: Int): ByteArray = fullBox("mdhd", 0, 0, bytes {
        writeInt(0)
        writeInt(0)
        writeInt(timescale)
        writeInt(0)
        writeShort(0x55C4) // language "und", packed ISO-639-2/T
        writeShort(0)
    })

    private fun hdlr(handlerType: String, name: String): ByteArray = fullBox("hdlr", 0, 0, bytes {
        writeInt(0) // pre_defined
        writeAscii(handlerType)
        repeat(3) { writeInt(0) }
        writeAscii(name)
        writeByte(0)
    })

    private fun dinf(): ByteArray =
        // One self-contained data reference ("url " with flag 1: media is in this file).
        box("dinf", fullBox("dref", 0, 0, bytes { writeInt(1) } + fullBox("url ", 0, 1, ByteArray(0))))

    /** stbl with the one sample entry and empty stts, stsc, stsz and stco. */
    private fun stbl(sampleEntry: ByteArray): ByteArray = box(
        "stbl",
        fullBox("stsd", 0, 0, bytes { writeInt(1) } + sampleEntry),
        fullBox("stts", 0, 0, bytes { writeInt(0) }),
        fullBox("stsc", 0, 0, bytes { writeInt(0) }),
        fullBox("stsz", 0, 0, bytes { writeInt(0); writeInt(0) }),
        fullBox("stco", 0, 0, bytes { writeInt(0) }),
    )

    private fun videoTrak(video: VideoConfig): ByteArray {
        val avcC = box("avcC", bytes {
            writeByte(1) // configurationVersion
            writeByte(video.sps[1].toInt()) // AVCProfileIndication
            writeByte(video.sps[2].toInt()) // profile_compatibility
            writeByte(video.sps[3].toInt()) // AVCLevelIndication
            writeByte(0xFF) // reserved bits + lengthSizeMinusOne = 3
            writeByte(0xE1) // reserved bits + one SPS
            writeShort(video.sps.size)
            write(video.sps)
            writeByte(1) // one PPS
            writeShort(video.pps.size)
            write(video.pps)
        })
        val avc1 = box("avc1", bytes {
            write(ByteArray(6)) // reserved
            writeShort(1) // data_reference_index
            writeShort(0) // pre_defined
            writeShort(0) // reserved
            repeat(3) { writeInt(0) } // pre_defined
            writeShort(video.width)
            writeShort(video.height)
            writeInt(0x00480000) // 72 dpi
            writeInt(0x00480000)
            writeInt(0) // reserved
            writeShort(1) // frame_count
            write(ByteArray(32)) // compressorname
            writeShort(0x0018) // depth
            writeShort(-1) // pre_defined
        } + avcC)
        val vmhd = fullBox("vmhd", 0, 1, bytes { writeShort(0); repeat(3) { writeShort(0) } })
        return box(
            "trak",
            tkhd(VIDEO_TRACK_ID, audio = false, width = video.width, height = video.height),
            box(
                "mdia",
                mdhd(TIMESCALE.toInt()),
                hdlr("vide", "VideoHandler"),
                box("minf", vmhd, dinf(), stbl(avc1)),
            ),
        )
    }

    private fun audioTrak(audio: AudioConfig): ByteArray {
        val asc = audio.audioSpecificConfig
        val decSpecific = descriptor(0x05, asc)
        val decConfig = descriptor(0x04, bytes {
            writeByte(0x40) // objectTypeIndication: MPEG-4 Audio (AAC)
            writeByte(0x15) // streamType 5 (audio) << 2 | reserved 1
            writeByte(0); writeShort(0) // bufferSizeDB (24 bits)
            writeInt(0) // maxBitrate
            writeInt(0) // avgBitrate
        } + decSpecific)
        val slConfig = descriptor(0x06, byteArrayOf(0x02))
        val esDescriptor = descriptor(0x03, bytes {
            writeShort(0) // ES_ID
            writeByte(0) // no dependency, URL or OCR stream
        } + decConfig + slConfig)
        val esds = fullBox("esds", 0, 0, esDescriptor)
        val mp4a = box("mp4a", bytes {
            write(ByteArray(6)) // reserved
            writeShort(1) // data_reference_index
            writeLong(0) // reserved (version, revision, vendor)
            writeShort(audio.channelCount)
            writeShort(16) // samplesize
            writeShort(0) // pre_defined
            writeShort(0) // reserved
            writeInt(audio.sampleRate shl 16) // 16.16 fixed point
        } + esds)
        val smhd = fullBox("smhd", 0, 0, bytes { writeShort(0); writeShort(0) })
        return box(
            "trak",
            tkhd(AUDIO_TRACK_ID, audio = true, width = 0, height = 0),
            box(
                "mdia",
                mdhd(TIMESCALE.toInt()),
                hdlr("soun", "SoundHandler"),
                box("minf", smhd, dinf(), stbl(mp4a)),
            ),
        )
    }

    private fun trex(trackId: Int): ByteArray = fullBox("trex", 0, 0, bytes {
        writeInt(trackId)
        writeInt(1) // default_sample_description_index
        writeInt(0) // default_sample_duration
        writeInt(0) // default_sample_size
        writeInt(0) // default_sample_flags
    })

    /** MPEG-4 descriptor: tag, size in 7-bit groups (high bit = more follows), body. */
    private fun descriptor(tag: Int, body: ByteArray): ByteArray = bytes {
        writeByte(tag)
        var shift = 21
        while (shift > 0 && body.size shr shift == 0) shift -= 7
        while (shift > 0) {
            writeByte(((body.size shr shift) and 0x7F) or 0x80)
            shift -= 7
        }
        writeByte(body.size and 0x7F)
        write(body)
    }

    // endregion

    // region NAL units

    private fun ByteArray.nalType(): Int = if (isEmpty()) -1 else this[0].toInt() and 0x1F

    private fun splitCsd(csd: ByteArray): List<ByteArray> = when {
        csd.isEmpty() -> emptyList()
        looksLikeAnnexB(csd) -> splitAnnexB(csd)
        else -> listOf(csd)
    }

    /**
     * NAL units between start codes (00 00 01, or 00 00 00 01 whose leading zero is trimmed as a
     * trailing zero of the unit before). Bytes before the first start code are dropped.
     */
    private fun splitAnnexB(data: ByteArray): List<ByteArray> {
        val starts = mutableListOf<Int>() // index of the first byte after each start code
        var i = 0
        while (i + 2 < data.size) {
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1) {
                starts += i + 3
                i += 3
            } else {
                i++
            }
        }
        val out = mutableListOf<ByteArray>()
        for ((k, start) in starts.withIndex()) {
            var end = if (k + 1 < starts.size) starts[k + 1] - 3 else data.size
            // A NAL unit never ends in a zero byte, so zeros before a start code belong to it.
            while (end > start && data[end - 1].toInt() == 0) end--
            if (end > start) out += data.copyOfRange(start, end)
        }
        return out
    }

    /** True when 4-byte lengths chain through the whole array, each naming a non-empty unit. */
    private fun walksAsAvcc(data: ByteArray): Boolean {
        var off = 0
        while (off + 4 <= data.size) {
            val len = ((data[off].toInt() and 0xFF) shl 24) or ((data[off + 1].toInt() and 0xFF) shl 16) or
                ((data[off + 2].toInt() and 0xFF) shl 8) or (data[off + 3].toInt() and 0xFF)
            if (len <= 0 || len > data.size - off - 4) return false
            off += 4 + len
        }
        return off == data.size
    }

    // endregion

    // region box writing

    private fun bytes(write: DataOutputStream.() -> Unit): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply(write).flush()
        return out.toByteArray()
    }

    private fun DataOutputStream.writeAscii(s: String) = write(s.toByteArray(Charsets.US_ASCII))

    private fun box(type: String, vararg parts: ByteArray): ByteArray = bytes {
        writeInt(8 + parts.sumOf { it.size })
        writeAscii(type)
        for (p in parts) write(p)
    }

    private fun fullBox(type: String, version: Int, flags: Int, body: ByteArray): ByteArray =
        box(type, bytes { writeInt((version shl 24) or (flags and 0xFFFFFF)) }, body)

    // endregion
}
