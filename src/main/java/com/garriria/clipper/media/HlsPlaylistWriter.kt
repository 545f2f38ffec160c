package com.garriria.clipper.media

import java.util.Locale
import kotlin.math.ceil

/**
 * Pure-Kotlin writer for HLS media playlists over fMP4 segments: a VOD
 * playlist and a live/EVENT playlist.
 */
object HlsPlaylistWriter {

    /** One media segment to encode into a playlist: filename + true duration. */
    data class SegmentEntry(val name: String, val durationUs: Long)

    /** @param targetDurationHintSeconds Floor for EXT-X-TARGETDURATION; the
     *  longest segment's duration rounded up still wins when it is larger. */
    fun vodPlaylist(
        initName: String,
        segments: List<SegmentEntry>,
        targetDurationHintSeconds: Int = 0,
    ): String = buildString {
        header(initName, segments, targetDurationHintSeconds)
        appendLine("#EXT-X-PLAYLIST-TYPE:VOD")
        entries(segments)
        appendLine("#EXT-X-ENDLIST")
    }

    /**
     * EVENT playlist. [ended] flips it from "more coming" (no ENDLIST tag)
     * to final ("#EXT-X-ENDLIST").
     */
    fun livePlaylist(
        initName: String,
        segments: List<SegmentEntry>,
        targetDurationHintSeconds: Int,
        ended: Boolean,
    ): String = buildString {
        header(initName, segments, targetDurationHintSeconds)
        appendLine("#EXT-X-PLAYLIST-TYPE:EVENT")
        // EVENT playlists only grow by appending, so the first segment stays at sequence 0.
        appendLine("#EXT-X-MEDIA-SEQUENCE:0")
        entries(segments)
        if (ended) appendLine("#EXT-X-ENDLIST")
    }

    private fun StringBuilder.header(
        initName: String,
        segments: List<SegmentEntry>,
        targetDurationHintSeconds: Int,
    ) {
        appendLine("#EXTM3U")
        appendLine("#EXT-X-VERSION:7")
        // Computed from the same list that entries() writes, so it covers every EXTINF.
        appendLine("#EXT-X-TARGETDURATION:${targetDuration(segments, targetDurationHintSeconds)}")
        appendLine("#EXT-X-MAP:URI=\"$initName\"")
    }

    private fun StringBuilder.entries(segments: List<SegmentEntry>) {
        for (seg in segments) {
            val seconds = seg.durationUs / 1_000_000.0
            // Locale.US keeps the decimal point a dot whatever the device locale; 2_500_000 µs
            // prints as "2.500".
            appendLine("#EXTINF:${"%.3f".format(Locale.US, seconds)},")
            appendLine(seg.name)
        }
    }

    /**
     * Never below 1, even for an empty list with hint 0. Example: a longest segment of 6.2 s
     * rounds up to 7, so hint 6 gives 7 and hint 10 gives 10.
     */
    private fun targetDuration(segments: List<SegmentEntry>, hintSeconds: Int): Int {
        val maxDurationUs = segments.maxOfOrNull { it.durationUs } ?: 0L
        val maxCeiled = ceil(maxDurationUs / 1_000_000.0).toInt()
        return maxOf(maxCeiled, hintSeconds, 1)
    }
}
