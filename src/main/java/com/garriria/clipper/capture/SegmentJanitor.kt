package com.garriria.clipper.capture

import java.io.File

/**
 * Retains only the most recent [horizonMs] of segments on disk, deleting older files.
 * The newest segment is always kept; [stop] deletes every remaining file.
 */
class SegmentJanitor(private val horizonMs: Long = 4_000L) {
    private val files = ArrayDeque<Pair<File, Long>>() // file to endedAtEpochMillis

    fun onSegment(segment: SegmentInfo) {
        files.addLast(segment.file to segment.endedAtEpochMillis)
        val cutoff = segment.endedAtEpochMillis - horizonMs
        // Only the front is pruned, which assumes segments arrive in end-time order. Example:
        // ending 10_000 with the 4_000 horizon drops files ending before 6_000.
        while (files.size > 1 && files.first().second < cutoff) {
            files.removeFirst().first.delete()
        }
    }

    fun stop() {
        while (files.isNotEmpty()) {
            files.removeFirst().first.delete()
        }
    }
}
