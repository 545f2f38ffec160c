package com.garriria.clipper.capture

/** What the capture loop should do after a frame is encoded, at most one action per frame. */
enum class SegmentAction {
    /** Nothing. Either the target is not yet reached or no key frame has arrived. */
    CONTINUE,

    /** Close the current segment and start a new one at this key frame. */
    ROLL,

    /** Ask the codec for a key frame soon so the current segment can roll promptly. */
    REQUEST_SYNC,

    /** Close the segment without waiting for a key frame. */
    FORCE_CLOSE,
}
