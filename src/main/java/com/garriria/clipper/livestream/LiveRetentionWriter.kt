package com.garriria.clipper.livestream

import android.util.Log
import com.garriria.clipper.capture.SegmentInfo
import com.garriria.clipper.upload.SpanEvictionGuard
import com.garriria.clipper.upload.SpanRetentionStore
import java.util.UUID

/** Copies each closed broadcast segment into one locally retained span.
 *
 * The broadcast never waits on this copy. If a copy fails, or [shed] is
 * called, copying stops and the broadcast keeps going; segments already
 * copied are kept.
 *
 * Construction reserves nothing; the span is registered when the first
 * segment arrives. */
class LiveRetentionWriter(
    private val store: SpanRetentionStore,
    private val evictionGuard: SpanEvictionGuard?,
    private val installId: String,
    private val initProvider: () -> ByteArray?,
) {
    /**
     * Each writer gets a fresh span ID, so every broadcast is retained as its own span.
     */
    private val spanId = "live-${UUID.randomUUID()}"
    private var registered = false
    private var initStored = false

    @Volatile
    private var segmentsWritten = 0

    @Volatile
    private var stopped = false

    val isActive: Boolean get() = !stopped
    /**
     * Reads the store each time and returns 0 before the span is registered.
     */
    val retainedBytes: Long get() = store.get(spanId)?.bytes ?: 0L
    val segmentCount: Int get() = segmentsWritten

    /** Copies one closed segment into the broadcast span, registering the span
     *  and storing the init segment on first use. */
    fun onSegment(segment: SegmentInfo) {
        if (stopped) return
        try {
            val file = segment.file
            // A missing or empty segment is skipped without stopping, so later segments still
            // copy.
            if (!file.isFile) return // nothing landed yet
            val bytes = file.readBytes()
            if (bytes.isEmpty()) return

            // The span takes the first copied segment's start time, not the writer's creation
            // time.
            if (!registered) {
                store.register(
                    spanId = spanId,
                    spanClass = SPAN_CLASS_LIVE,
                    originMs = segment.startedAtEpochMillis,
                    installId = installId,
                )
                registered = true
                Log.i(TAG, "retaining the broadcast locally as $spanId")
            }
            // This is retried on every segment until initProvider returns bytes, so segments can
            // be retained before the init is.
            if (!initStored) {
                initProvider()?.let {
                    store.storeInit(spanId, it)
                    initStored = true
                }
            }
            // Clamped to 1 ms so equal or reversed timestamps still give a positive duration, e.g.
            // start 5000, end 5000 gives 1.
            val durationMs = (segment.endedAtEpochMillis - segment.startedAtEpochMillis).coerceAtLeast(1)
            store.retainSegment(spanId, segment.startedAtEpochMillis, durationMs, bytes)
            segmentsWritten++
            // Let the eviction guard react to the newly retained bytes.
            evictionGuard?.maybeNotify()
        } catch (e: Exception) {
            // The broadcast must outlive this. Shed and say so.
            Log.w(TAG, "local copy failed; shedding it and staying on air", e)
            // Nothing resets stopped, so after any failure this writer never copies again.
            stopped = true
        }
    }

    /** Stops copying; what was already written is kept. */
    fun shed(reason: String) {
        if (stopped) return
        stopped = true
        Log.w(TAG, "local copy shed after $segmentsWritten segment(s): $reason")
    }

    private companion object {
        const val TAG = "LiveRetentionWriter"
        const val SPAN_CLASS_LIVE = "live"
    }
}
