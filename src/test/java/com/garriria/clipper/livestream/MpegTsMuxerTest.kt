/*
 * Feeds MpegTsMuxer H.264 and AAC samples and parses its output back to check the MPEG transport
 * stream it builds. The muxer hands bytes to a sink callback in runs. The test keeps copies,
 * splits them into 188-byte packets with its own Packet parser, regroups payloads into PES units
 * at each unit-start flag and verifies the PAT and PMT sections by their CRC. Timestamps given in
 * microseconds come back as 90 kHz ticks, truncated.
 */
package com.garriria.clipper.livestream

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream

class MpegTsMuxerTest {

    private val sps = hex("00000001 6742c01e da02 80bf e5c0 4400 0003 0004 0000 0303 c58b a800")
    private val pps = hex("00000001 68ce 3c80")
    private val idr = hex("00000001 6588 8400") + ByteArray(400) { (it % 251 + 1).toByte() }
    private val pFrame = hex("00000001 419a 2000") + ByteArray(60) { 7 }
    private val aac = ByteArray(50) { (0x21 + it).toByte() }
    private val aud = hex("00000001 09f0")

    private val runs = ArrayList<ByteArray>()
    /**
     * The sink receives a buffer and a length; copyOf(len) keeps just those bytes as a snapshot.
     */
    private val muxer = MpegTsMuxer { buf, len -> runs.add(buf.copyOf(len)) }

    @Test
    fun `a keyframe stream carries PAT, PMT, PCR and timed video and ADTS audio PES`() {
        muxer.setVideoConfig(sps, pps)
        muxer.setAudioConfig(48_000, 2)
        muxer.writeVideo(idr, 1_000_000, keyframe = true)
        muxer.writeAudio(aac, 1_021_333)
        muxer.writeVideo(pFrame, 1_033_333, keyframe = false)

        // Whole packets, in runs of at most seven (one SRT payload).
        assertTrue(runs.all { it.size % 188 == 0 && it.size in 188..1316 })
        val packets = packetsOf(runs)
        assertTrue(packets.all { it.sync == 0x47 })
        assertEquals(listOf(0x0000, 0x1000), packets.take(2).map { it.pid })

        val pat = section(packets[0])
        assertEquals(0x00, pat[0])
        // PAT bytes 10–11 hold the first program's 13-bit PID, after the 8-byte section header and
        // its 2-byte program number.
        assertEquals(0x1000, ((pat[10] and 0x1F) shl 8) or pat[11]) // program 1 → PMT PID
        val pmt = section(packets[1])
        assertEquals(0x02, pmt[0])
        assertEquals(0x0100, ((pmt[8] and 0x1F) shl 8) or pmt[9]) // PCR PID
        // stream_type and PID of each elementary stream: H.264 on 0x100, AAC (ADTS) on 0x101.
        val streams = listOf(12, 17).map { pmt[it] to (((pmt[it + 1] and 0x1F) shl 8) or pmt[it + 2]) }
        // Offsets 12 and 17 hold only if program_info_length and each ES_info_length are zero,
        // which leaves 5 bytes per stream entry.
        assertEquals(listOf(0x1B to 0x0100, 0x0F to 0x0101), streams)

        val video = packets.filter { it.pid == 0x0100 }
        // Continuity counters on the video PID start at 0 and wrap at 16.
        assertEquals((0 until video.size).map { it and 0x0F }, video.map { it.cc })
        // The first video PTS, 1,000,000 µs, is 90,000 ticks; the PCR on the first video packet is
        // 9,000 ticks (100 ms) earlier.
        assertEquals(90_000L - 9_000L, video[0].pcrBase)
        // The keyframe's first packet carries the random-access flag.
        assertTrue(video[0].randomAccess)
        val pes = pesOf(video)
        assertEquals(2, pes.size)
        assertEquals(0xE0, pes[0][3].toInt() and 0xFF)
        assertEquals(90_000L, ptsOf(pes[0]))
        // A PES header here is 14 bytes: 9 fixed bytes plus a 5-byte PTS. The keyframe payload is
        // aud, then sps and pps, then the frame; the P frame below gets only aud.
        assertArrayEquals(aud + sps + pps + idr, pes[0].copyOfRange(14, pes[0].size))
        // 1,033,333 µs × 0.09 = 92,999.97, truncated to 92,999.
        assertEquals(92_999L, ptsOf(pes[1]))
        assertArrayEquals(aud + pFrame, pes[1].copyOfRange(14, pes[1].size))

        val audio = pesOf(packets.filter { it.pid == 0x0101 }).single()
        assertEquals(0xC0, audio[3].toInt() and 0xFF)
        // PES_packet_length counts 3 flag bytes and the 5-byte PTS (8), the 7-byte ADTS header and
        // 50 bytes of AAC, so 65.
        assertEquals(8 + 7 + aac.size, ((audio[4].toInt() and 0xFF) shl 8) or (audio[5].toInt() and 0xFF))
        // 1,021,333 µs gives 91,919.97 ticks, truncated to 91,919.
        assertEquals(91_919L, ptsOf(audio))
        // ADTS: MPEG-4 AAC LC, 48 kHz (index 3), two channels, frame length 57 including the header.
        assertArrayEquals(hex("fff1 4c80 073f fc") + aac, audio.copyOfRange(14, audio.size))
    }

    @Test
    fun `the PMT follows the audio config and reset starts a fresh stream`() {
        muxer.setVideoConfig(sps, pps)
        muxer.writeVideo(idr, 0, keyframe = true)
        muxer.setAudioConfig(44_100, 1)
        muxer.writeAudio(aac, 10_000)
        val first = packetsOf(runs)
        val pmts = first.filter { it.pid == 0x1000 }.map { section(it) }
        // 0x12 to 0x17 is 18 to 23 bytes, the 5-byte audio entry; the version number steps from 0
        // to 1 along with it.
        assertEquals(listOf(0x12, 0x17), pmts.map { it[2] }) // section_length: video only, then + audio
        assertEquals(listOf(0, 1), pmts.map { (it[5] shr 1) and 0x1F }) // version_number

        runs.clear()
        // After reset, writing audio alone starts again with a PAT and a PMT, and every PID's
        // counter restarts at 0.
        muxer.reset()
        muxer.writeAudio(aac, 20_000)
        val fresh = packetsOf(runs)
        assertEquals(listOf(0x0000 to 0, 0x1000 to 0, 0x0101 to 0), fresh.map { it.pid to it.cc })
    }

    /**
     * Reads one 188-byte packet's header fields. afLen is -1 without an adaptation field, and
     * flags are read only when that field's length is nonzero.
     */
    private class Packet(val bytes: ByteArray) {
        val sync = u(0)
        val pid = ((u(1) and 0x1F) shl 8) or u(2)
        val unitStart = u(1) and 0x40 != 0
        val cc = u(3) and 0x0F
        private val hasAdaptation = u(3) and 0x20 != 0
        private val afLen = if (hasAdaptation) u(4) else -1
        private val afFlags = if (afLen > 0) u(5) else 0
        val randomAccess = afFlags and 0x40 != 0
        /**
         * The 33-bit PCR base spans bytes 6–10, the high bit of byte 10 being its last bit.
         */
        val pcrBase: Long? = if (afFlags and 0x10 != 0) {
            (u(6).toLong() shl 25) or (u(7).toLong() shl 17) or (u(8).toLong() shl 9) or (u(9).toLong() shl 1) or (u(10).toLong() shr 7)
        } else null
        /**
         * The payload starts after the 4-byte header, plus the length byte and afLen bytes of any
         * adaptation field.
         */
        val payload: ByteArray = bytes.copyOfRange(if (hasAdaptation) 5 + afLen else 4, 188)
        private fun u(i: Int) = bytes[i].toInt() and 0xFF
    }

    private fun packetsOf(runs: List<ByteArray>): List<Packet> =
        runs.flatMap { run -> (0 until run.size / 188).map { Packet(run.copyOfRange(it * 188, it * 188 + 188)) } }

    /** The PSI section after the pointer field, as unsigned ints; its CRC32 must check. */
    private fun section(p: Packet): IntArray {
        assertTrue(p.unitStart)
        // Skips the pointer field and the bytes it counts; length adds the 3 bytes up to the end
        // of section_length to the value that field gives.
        val s = p.payload.copyOfRange(1 + p.payload[0], p.payload.size)
        val length = 3 + (((s[1].toInt() and 0x0F) shl 8) or (s[2].toInt() and 0xFF))
        // Run over a whole section including its trailing CRC, the MPEG-2 CRC comes out 0 when the
        // stored CRC is right.
        assertEquals(0, mpeg2Crc(s, length))
        return IntArray(length) { s[it].toInt() and 0xFF }
    }

    private fun pesOf(packets: List<Packet>): List<ByteArray> {
        // Each unit-start packet opens a new PES and later packets append their payloads to it, so
        // the first packet given must carry that flag.
        val out = ArrayList<ByteArrayOutputStream>()
        for (p in packets) {
            if (p.unitStart) out.add(ByteArrayOutputStream())
            out.last().write(p.payload)
        }
        return out.map { it.toByteArray() }
    }

    private fun ptsOf(pes: ByteArray): Long {
        fun u(i: Int) = pes[i].toLong() and 0xFF
        // 0x80 in the top two flag bits means a PTS without a DTS. The 33 bits are then gathered
        // from bytes 9–13, with their marker bits dropped.
        assertEquals(0x80L, u(7) and 0xC0) // PTS only
        return (((u(9) shr 1) and 7) shl 30) or (u(10) shl 22) or ((u(11) shr 1) shl 15) or (u(12) shl 7) or (u(13) shr 1)
    }

    private fun mpeg2Crc(b: ByteArray, len: Int): Int {
        // CRC-32/MPEG-2: starts at all ones, shifts most significant bit first with polynomial
        // 0x04C11DB7, and has no final XOR.
        var crc = -1
        for (i in 0 until len) {
            crc = crc xor ((b[i].toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }

    /**
     * Spaces are only for reading; the rest is parsed as two hex digits per byte.
     */
    private fun hex(s: String): ByteArray = s.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
