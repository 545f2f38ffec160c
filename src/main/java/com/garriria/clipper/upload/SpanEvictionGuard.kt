package com.garriria.clipper.upload

import android.util.Log

/**
 * Keeps retained span footage from filling the device. Told after each retained segment
 * ([maybeNotify]), it checks the [SpanRetentionStore] and frees footage, oldest first:
 *
 * - discard (dataset) footage over [discardCapBytes] goes whatever the free space;
 * - below [lowWatermarkBytes] of free space, discard spans and then spans already drained to the
 *   server go until free space would reach [recoveryTargetBytes];
 * - still below [criticalWatermarkBytes], undrained spans go too: whole spans, except the newest,
 *   which is trimmed from its head so the footage being recorded now is kept.
 *
 * Undrained spans lost this way are counted by the store ([SpanRetentionStore.undrainedEvictions]);
 * the guard logs the count whenever it grows.
 */
class SpanEvictionGuard(
    private val store: SpanRetentionStore,
    private val lowWatermarkBytes: Long = LOW_WATERMARK_BYTES,
    private val recoveryTargetBytes: Long = lowWatermarkBytes * 2,
    private val criticalWatermarkBytes: Long = CRITICAL_WATERMARK_BYTES,
    private val discardCapBytes: Long = DISCARD_CAP_BYTES,
) {
    private var reportedUndrainedEvictions = 0

    @Synchronized
    fun maybeNotify() {
        if (store.discardBytes > discardCapBytes) {
            for (s in oldestFirst { it.spanClass == CLASS_DISCARD }) {
                if (store.discardBytes <= discardCapBytes) break
                Log.d(TAG, "discard footage over cap: evicting span ${s.spanId}")
                store.evictSpan(s.spanId)
            }
        }
        // Unreadable free space: nothing to go on.
        val free = store.freeBytes() ?: return
        if (free < lowWatermarkBytes) {
            // Freed bytes are added to the estimate; the filesystem may release them later.
            var estimate = free
            val evictable = oldestFirst { it.spanClass == CLASS_DISCARD } +
                oldestFirst { it.spanClass != CLASS_DISCARD && it.drained }
            for (s in evictable) {
                if (estimate >= recoveryTargetBytes) break
                Log.d(TAG, "storage low: evicting span ${s.spanId}")
                estimate += store.evictSpan(s.spanId)
            }
            if (estimate < criticalWatermarkBytes) {
                val undrained = oldestFirst { it.spanClass != CLASS_DISCARD && !it.drained }
                for (s in undrained) {
                    if (estimate >= recoveryTargetBytes) break
                    estimate += if (s === undrained.last()) {
                        trimNewest(s, recoveryTargetBytes - estimate)
                    } else {
                        Log.w(TAG, "storage critical: evicting undrained span ${s.spanId}")
                        store.evictSpan(s.spanId)
                    }
                }
            }
        }
        val lost = store.undrainedEvictions
        if (lost > reportedUndrainedEvictions) {
            reportedUndrainedEvictions = lost
            Log.w(TAG, "$lost undrained span(s) evicted for storage so far; their footage never reached the server")
        }
    }

    /** Drops the oldest segments of [s] until [needed] bytes are freed, keeping its last segment. */
    private fun trimNewest(s: SpanRetentionStore.RetainedSpan, needed: Long): Long {
        val segments = s.segments.sortedBy { it.first }
        var freed = 0L
        var keepFrom: Long? = null
        for (i in 0 until segments.size - 1) {
            freed += segments[i].second
            keepFrom = segments[i + 1].first
            if (freed >= needed) break
        }
        val cut = keepFrom ?: return 0L
        Log.w(TAG, "storage critical: trimming span ${s.spanId} to footage from $cut")
        return store.trimHead(s.spanId, cut)
    }

    private fun oldestFirst(filter: (SpanRetentionStore.RetainedSpan) -> Boolean) =
        store.spans().filter(filter).sortedBy { it.originMs }

    private companion object {
        const val TAG = "SpanEvictionGuard"
        const val CLASS_DISCARD = "discard"
        const val LOW_WATERMARK_BYTES = 2_000_000_000L
        const val CRITICAL_WATERMARK_BYTES = 750_000_000L
        const val DISCARD_CAP_BYTES = 8_000_000_000L
    }
}
