/*
 * Holds the identifiers, session and continuity-group positions, and previous-clip link that are
 * assigned to one queued clip.
 */
package com.garriria.clipper.upload

data class ClipContinuity(
    val clipId: String,
    val recordingSessionId: String,
    val sessionClipIndex: Int,
    val continuityGroupId: String,
    val continuityGroupClipIndex: Int,
    val continuousWithPrevious: Boolean,
    val previousClipId: String?,
    val gapFromPreviousMs: Long?,
)
