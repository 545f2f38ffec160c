package com.garriria.clipper.capture

import java.io.File

/**
 * Storage figures of the capture folder, reported on every heartbeat: free and total bytes of the
 * filesystem that holds it, and whether free space is below the low watermark.
 */
object CaptureStorage {
    /** Below this much free space, storage counts as low. */
    private const val LOW_STORAGE_WATERMARK_BYTES = 2_000_000_000L

    data class Stats(
        val freeBytes: Long,
        val totalBytes: Long,
        val low: Boolean,
    )

    /** The figures for [dir], which is created first so that its filesystem can be read. */
    fun stats(dir: File): Stats {
        dir.mkdirs()
        val free = dir.usableSpace
        return Stats(
            freeBytes = free,
            totalBytes = dir.totalSpace,
            low = free < LOW_STORAGE_WATERMARK_BYTES,
        )
    }
}
