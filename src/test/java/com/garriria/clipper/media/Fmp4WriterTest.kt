/*
 * Builds fragmented MP4 output with Fmp4Writer and walks it box by box. walk and find parse the
 * box tree by size and type, stepping over the fixed fields of sample entries. The tests then read
 * fields at fixed offsets inside the boxes found. They cover the moof/mdat media segment with its
 * tfdt, trun and data offsets, the ftyp/moov init segment with avcC, esds and trex, and the Annex
 * B to length-prefixed helpers.
 */
package com.garriria.clipper.media

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Fmp4WriterTest {
    /**
     * A box's type, its offset in the bytes and its size including the 8-byte header.
     */
    private class Box(val type: String, val start: Int, val size: Int)

    /** Top-level boxes of [d] between [start] and [end]. */
    private fun walk(d: ByteArray, start: Int = 0, end: Int = d.size): List<Box> {
        val out = mutableListOf<Box>()
        var off = start
        /**
         * Sizes are read big-endian, as ByteBuffer does by default. Each size covers its own
         * header, so off moves straight to the next sibling, and the final check fails if the
         * children overrun or fall short of the parent.
         */
        while (off + 8 <= end) {
            val size = ByteBuffer.wrap(d).getInt(off)
            out += Box(String(d, off + 4, 4, Charsets.US_ASCII), off, size)
            off += size
        }
        assertEquals("boxes fill their parent exactly", end, off)
        return out
    }

    /** Follows [path] from the top ("trak:1" is the second trak); sample entries skip their fixed fields. */
    private fun find(d: ByteArray, vararg path: String): Box {
        // These are the bytes before the first child. stsd has its 8-byte header, 4 bytes of
        // version and flags and a 4-byte entry count; avc1 and mp4a add 78 and 28 bytes of fixed
        // sample-entry fields to their headers.
        val header = mapOf("stsd" to 16, "avc1" to 86, "mp4a" to 36)
        var box: Box? = null
        for (step in path) {
            val kids = if (box == null) walk(d) else walk(d, box.start + (header[box.type] ?: 8), box.start + box.size)
            val type = step.substringBefore(':')
            // The number after the colon picks among siblings of the same type, and is 0 when
            // absent.
            box = kids.filter { it.type == type }[step.substringAfter(':', "0").toInt()]
        }
        return box!!
    }

    /**
     * Only for plain boxes: children start right after the 8-byte header.
     */
    private fun children(d: ByteArray, box: Box) = walk(d, box.start + 8, box.start + box.size)

    private fun ByteArray.int(at: Int) = ByteBuffer.wrap(this).getInt(at)

    @Test
    fun mediaSegmentCarriesTfdtTrunAndOffsetsIntoMdat() {
        // Samples are already length-prefixed: a 4-byte length, then the NAL bytes.
        val v0 = byteArrayOf(0, 0, 0, 2, 0x65, 1)
        val v1 = byteArrayOf(0, 0, 0, 1, 0x41)
        val a0 = byteArrayOf(0x21, 0x22, 0x23)
        val seg = Fmp4Writer.mediaSegment(
            sequenceNumber = 7,
            videoSamples = listOf(Fmp4Writer.Fmp4Sample(v0, 1_000_000, true), Fmp4Writer.Fmp4Sample(v1, 1_040_000, false)),
            videoBaseDecodeTimeUs = 1_000_000,
            audioSamples = listOf(Fmp4Writer.Fmp4Sample(a0, 1_010_000, true)),
            audioBaseDecodeTimeUs = 1_010_000,
        )
        assertEquals(listOf("moof", "mdat"), walk(seg).map { it.type })
        val moof = find(seg, "moof")
        // mdat is its 8-byte header plus all sample bytes.
        assertEquals(8 + v0.size + v1.size + a0.size, find(seg, "mdat").size)
        // mfhd's sequence number follows the header and 4 bytes of version and flags.
        assertEquals(7, seg.int(find(seg, "moof", "mfhd").start + 12))

        // Video traf: 90 kHz tfdt (v1, 64-bit), two 40 ms samples, sizes, sync then non-sync flags.
        val vTfdt = find(seg, "moof", "traf", "tfdt")
        // Version 1 means a 64-bit decode time; 1,000,000 µs is 90,000 ticks at 90 kHz.
        assertEquals(1, seg[vTfdt.start + 8].toInt())
        assertEquals(90_000L, ByteBuffer.wrap(seg).getLong(vTfdt.start + 12))
        val vTrun = find(seg, "moof", "traf", "trun").start
        // 0x701 sets data-offset (0x1), sample-duration (0x100), sample-size (0x200) and
        // sample-flags (0x400), so each entry is three ints after the count and the offset.
        assertEquals(0x701, seg.int(vTrun + 8))
        assertEquals(2, seg.int(vTrun + 12))
        val entries = (0 until 6).map { seg.int(vTrun + 20 + it * 4) }
        // 40,000 µs between the samples is 3,600 ticks, and the last sample also gets 3,600. The
        // flags are 0x02000000 for the sync sample and 0x01010000 for the other.
        assertEquals(listOf(3600, v0.size, 0x02000000, 3600, v1.size, 0x01010000), entries)
        // The data offset counts from the start of moof.
        val vData = moof.start + seg.int(vTrun + 16)
        assertArrayEquals(v0 + v1, seg.copyOfRange(vData, vData + v0.size + v1.size))

        // Audio traf: track 2, its own tfdt, data offset just past the video bytes.
        val aTfhd = children(seg, find(seg, "moof", "traf:1"))
        // The second traf's children come as tfhd, tfdt, trun; tfhd's track ID follows its version
        // and flags.
        assertEquals(2, seg.int(aTfhd[0].start + 12))
        // Audio decode time is in 90 kHz ticks too: 1,010,000 µs gives 90,900.
        assertEquals(90_900L, ByteBuffer.wrap(seg).getLong(aTfhd[1].start + 12))
        val aData = moof.start + seg.int(aTfhd[2].start + 16)
        assertEquals(vData + v0.size + v1.size, aData)
        assertArrayEquals(a0, seg.copyOfRange(aData, aData + a0.size))
    }

    @Test
    fun initSegmentDescribesAvcAndOptionalAacWithEmptyTablesAndTrex() {
        val sps = byteArrayOf(0x67, 0x64, 0x00, 0x1F, 0x11)
        val pps = byteArrayOf(0x68, 0x22)
        val asc = byteArrayOf(0x11, 0x90.toByte())
        val video = Fmp4Writer.VideoConfig(1280, 720, sps, pps)
        val init = Fmp4Writer.initSegment(video, Fmp4Writer.AudioConfig(48_000, 2, asc))
        assertEquals(listOf("ftyp", "moov"), walk(init).map { it.type })

        val avc1 = find(init, "moov", "trak", "mdia", "minf", "stbl", "stsd", "avc1")
        // The width sits 24 bytes into the avc1 fields, after the 8-byte header.
        assertEquals(1280, ByteBuffer.wrap(init).getShort(avc1.start + 32).toInt())
        val avcC = find(init, "moov", "trak", "mdia", "minf", "stbl", "stsd", "avc1", "avcC")
        // avcC holds version 1, then profile, compatibility and level copied from SPS bytes 1–3.
        // Then come 0xFF for 4-byte lengths, 0xE1 for one SPS, its 2-byte length and bytes, and
        // then one PPS in the same form.
        val expected = byteArrayOf(1, 0x64, 0x00, 0x1F, 0xFF.toByte(), 0xE1.toByte(), 0, 5) + sps + byteArrayOf(1, 0, 2) + pps
        assertArrayEquals(expected, init.copyOfRange(avcC.start + 8, avcC.start + avcC.size))
        // The sample tables stay empty, so stts reports zero entries.
        assertEquals(0, init.int(find(init, "moov", "trak", "mdia", "minf", "stbl", "stts").start + 12))

        val esds = find(init, "moov", "trak:1", "mdia", "minf", "stbl", "stsd", "mp4a", "esds")
        val esdsBytes = init.copyOfRange(esds.start, esds.start + esds.size)
        // DecoderSpecificInfo (tag 5, length 2) holds the AudioSpecificConfig as given.
        val tag5 = esdsBytes.indices.first { esdsBytes[it].toInt() == 5 && esdsBytes[it + 1].toInt() == 2 }
        // tag5 is the first index where a 5 is followed by a 2, read here as the
        // DecoderSpecificInfo tag and its length.
        assertArrayEquals(asc, esdsBytes.copyOfRange(tag5 + 2, tag5 + 4))
        // One trex per track, with track IDs 1 and 2 read past version and flags.
        assertEquals(listOf(1, 2), children(init, find(init, "moov", "mvex")).map { init.int(it.start + 12) })

        val videoOnly = Fmp4Writer.initSegment(video, null)
        // Without an audio config, moov holds just one trak.
        assertEquals(listOf("mvhd", "trak", "mvex"), children(videoOnly, find(videoOnly, "moov")).map { it.type })
    }

    @Test
    fun annexBSamplesAndCsdBecomeLengthPrefixedNalUnits() {
        val annexB = byteArrayOf(0, 0, 0, 1, 0x09, 0x10, 0, 0, 1, 0x65, 0x01, 0x02, 0)
        assertEquals(true, Fmp4Writer.looksLikeAnnexB(annexB))
        // Both the 4-byte and the 3-byte start codes become 4-byte lengths, and the trailing zero
        // byte is not counted in the last NAL's length of 3.
        assertArrayEquals(
            byteArrayOf(0, 0, 0, 2, 0x09, 0x10, 0, 0, 0, 3, 0x65, 0x01, 0x02),
            Fmp4Writer.annexBToAvcc(annexB),
        )
        // A length of 256..511 starts like a 3-byte start code; a clean length walk keeps it AVCC.
        assertEquals(false, Fmp4Writer.looksLikeAnnexB(byteArrayOf(0, 0, 1, 0) + ByteArray(256) { 0x41 }))

        // Both parameter sets in csd-0 (csd-1 empty) are found; a missing PPS gives null.
        val sps = byteArrayOf(0x67, 0x42, 0x00, 0x1E)
        val pps = byteArrayOf(0x68, 0x33)
        // csd-0 holds both sets behind start codes, and the returned pair has the start codes
        // stripped.
        val pair = Fmp4Writer.spsPpsFromCsd(byteArrayOf(0, 0, 0, 1) + sps + byteArrayOf(0, 0, 0, 1) + pps, ByteArray(0))!!
        assertArrayEquals(sps, pair.first)
        assertArrayEquals(pps, pair.second)
        assertNull(Fmp4Writer.spsPpsFromCsd(byteArrayOf(0, 0, 0, 1) + sps, ByteArray(0)))
    }
}
