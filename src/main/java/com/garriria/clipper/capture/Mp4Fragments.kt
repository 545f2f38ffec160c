package com.garriria.clipper.capture

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * Splits a fragmented MP4 into an init portion (every byte before the first
 * moof) and media bytes (moof+mdat repeated), patching moof headers on the way
 * so the media can be stored and reassembled per segment.
 *
 * Operates on whole boxes only and never re-encodes — a few header-field
 * patches in the media run. mdat bodies pass through byte-for-byte.
 */
object Mp4Fragments {

    class Split(
        val init: ByteArray,
        val media: ByteArray,
        /** Per-track decode time bases to pass to the next split. */
        val nextBases: Map<Int, Long>,
    )

    class Streamed(
        /** Bytes before the first moof, or null when not requested. */
        val init: ByteArray?,
        val nextBases: Map<Int, Long>,
    )

    @Throws(IOException::class)
    fun split(input: ByteArray, bases: Map<Int, Long>): Split {
        /**
         * Copying keeps the caller's array unchanged even though the clamping pass below writes
         * into it.
         */
        val data = input.copyOf() // splitTo patches sample durations in place
        val media = ByteArrayOutputStream(data.size)
        val s = splitTo(data, data.size, bases, media, wantInit = true)
        return Split(s.init!!, media.toByteArray(), s.nextBases)
    }

    private class Box(val type: String, val start: Int, val size: Int)

    private fun walk(data: ByteArray, start: Int, end: Int): List<Box> {
        val bb = ByteBuffer.wrap(data)
        val out = ArrayList<Box>()
        var off = start
        while (off + 8 <= end) {
            var size: Long = bb.getInt(off).toLong() and 0xffffffffL
            val type = String(data, off + 4, 4, Charsets.US_ASCII)
            // Size 1 means a 64-bit largesize follows the type. Size 0 ("to end of file") fails
            // the check below.
            if (size == 1L) {
                if (off + 16 > end) break
                size = bb.getLong(off + 8)
            }
            // Stops at the first truncated or malformed box. Any bytes after it are ignored, so
            // size.toInt() always fits.
            if (size < 8 || size > (end - off).toLong()) break
            out.add(Box(type, off, size.toInt()))
            off += size.toInt()
        }
        return out
    }

    /**
     * Streaming split: rewritten moof and mdat bytes are written to [out] box
     * by box. [wantInit] controls whether init bytes are copied at all.
     */
    @Throws(IOException::class)
    fun splitTo(
        data: ByteArray,
        length: Int,
        bases: Map<Int, Long>,
        out: OutputStream,
        wantInit: Boolean,
    ): Streamed {
        // Patch in place BEFORE anything is copied: any anomalously long
        // first-sample duration in a fragment is clamped to the median sample
        // duration.
        clampFragmentStarts(data, length)
        val boxes = walk(data, 0, length)
        // Throws NoSuchElementException when the data holds no moof.
        val firstMoof = boxes.first { it.type == "moof" }
        val init = if (wantInit) data.copyOfRange(0, firstMoof.start) else null
        // Seeded from bases, so injected tfdts continue the previous split's timeline. The
        // returned map becomes the next call's bases.
        val running = HashMap(bases)
        // Only moof and mdat boxes reach out. Any other box after the first moof is dropped.
        for (b in boxes) {
            when (b.type) {
                "moof" -> out.write(rewriteMoof(data, b, bases, running))
                "mdat" -> out.write(data, b.start, b.size)
            }
        }
        return Streamed(init, running)
    }

    private const val FIRST_SAMPLE_CLAMP_RATIO = 2.5

    /**
     * Runs before any copy, so the init bytes, the media bytes and trafDuration all see the
     * clamped durations. Example: durations 3000,1000,1000,1000 give sorted [1000,1000,1000,3000]
     * and median 1000; 3000 > 2500, so the first duration becomes 1000.
     */
    private fun clampFragmentStarts(data: ByteArray, length: Int) {
        val bb = ByteBuffer.wrap(data)
        for (moof in walk(data, 0, length)) {
            if (moof.type != "moof") continue
            for (traf in walk(data, moof.start + 8, moof.start + moof.size)) {
                if (traf.type != "traf") continue
                for (trun in walk(data, traf.start + 8, traf.start + traf.size)) {
                    if (trun.type != "trun") continue
                    val flags = bb.getInt(trun.start + 8) and 0xffffff
                    val count = bb.getInt(trun.start + 12)
                    // Needs per-sample durations and at least three samples for a meaningful
                    // median. This also skips a negative count.
                    if (flags and 0x100 == 0 || count < 3) continue
                    // Skips data_offset (0x1) and first_sample_flags (0x4) to reach the first
                    // entry. The duration is the first field of each entry, and per is the entry
                    // stride.
                    var d = trun.start + 16
                    if (flags and 0x1 != 0) d += 4
                    if (flags and 0x4 != 0) d += 4
                    val per = (if (flags and 0x100 != 0) 4 else 0) +
                        (if (flags and 0x200 != 0) 4 else 0) +
                        (if (flags and 0x400 != 0) 4 else 0) +
                        (if (flags and 0x800 != 0) 4 else 0)
                    // The Long product keeps a huge count from overflowing. A trun whose table
                    // runs past its box is left alone.
                    if (count.toLong() * per > (trun.start + trun.size - d).toLong()) continue
                    val durs = LongArray(count) { bb.getInt(d + it * per).toLong() and 0xffffffffL }
                    // For an even count this picks the upper of the two middle values.
                    val median = durs.sorted()[count / 2]
                    if (median > 0 && durs[0] > median * FIRST_SAMPLE_CLAMP_RATIO) {
                        bb.putInt(d, median.toInt())
                    }
                }
            }
        }
    }

    private fun trafDuration(data: ByteArray, traf: Box): Long {
        val bb = ByteBuffer.wrap(data)
        val kids = walk(data, traf.start + 8, traf.start + traf.size)
        val tfhd = kids.first { it.type == "tfhd" }
        val tfFlags = bb.getInt(tfhd.start + 8) and 0xffffff
        // Skips version/flags and track_id. Then base_data_offset (8 bytes) and
        // sample_description_index (4 bytes) precede default_sample_duration.
        var p = tfhd.start + 16
        if (tfFlags and 0x1 != 0) p += 8
        if (tfFlags and 0x2 != 0) p += 4
        // Without per-sample or tfhd default durations a trun adds 0 to the sum.
        val defDur = if (tfFlags and 0x8 != 0) bb.getInt(p).toLong() and 0xffffffffL else 0L
        var sum = 0L
        for (trun in kids) {
            if (trun.type != "trun") continue
            val tf = bb.getInt(trun.start + 8) and 0xffffff
            val count = bb.getInt(trun.start + 12)
            var off = trun.start + 16
            if (tf and 0x1 != 0) off += 4
            if (tf and 0x4 != 0) off += 4
            val per = (if (tf and 0x100 != 0) 4 else 0) +
                (if (tf and 0x200 != 0) 4 else 0) +
                (if (tf and 0x400 != 0) 4 else 0) +
                (if (tf and 0x800 != 0) 4 else 0)
            if (count < 0 || count.toLong() * per > (trun.start + trun.size - off).toLong()) continue
            for (i in 0 until count) {
                sum += if (tf and 0x100 != 0) {
                    bb.getInt(off + i * per).toLong() and 0xffffffffL
                } else defDur
            }
        }
        return sum
    }

    /**
     * Rebases one moof: injects a baseMediaDecodeTime box (version 1, 64-bit)
     * into any traf missing one, makes every tfhd that carried a
     * base_data_offset moof-relative (flag 0x20000), and patches the trun
     * data_offsets for the shifted payload. [fileBases] is added to existing
     * tfdt values; [running] accumulates per-track decode time across
     * fragments and seeds injected tfdts.
     */
    private fun rewriteMoof(
        data: ByteArray,
        moof: Box,
        fileBases: Map<Int, Long>,
        running: HashMap<Int, Long>,
    ): ByteArray {
        val src = ByteBuffer.wrap(data)
        val trafs = walk(data, moof.start + 8, moof.start + moof.size)
            .filter { it.type == "traf" }
        // +20 per traf for an injected tfdt v1; -8 per tfhd that drops its
        // base_data_offset (the fields carrying the absolute file offset).
        var growth = 0
        for (traf in trafs) {
            val kids = walk(data, traf.start + 8, traf.start + traf.size)
            // 20 = size(4) + type(4) + version/flags(4) + 64-bit time(8).
            if (kids.none { it.type == "tfdt" }) growth += 20
            val tfhd = kids.first { it.type == "tfhd" }
            val tfFlags = src.getInt(tfhd.start + 8)
            if (tfFlags and 0x1 != 0) growth -= 8
        }
        val out = ByteArray(moof.size + growth)
        val dst = ByteBuffer.wrap(out)
        var w = 0          // write cursor in out
        var r = moof.start // read cursor in data

        fun copyTo(until: Int) {
            data.copyInto(out, destinationOffset = w, startIndex = r, endIndex = until)
            w += until - r
            r = until
        }

        copyTo(moof.start + 8) // moof header; size patched below
        dst.putInt(0, moof.size + growth)

        for (traf in trafs) {
            copyTo(traf.start + 8) // traf header; size patched below
            val trafSizePos = w - 8
            val kids = walk(data, traf.start + 8, traf.start + traf.size)
            val tfhd = kids.first { it.type == "tfhd" }
            val existingTfdt = kids.firstOrNull { it.type == "tfdt" }

            var trafDelta = 0
            if (existingTfdt == null) trafDelta += 20
            val tfFlags = src.getInt(tfhd.start + 8) and 0xffffff
            if (tfFlags and 0x1 != 0) trafDelta -= 8
            dst.putInt(trafSizePos, traf.size + trafDelta)

            // tfhd: copy from size field, drop base_data_offset, set 0x20000.
            val trackId = src.getInt(tfhd.start + 12)
            // Rewrites the 16-byte tfhd header. It clears 0x1 and sets default-base-is-moof
            // (0x20000), then skips the 8 source bytes of base_data_offset.
            if (tfFlags and 0x1 != 0) {
                copyTo(tfhd.start)
                dst.putInt(w, tfhd.size - 8)
                out[w + 4] = 't'.code.toByte(); out[w + 5] = 'f'.code.toByte()
                out[w + 6] = 'h'.code.toByte(); out[w + 7] = 'd'.code.toByte()
                dst.putInt(w + 8, (tfFlags and 0x1.inv()) or 0x20000)
                dst.putInt(w + 12, trackId)
                w += 16
                r = tfhd.start + 24 // skip version/flags/track_id/base_data_offset
                copyTo(tfhd.start + tfhd.size)
            } else {
                copyTo(tfhd.start + tfhd.size)
            }

            if (existingTfdt == null) {
                // Inject tfdt v1 so decode times are explicit.
                dst.putInt(w, 20)
                out[w + 4] = 't'.code.toByte(); out[w + 5] = 'f'.code.toByte()
                out[w + 6] = 'd'.code.toByte(); out[w + 7] = 't'.code.toByte()
                dst.putInt(w + 8, 1 shl 24) // version 1, flags 0
                // Reads running before this traf's duration is added, so the value is the decode
                // time of this traf's first sample.
                dst.putLong(w + 12, running[trackId] ?: 0)
                w += 20
                // Copy traf remainder untouched.
                copyTo(traf.start + traf.size)
            } else {
                // Existing tfdt (v0 or v1): copy traf, patch time base.
                copyTo(traf.start + traf.size)
                // Measured back from the traf end. This relies on tfhd, the only box that changes
                // size, preceding tfdt.
                val tfdtTimePos = w - (traf.start + traf.size - existingTfdt.start) + 12
                val version = out[tfdtTimePos - 4].toInt()
                val fileBase = fileBases[trackId] ?: 0L
                if (version == 1) {
                    dst.putLong(tfdtTimePos, dst.getLong(tfdtTimePos) + fileBase)
                } else {
                    // A version 0 time is 32 bits, so the sum wraps when it overflows.
                    dst.putInt(tfdtTimePos, (dst.getInt(tfdtTimePos) + fileBase).toInt())
                }
            }

            // Advances even when an existing tfdt was used. running tracks summed durations, not
            // tfdt values.
            running[trackId] = (running[trackId] ?: 0L) + trafDuration(data, traf)
        }
        copyTo(moof.start + moof.size)

        if (growth != 0) {
            // Shift every trun data_offset present by `growth`, since the moof
            // size changed by that many bytes.
            val nmoof = walk(out, 0, out.size).first { it.type == "moof" }
            for (traf in walk(out, nmoof.start + 8, nmoof.start + nmoof.size)
                .filter { it.type == "traf" }) {
                for (trun in walk(out, traf.start + 8, traf.start + traf.size)
                    .filter { it.type == "trun" }) {
                    // data_offset sits after version/flags (offset 8) and sample_count (offset
                    // 12). Only truns with flag 0x1 carry one.
                    val f = dst.getInt(trun.start + 8)
                    if (f and 0x1 != 0) {
                        dst.putInt(trun.start + 16, dst.getInt(trun.start + 16) + growth)
                    }
                }
            }
        }
        return out
    }

    /**
     * Rebases every tfdt in [media] to start at zero, using and updating [base]
     * (per-track timeline origin; the first value seen for a track becomes its
     * origin). Values below the origin are clamped to zero.
     */
    fun rebaseTfdt(media: ByteArray, base: MutableMap<Int, Long>): ByteArray {
        val out = media.copyOf()
        val bb = ByteBuffer.wrap(out)
        for (moof in walk(out, 0, out.size).filter { it.type == "moof" }) {
            for (traf in walk(out, moof.start + 8, moof.start + moof.size).filter { it.type == "traf" }) {
                val kids = walk(out, traf.start + 8, traf.start + traf.size)
                val tfhd = kids.firstOrNull { it.type == "tfhd" } ?: continue
                val tfdt = kids.firstOrNull { it.type == "tfdt" } ?: continue
                val id = bb.getInt(tfhd.start + 12)
                // tfdt payload starts: version(1) + flags(3) + baseMediaTime(4|8).
                val vpos = tfdt.start + 12
                // The version byte follows size and type. Example: the first tfdt 90000 sets the
                // origin, 93000 becomes 3000, and 80000 clamps to 0.
                if (out[tfdt.start + 8].toInt() == 1) {
                    val t = bb.getLong(vpos)
                    // base is shared across calls, so later segments of a track keep the first
                    // segment's origin.
                    val b0 = base.getOrPut(id) { t }
                    bb.putLong(vpos, if (t >= b0) t - b0 else 0L)
                } else {
                    val t = bb.getInt(vpos).toLong() and 0xffffffffL
                    val b0 = base.getOrPut(id) { t }
                    val rebased = if (t >= b0) t - b0 else 0L
                    // The result is never above t, so it fits the unsigned 32-bit field.
                    bb.putInt(vpos, rebased.toInt())
                }
            }
        }
        return out
    }
}
