package com.garriria.clipper.capture

/** What to do with the current segment and the incoming sample. */
data class SamplePlan(
    val closeCurrent: Boolean,
    val openNew: Boolean,
    val writeSample: Boolean,
    val requestSync: Boolean,
)
