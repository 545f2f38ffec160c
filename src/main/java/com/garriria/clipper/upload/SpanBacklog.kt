package com.garriria.clipper.upload

/**
 * The retention store's backlog: undrained spans, their bytes and the oldest undrained origin
 * (0 when there is none), plus the wall time covered by all retained spans and by the undrained
 * ones.
 */
data class SpanBacklog(
    val spanCount: Int,
    val bytes: Long,
    val oldestOriginMs: Long,
    val totalWallMs: Long,
    val undrainedWallMs: Long,
)
