/*
 * Checks the text HlsPlaylistWriter produces for a VOD playlist and for an open event playlist
 * over the same two fMP4 segments, whose durations are given in microseconds.
 */
package com.garriria.clipper.media

import org.junit.Assert.assertEquals
import org.junit.Test

class HlsPlaylistWriterTest {
    private val segments = listOf(
        HlsPlaylistWriter.SegmentEntry("segment-00001.m4s", 2_500_000),
        HlsPlaylistWriter.SegmentEntry("segment-00002.m4s", 1_033_333),
    )

    @Test
    fun vodPlaylistListsSegmentsWithTargetFromLongestAndEndlist() {
        // The longest entry, 2,500,000 µs, gives a target of 3; durations print in seconds with
        // three decimals, so 1,033,333 becomes 1.033.
        val expected = """
            #EXTM3U
            #EXT-X-VERSION:7
            #EXT-X-TARGETDURATION:3
            #EXT-X-MAP:URI="init.mp4"
            #EXT-X-PLAYLIST-TYPE:VOD
            #EXTINF:2.500,
            segment-00001.m4s
            #EXTINF:1.033,
            segment-00002.m4s
            #EXT-X-ENDLIST
        """.trimIndent() + "\n"
        assertEquals(expected, HlsPlaylistWriter.vodPlaylist("init.mp4", segments))
    }

    @Test
    fun openEventPlaylistUsesLargerHintAndHasNoEndlist() {
        // A hint of 6 is above the 3 the longest segment would give, and the target line shows 6.
        val text = HlsPlaylistWriter.livePlaylist("init.mp4", segments, targetDurationHintSeconds = 6, ended = false)
        val lines = text.lines()
        assertEquals("#EXT-X-TARGETDURATION:6", lines[2])
        assertEquals(listOf("#EXT-X-PLAYLIST-TYPE:EVENT", "#EXT-X-MEDIA-SEQUENCE:0"), lines.subList(4, 6))
        // With ended false, the last non-empty line is the final segment's URI and no ENDLIST
        // follows.
        assertEquals("segment-00002.m4s", lines.last { it.isNotEmpty() })
    }
}
