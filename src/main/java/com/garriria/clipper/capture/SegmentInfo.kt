package com.garriria.clipper.capture

import java.io.File

/** A finished segment file with its start and end times. */
data class SegmentInfo(
    val file: File,
    val startedAtEpochMillis: Long,
    val endedAtEpochMillis: Long,
)
