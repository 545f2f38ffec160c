package com.garriria.clipper.livestream

/**
 * Muxes H.264 access units (Annex B) and raw AAC frames into an MPEG-TS stream (ISO/IEC 13818-1)
 * with one program: PAT, PMT, a video PES stream carrying the PCR and, once [setAudioConfig] has
 * been called, an ADTS audio PES stream.
 *
 * Output goes to [sink] as whole 188-byte packets, at most [PACKETS_PER_RUN] per call (one SRT live
 * payload). The array handed to the sink is reused: it is valid only during the call. Whatever the
 * sink throws propagates out of [writeVideo]/[writeAudio]; the packets of that run are dropped.
 *
 * Threads: the config setters may be called from the capture thread; [reset] and the writers run
 * on one sending thread.
 */
class MpegTsMuxer(private val sink: (ByteArray, Int) -> Unit) {

    @Volatile private var videoCsd: List<ByteArray> = emptyList()
    @Volatile private var audioSampleRateHz = 0
    @Volatile private var audioChannels = 0

    private val out = ByteArray(PACKET_SIZE * PACKETS_PER_RUN)
    private var outLen = 0
    private val packet = ByteArray(PACKET_SIZE)
    private val continuity = HashMap<Int, Int>()

    private var psiSent = false
    private var pmtHasAudio = false
    private var pmtVersion = 0
    private var lastPcrBase = -1L

    /** The encoder's codec-specific data (SPS, PPS), sent before every keyframe. */
    fun setVideoConfig(vararg csd: ByteArray) {
        videoCsd = csd.map { if (startCodeLength(it, 0) > 0) it else START_CODE + it }
    }

    /** AAC-LC parameters for the ADTS headers; the first call adds the audio stream to the PMT. */
    fun setAudioConfig(sampleRateHz: Int, channels: Int) {
        audioSampleRateHz = sampleRateHz
        audioChannels = channels
    }

    /** Starts a fresh stream (new connection): continuity counters restart and PAT/PMT go first. */
    fun reset() {
        outLen = 0
        continuity.clear()
        psiSent = false
        lastPcrBase = -1L
    }

    /** One access unit in Annex B form. [ptsUs] is the presentation time in microseconds. */
    fun writeVideo(data: ByteArray, ptsUs: Long, keyframe: Boolean) {
        val nals = nalUnits(data)
        // An access unit delimiter opens each access unit, and a keyframe carries its parameter
        // sets right after it unless the encoder already put them in.
        val audEnd = if (nals.firstOrNull()?.let { it.first == 0 && it.second == NAL_AUD } == true) {
            nals.getOrNull(1)?.first ?: data.size
        } else 0
        val parts = ArrayList<ByteArray>()
        parts.add(if (audEnd > 0) data.copyOfRange(0, audEnd) else AUD)
        if (keyframe && nals.none { it.second == NAL_SPS }) parts.addAll(videoCsd)
        parts.add(if (audEnd > 0) data.copyOfRange(audEnd, data.size) else data)
        val es = ByteArray(parts.sumOf { it.size })
        var at = 0
        for (p in parts) {
            System.arraycopy(p, 0, es, at, p.size)
            at += p.size
        }

        if (keyframe || !psiSent || pmtHasAudio != hasAudio()) writePsi()
        val pts = to90k(ptsUs)
        // The PCR runs PCR_DELAY_90K behind the video pts and never goes backwards (a pts behind
        // the last PCR, modulo the 33-bit wrap, keeps the last PCR).
        var pcr = (pts - PCR_DELAY_90K) and MASK_33
        if (lastPcrBase >= 0 && ((pcr - lastPcrBase) and MASK_33) >= HALF_33) pcr = lastPcrBase
        lastPcrBase = pcr
        writePes(VIDEO_PID, STREAM_ID_VIDEO, es, pts, boundedLength = false, pcrBase = pcr, randomAccess = keyframe)
        flush()
    }

    /** One raw AAC frame (no ADTS header). Dropped while no audio config is known. */
    fun writeAudio(data: ByteArray, ptsUs: Long) {
        val rate = audioSampleRateHz
        val channels = audioChannels
        if (rate <= 0) return
        if (!psiSent || pmtHasAudio != hasAudio()) writePsi()
        val frame = ByteArray(ADTS_HEADER_SIZE + data.size)
        writeAdtsHeader(frame, rate, channels, frame.size)
        System.arraycopy(data, 0, frame, ADTS_HEADER_SIZE, data.size)
        writePes(AUDIO_PID, STREAM_ID_AUDIO, frame, to90k(ptsUs), boundedLength = true, pcrBase = null, randomAccess = false)
        flush()
    }

    private fun hasAudio() = audioSampleRateHz > 0

    private fun writePsi() {
        val withAudio = hasAudio()
        if (psiSent && withAudio != pmtHasAudio) pmtVersion = (pmtVersion + 1) and 0x1F
        pmtHasAudio = withAudio
        writeSection(PAT_PID, patSection())
        writeSection(PMT_PID, pmtSection(withAudio))
        psiSent = true
    }

    private fun patSection(): ByteArray {
        val body = byteArrayOf(
            0x00, 0x01, // transport_stream_id
            (0xC1).toByte(), // reserved, version 0, current_next 1
            0x00, 0x00, // section_number, last_section_number
            0x00, PROGRAM_NUMBER.toByte(),
            (0xE0 or (PMT_PID shr 8)).toByte(), PMT_PID.toByte(),
        )
        return section(TABLE_PAT, body)
    }

    private fun pmtSection(withAudio: Boolean): ByteArray {
        val b = ArrayList<Byte>()
        fun add(vararg v: Int) = v.forEach { b.add(it.toByte()) }
        add(0x00, PROGRAM_NUMBER)
        add(0xC1 or (pmtVersion shl 1))
        add(0x00, 0x00)
        add(0xE0 or (VIDEO_PID shr 8), VIDEO_PID and 0xFF) // PCR_PID
        add(0xF0, 0x00) // program_info_length 0
        add(STREAM_TYPE_H264, 0xE0 or (VIDEO_PID shr 8), VIDEO_PID and 0xFF, 0xF0, 0x00)
        if (withAudio) add(STREAM_TYPE_AAC_ADTS, 0xE0 or (AUDIO_PID shr 8), AUDIO_PID and 0xFF, 0xF0, 0x00)
        return section(TABLE_PMT, b.toByteArray())
    }

    /** table_id, syntax flag and section_length around [body], closed by the CRC32. */
    private fun section(tableId: Int, body: ByteArray): ByteArray {
        val length = body.size + 4
        val s = ByteArray(3 + length)
        s[0] = tableId.toByte()
        s[1] = (0xB0 or (length shr 8)).toByte()
        s[2] = length.toByte()
        System.arraycopy(body, 0, s, 3, body.size)
        val crc = crc32(s, 0, 3 + body.size)
        for (i in 0 until 4) s[3 + body.size + i] = (crc ushr (24 - 8 * i)).toByte()
        return s
    }

    /** A PSI section in one packet, after a zero pointer_field, padded with 0xFF. */
    private fun writeSection(pid: Int, section: ByteArray) {
        packet.fill(0xFF.toByte())
        writeHeader(pid, unitStart = true, adaptation = false)
        packet[4] = 0
        System.arraycopy(section, 0, packet, 5, section.size)
        emit()
    }

    private fun writePes(
        pid: Int,
        streamId: Int,
        es: ByteArray,
        pts: Long,
        boundedLength: Boolean,
        pcrBase: Long?,
        randomAccess: Boolean,
    ) {
        val header = ByteArray(PES_HEADER_SIZE)
        header[2] = 0x01
        header[3] = streamId.toByte()
        // Video may exceed the 16-bit length, so it is left unbounded (0), as TS allows for video.
        val pesLength = if (boundedLength) PES_HEADER_SIZE - 6 + es.size else 0
        header[4] = (pesLength shr 8).toByte()
        header[5] = pesLength.toByte()
        header[6] = 0x84.toByte() // marker '10', data_alignment_indicator
        header[7] = 0x80.toByte() // PTS only
        header[8] = 5
        header[9] = (0x21 or ((pts shr 29).toInt() and 0x0E)).toByte()
        header[10] = (pts shr 22).toByte()
        header[11] = (((pts shr 14).toInt() and 0xFE) or 1).toByte()
        header[12] = (pts shr 7).toByte()
        header[13] = (((pts shl 1).toInt() and 0xFE) or 1).toByte()

        val total = header.size + es.size
        var done = 0
        var first = true
        while (done < total) {
            val pcr = if (first) pcrBase else null
            val ra = first && randomAccess
            // Adaptation field content: flags byte plus the PCR when one is carried.
            var afLen = if (pcr != null || ra) 1 + (if (pcr != null) 6 else 0) else -1
            val headerBytes = 4 + (if (afLen >= 0) 1 + afLen else 0)
            val remaining = total - done
            var payload = PACKET_SIZE - headerBytes
            if (remaining < payload) {
                // Stuffing goes into the adaptation field so the packet stays 188 bytes.
                val stuffing = payload - remaining
                afLen = if (afLen >= 0) afLen + stuffing else stuffing - 1
                payload = remaining
            }
            packet.fill(0xFF.toByte())
            writeHeader(pid, unitStart = first, adaptation = afLen >= 0)
            var at = 4
            if (afLen >= 0) {
                packet[at++] = afLen.toByte()
                if (afLen > 0) {
                    packet[at] = ((if (ra) 0x40 else 0) or (if (pcr != null) 0x10 else 0)).toByte()
                    if (pcr != null) writePcr(at + 1, pcr)
                }
                at += afLen
            }
            for (i in 0 until payload) {
                val src = done + i
                packet[at + i] = if (src < header.size) header[src] else es[src - header.size]
            }
            done += payload
            first = false
            emit()
        }
    }

    private fun writeHeader(pid: Int, unitStart: Boolean, adaptation: Boolean) {
        val cc = continuity[pid] ?: 0
        continuity[pid] = (cc + 1) and 0x0F
        packet[0] = SYNC_BYTE
        packet[1] = ((if (unitStart) 0x40 else 0) or (pid shr 8)).toByte()
        packet[2] = pid.toByte()
        packet[3] = ((if (adaptation) 0x30 else 0x10) or cc).toByte()
    }

    private fun writePcr(at: Int, base: Long) {
        packet[at] = (base shr 25).toByte()
        packet[at + 1] = (base shr 17).toByte()
        packet[at + 2] = (base shr 9).toByte()
        packet[at + 3] = (base shr 1).toByte()
        packet[at + 4] = (((base and 1L).toInt() shl 7) or 0x7E).toByte() // reserved bits, extension 0
        packet[at + 5] = 0
    }

    private fun emit() {
        System.arraycopy(packet, 0, out, outLen, PACKET_SIZE)
        outLen += PACKET_SIZE
        if (outLen == out.size) flush()
    }

    private fun flush() {
        if (outLen == 0) return
        val len = outLen
        // Cleared first: if the sink throws, the run is dropped rather than resent later.
        outLen = 0
        sink(out, len)
    }

    private fun writeAdtsHeader(frame: ByteArray, sampleRateHz: Int, channels: Int, frameLength: Int) {
        val rateIndex = ADTS_SAMPLE_RATES.indices.minBy { kotlin.math.abs(ADTS_SAMPLE_RATES[it] - sampleRateHz) }
        frame[0] = 0xFF.toByte()
        frame[1] = 0xF1.toByte() // MPEG-4, layer 0, no CRC
        frame[2] = ((AAC_LC_PROFILE shl 6) or (rateIndex shl 2) or ((channels shr 2) and 1)).toByte()
        frame[3] = (((channels and 3) shl 6) or (frameLength shr 11)).toByte()
        frame[4] = (frameLength shr 3).toByte()
        frame[5] = (((frameLength and 7) shl 5) or 0x1F).toByte()
        frame[6] = 0xFC.toByte() // buffer fullness 0x7FF (VBR), one raw data block
    }

    private companion object {
        const val PACKET_SIZE = 188
        const val PACKETS_PER_RUN = 7
        const val SYNC_BYTE = 0x47.toByte()

        const val PAT_PID = 0x0000
        const val PMT_PID = 0x1000
        const val VIDEO_PID = 0x0100
        const val AUDIO_PID = 0x0101
        const val PROGRAM_NUMBER = 1
        const val TABLE_PAT = 0x00
        const val TABLE_PMT = 0x02
        const val STREAM_TYPE_H264 = 0x1B
        const val STREAM_TYPE_AAC_ADTS = 0x0F
        const val STREAM_ID_VIDEO = 0xE0
        const val STREAM_ID_AUDIO = 0xC0
        const val PES_HEADER_SIZE = 14

        const val MASK_33 = (1L shl 33) - 1
        const val HALF_33 = 1L shl 32
        const val PCR_DELAY_90K = 9_000L // 100 ms

        const val NAL_SPS = 7
        const val NAL_AUD = 9
        val START_CODE = byteArrayOf(0, 0, 0, 1)
        val AUD = byteArrayOf(0, 0, 0, 1, 0x09, 0xF0.toByte())

        const val ADTS_HEADER_SIZE = 7
        const val AAC_LC_PROFILE = 1 // audio object type 2 minus one
        val ADTS_SAMPLE_RATES = intArrayOf(
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350,
        )

        fun to90k(us: Long): Long = Math.floorDiv(us * 9, 100L) and MASK_33

        /** Length of the Annex B start code at [at], or 0 when there is none. */
        fun startCodeLength(b: ByteArray, at: Int): Int = when {
            at + 3 <= b.size && b[at] == 0.toByte() && b[at + 1] == 0.toByte() && b[at + 2] == 1.toByte() -> 3
            at + 4 <= b.size && b[at] == 0.toByte() && b[at + 1] == 0.toByte() && b[at + 2] == 0.toByte() &&
                b[at + 3] == 1.toByte() -> 4
            else -> 0
        }

        /** (start code offset, nal_unit_type) of every NAL unit in an Annex B buffer, in order. */
        fun nalUnits(b: ByteArray): List<Pair<Int, Int>> {
            val units = ArrayList<Pair<Int, Int>>()
            var i = 0
            while (i < b.size) {
                val sc = startCodeLength(b, i)
                if (sc > 0) {
                    if (i + sc < b.size) units.add(i to (b[i + sc].toInt() and 0x1F))
                    i += sc
                } else {
                    i++
                }
            }
            return units
        }

        /** CRC-32/MPEG-2: polynomial 0x04C11DB7, initial 0xFFFFFFFF, no reflection, no final xor. */
        fun crc32(b: ByteArray, from: Int, to: Int): Int {
            var crc = -1
            for (i in from until to) {
                crc = crc xor ((b[i].toInt() and 0xFF) shl 24)
                repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
            }
            return crc
        }
    }
}
