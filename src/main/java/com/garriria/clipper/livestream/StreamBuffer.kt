package com.garriria.clipper.livestream

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Bounded, thread-safe queue of encoded units. When the byte or unit ceiling is exceeded we
 * shed a whole video GOP at a time so the stream degrades into freeze+skip rather than a
 * corrupt, undecodable tail.
 */
class StreamBuffer(
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
    private val maxUnits: Int = DEFAULT_MAX_UNITS,
) {
    /** A buffered unit: either a video AU or an audio frame. */
    sealed interface Au {
        val size: Int
        val ptsUs: Long

        class Video(
            val data: ByteArray,
            override val ptsUs: Long,
            /** A valid GOP-drop boundary and a decodable stream start. */
            val keyframe: Boolean,
        ) : Au {
            override val size: Int get() = data.size
        }

        class Audio(val data: ByteArray, override val ptsUs: Long) : Au {
            override val size: Int get() = data.size
        }
    }

    private val lock = ReentrantLock()
    private val notEmpty = lock.newCondition()
    private val queue = ArrayDeque<Au>()
    private var bytes = 0L

    /** Current buffered bytes (live gauge for the UI). */
    @Volatile
    var depthBytes: Long = 0L
        private set

    /**
     * Set when the whole video backlog was shed: the next video AU drained must be a
     * keyframe or the viewer decodes garbage.
     */
    @Volatile
    var needKeyframe: Boolean = false

    /** Cumulative video presentation time lost to drops. */
    @Volatile
    var droppedVideoUs: Long = 0L
        private set

    /** Current buffered units (live gauge for the UI). */
    @Volatile
    var depthUnits: Int = 0
        private set

    /** Appends a unit; sheds whole GOPs (to the next keyframe) when either ceiling is hit. */
    fun offer(au: Au) {
        lock.withLock {
            queue.addLast(au)
            bytes += au.size
            // One GOP drop may not get under a ceiling, so this repeats until both ceilings hold
            // or no GOP boundary is left.
            while (bytes > maxBytes || queue.size > maxUnits) {
                if (!dropOldestGop()) {
                    // Nothing droppable up to the tail (the buffer now holds one GOP):
                    // heavily back-pressured. Shed the whole video backlog, reset the queue to
                    // audio only, and demand a keyframe.
                    clearVideoLocked()
                    // Audio is kept, so the queue may still exceed a ceiling. The break stops the
                    // loop, since dropOldestGop would keep returning false.
                    break
                }
            }
            publishLocked()
            notEmpty.signalAll()
        }
    }

    /** Returns the oldest unit, waiting up to [timeoutMs] for one to arrive; null on timeout. */
    fun poll(timeoutMs: Long): Au? {
        lock.withLock {
            if (queue.isEmpty()) {
                try {
                    notEmpty.await(timeoutMs, TimeUnit.MILLISECONDS)
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag so callers can still see the interrupt.
                    Thread.currentThread().interrupt()
                    return null
                }
            }
            // A timeout or spurious wakeup can leave the queue empty. There is only one wait, so
            // this then returns null.
            val au = queue.removeFirstOrNull() ?: return null
            bytes -= au.size
            publishLocked()
            return au
        }
    }

    /** Discards everything. */
    fun clear() {
        lock.withLock {
            queue.clear()
            // needKeyframe and droppedVideoUs are left as they are.
            bytes = 0
            publishLocked()
        }
    }

    /**
     * Drops the oldest complete GOP: from the front up to (not including) the next video
     * keyframe after the buffer's first video AU. Returns false if there is no such
     * boundary (single GOP in the buffer).
     */
    private fun dropOldestGop(): Boolean {
        var seenVideo = false
        var cutTo = -1
        for ((i, au) in queue.withIndex()) {
            if (au !is Au.Video) continue
            if (!seenVideo) {
                seenVideo = true
            } else if (au.keyframe) {
                cutTo = i
                break
            }
        }
        if (cutTo < 0) return false
        var firstUs = -1L
        var lastUs = -1L
        repeat(cutTo) {
            val au = queue.removeFirst()
            bytes -= au.size
            if (au is Au.Video) {
                if (firstUs < 0) firstUs = au.ptsUs
                lastUs = au.ptsUs
            }
        }
        // Dropped time is the span from first to last dropped video PTS. For example, frames at 0,
        // 33333 and 66666 µs add 66666, not the last frame's duration; a single dropped frame adds
        // nothing.
        if (firstUs >= 0 && lastUs > firstUs) droppedVideoUs += lastUs - firstUs
        return true
    }

    /** Removes all video units, keeping audio, and demands a resumption keyframe. */
    private fun clearVideoLocked() {
        var firstUs = -1L
        var lastUs = -1L
        val kept = ArrayList<Au>(queue.size)
        for (au in queue) {
            if (au is Au.Video) {
                if (firstUs < 0) firstUs = au.ptsUs
                lastUs = au.ptsUs
                bytes -= au.size
            } else {
                kept.add(au)
            }
        }
        queue.clear()
        queue.addAll(kept)
        if (firstUs >= 0 && lastUs > firstUs) droppedVideoUs += lastUs - firstUs
        needKeyframe = true
    }

    /**
     * Must be called under the lock. Readers may see the two gauges from different updates.
     */
    private fun publishLocked() {
        depthBytes = bytes
        depthUnits = queue.size
    }

    companion object {
        const val DEFAULT_MAX_BYTES = 6_000_000L
        const val DEFAULT_MAX_UNITS = 1024
    }
}
