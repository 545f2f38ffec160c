package com.garriria.clipper.upload

import java.io.File

/**
 * On-disk retention of recording spans. Each span keeps its init segment, its media segments
 * and a small `meta.properties` file describing the span.
 *
 * Layout on disk:
 * ```
 * <dir>/<span-id>/init.mp4
 * <dir>/<span-id>/segment-<epochMs>.m4s
 * <dir>/<span-id>/meta.properties
 * ```
 *
 * All mutating calls are thread-safe. [freeBytes] reports the filesystem's usable space, or null
 * if it can't be read.
 */
class SpanRetentionStore(private val dir: File) {

    /**
     * In-memory record of one span. Segments are (epochMs, byte size) pairs, and bytes is their
     * running sum.
     */
    data class RetainedSpan(
        val spanId: String,
        val spanClass: String,          // e.g. "discard" or "event"
        val originMs: Long,             // span origin, used for oldest-first ordering
        var fromMs: Long,
        var throughMs: Long,
        val installId: String = "",
        var bytes: Long = 0,
        var opened: Boolean = false,
        val location: String? = null,   // optional free-text location
        val segments: MutableList<Pair<Long, Int>> = mutableListOf(),
        var drained: Boolean = false,
        var drainFailCount: Int = 0,
        var drainCooldownUntilMs: Long = 0,
    )

    private val lock = Any()
    private val spans = HashMap<String, RetainedSpan>()
    private var totalBytesInternal = 0L
    private var discardBytesInternal = 0L

    /** Number of evicted non-discard spans that had not been drained yet; bumped by [evictSpan]. */
    @Volatile var undrainedEvictions = 0
        private set

    /**
     * The root directory exists before any span directory is created under it.
     */
    init { dir.mkdirs() }

    val totalBytes get() = synchronized(lock) { totalBytesInternal }
    val discardBytes get() = synchronized(lock) { discardBytesInternal }
    val discardSpanCount get() = synchronized(lock) { spans.values.count { it.spanClass == "discard" } }

    /** Register a span (origin, class, install id). Only the first registration wins; later calls are no-ops. */
    fun register(spanId: String, spanClass: String, originMs: Long, installId: String = "",
                 opened: Boolean = false, location: String? = null) {
        val snap = synchronized(lock) {
            // This return leaves register itself, so a repeat registration writes no meta file.
            if (spans.containsKey(spanId)) return  // only first registration wins
            registerLocked(spanId, spanClass, originMs, installId, opened, location)
            metaSnapshot(spans[spanId]!!)
        }
        writeMeta(snap)
    }

    /** Flip the span's `opened` flag to true (idempotent). O(1) meta update, no data movement. */
    fun markOpened(spanId: String) {
        // Meta is rewritten even when the flag was already set.
        val snap = synchronized(lock) {
            val s = spans[spanId] ?: return
            if (!s.opened) s.opened = true
            metaSnapshot(s)
        }
        writeMeta(snap)
    }

    fun markDrained(spanId: String) {
        val snap = synchronized(lock) {
            val s = spans[spanId] ?: return
            // A successful drain clears any backoff state left from earlier deferrals.
            s.drained = true
            s.drainFailCount = 0
            s.drainCooldownUntilMs = 0
            metaSnapshot(s)
        }
        writeMeta(snap)
    }

    fun recordDrainDeferred(spanId: String, nowMs: Long) {
        val snap = synchronized(lock) {
            val s = spans[spanId] ?: return
            s.drainFailCount++
            s.drainCooldownUntilMs = nowMs + (DRAIN_BACKOFF_BASE_MS * s.drainFailCount)
                .coerceAtMost(DRAIN_BACKOFF_MAX_MS)
            metaSnapshot(s)
        }
        writeMeta(snap)
    }

    /** Called with synchronized lock held. */
    private fun registerLocked(spanId: String, spanClass: String, originMs: Long,
                               installId: String, opened: Boolean = false,
                               location: String? = null) {
        if (spans.containsKey(spanId)) return
        spans[spanId] = RetainedSpan(spanId, spanClass, originMs, originMs, originMs, installId,
            opened = opened, location = location)
    }

    /** Retain one finished segment's bytes. If the span wasn't registered yet, it is registered
     *  as an "event" span and its meta file is written after the byte counts are updated. */
    fun retainSegment(spanId: String, epochMs: Long, durationMs: Long, data: ByteArray) {
        val spanDir = File(dir, spanId).also { it.mkdirs() }
        // The file is written before any counters change, so a failed write leaves the registry
        // and byte totals untouched.
        try { File(spanDir, "segment-$epochMs.m4s").writeBytes(data) }
        catch (_: Exception) { return }

        var newSpanSnap: RetainedSpan? = null
        synchronized(lock) {
            val meta = spans[spanId] ?: run {
                // An implicitly registered span takes this segment's epoch as its origin, from and
                // through, with an empty install id.
                registerLocked(spanId, "event", epochMs, "")
                spans[spanId]!!.also { newSpanSnap = metaSnapshot(it) }
            }
            // Count the data bytes under the lock so the totals stay consistent.
            meta.segments.add(epochMs to data.size)
            meta.bytes += data.size
            meta.throughMs = maxOf(meta.throughMs, epochMs + durationMs)
            totalBytesInternal += data.size
            if (meta.spanClass == "discard") discardBytesInternal += data.size
        }
        // Write meta for a newly registered span outside the lock.
        newSpanSnap?.let { writeMeta(it) }
    }

    /** Store the init segment once per span. */
    fun storeInit(spanId: String, init: ByteArray) {
        try {
            File(dir, spanId).also { it.mkdirs() }
            val f = File(File(dir, spanId), "init.mp4")
            // The first stored init wins, and later calls for the same span never overwrite it.
            if (!f.exists()) f.writeBytes(init)
        } catch (_: Exception) {}
    }

    /** A meta-only copy (segments omitted), safe to serialize to disk after the lock is released. */
    private fun metaSnapshot(span: RetainedSpan) = span.copy(segments = mutableListOf())

    private fun writeMeta(span: RetainedSpan) {
        try {
            val spanDir = File(dir, span.spanId).also { it.mkdirs() }
            val sb = StringBuilder()
                .append("span_class=${span.spanClass}\n")
                .append("origin_ms=${span.originMs}\n")
                .append("install_id=${span.installId}\n")
                .append("opened=${span.opened}\n")
                .append("drained=${span.drained}\n")
                .append("drain_fail_count=${span.drainFailCount}\n")
                .append("drain_cooldown_until_ms=${span.drainCooldownUntilMs}\n")
            // When location is null no line is written, and reading it back yields null again.
            span.location?.let { sb.append("location=$it\n") }
            File(spanDir, META_NAME).writeText(sb.toString())
        } catch (_: Exception) {}
    }

    private fun readMeta(spanDir: File): Map<String, String> = try {
        File(spanDir, META_NAME).readLines().mapNotNull { line ->
            val i = line.indexOf('=')
            // A line with no '=', or one that starts with '=', is skipped. Only the first '='
            // splits, so a value may itself contain '='.
            if (i > 0) line.substring(0, i) to line.substring(i + 1) else null
        }.toMap()
    } catch (_: Exception) { emptyMap() }

    /** Evict a whole span's files + registry entry. Returns bytes freed. */
    fun evictSpan(spanId: String): Long {
        val freed = synchronized(lock) {
            val s = spans.remove(spanId) ?: return 0L
            totalBytesInternal -= s.bytes
            if (s.spanClass == "discard") discardBytesInternal -= s.bytes
            else if (!s.drained) undrainedEvictions++
            s.bytes
        }
        // The span has already left the registry, so it is no longer visible by the time its files
        // go.
        File(dir, spanId).deleteRecursively()
        return freed
    }

    /** Drop every segment of [spanId] older than [keepFromMs] and move the span's fromMs to the
     *  first kept segment. If nothing remains at or after [keepFromMs], the whole span is evicted.
     *  Returns the bytes reclaimed; a missing span reclaims nothing. */
    fun trimHead(spanId: String, keepFromMs: Long): Long {
        val spanDir = File(dir, spanId)
        val removedSegments = mutableListOf<Long>()
        var selfEvicted = false
        val freed = synchronized(lock) {
            val s = spans[spanId] ?: return 0L
            var reclaimed = 0L
            val kept = mutableListOf<Pair<Long, Int>>()
            for ((epochMs, size) in s.segments) {
                if (epochMs < keepFromMs) {
                    reclaimed += size
                    removedSegments.add(epochMs)
                } else {
                    kept.add(epochMs to size)
                }
            }
            s.segments.clear()
            s.segments.addAll(kept)
            s.bytes -= reclaimed
            // With nothing kept, fromMs collapses to throughMs and the span is dropped from the
            // registry just below.
            s.fromMs = if (kept.isEmpty()) s.throughMs else kept.first().first
            totalBytesInternal -= reclaimed
            if (s.spanClass == "discard") discardBytesInternal -= reclaimed
            if (kept.isEmpty()) {
                spans.remove(spanId)
                selfEvicted = true
            }
            reclaimed
        }
        // File deletion runs after the lock is released, so disk I/O never blocks other callers.
        for (epochMs in removedSegments) {
            File(spanDir, "segment-$epochMs.m4s").delete()
        }
        if (selfEvicted) {
            spanDir.deleteRecursively()
        }
        return freed
    }

    /** All registered spans (copies with their own segment lists). */
    fun spans(): List<RetainedSpan> = synchronized(lock) {
        // Each copy gets its own segment list, so callers changing it never touch the store's
        // state.
        spans.values.map { it.copy(segments = it.segments.toMutableList()) }
    }

    fun get(spanId: String): RetainedSpan? = synchronized(lock) {
        spans[spanId]?.let { it.copy(segments = it.segments.toMutableList()) }
    }

    /** Snapshot of the backlog: undrained span count, bytes and oldest origin, plus the wall span
     *  of all spans and of the undrained ones. */
    fun backlog(): SpanBacklog = synchronized(lock) {
        var count = 0
        var bytes = 0L
        var oldest = 0L
        var wallMs = 0L
        var totalWallMs = 0L
        for (s in spans.values) {
            // A window with throughMs before fromMs counts as zero rather than reducing the
            // totals.
            val windowMs = (s.throughMs - s.fromMs).coerceAtLeast(0)
            totalWallMs += windowMs
            if (!s.drained) {
                count++; bytes += s.bytes; wallMs += windowMs
                // An oldest value of 0 means no undrained span has been seen yet.
                if (oldest == 0L || s.originMs < oldest) oldest = s.originMs
            }
        }
        SpanBacklog(count, bytes, oldest, totalWallMs, wallMs)
    }

    /** Free bytes on the retention filesystem, or null if it can't be read. */
    fun freeBytes(): Long? = try {
        dir.usableSpace
    } catch (_: Exception) { null }

    /** Read back a single segment's bytes, or null if missing/unreadable. */
    fun readSegment(spanId: String, epochMs: Long): ByteArray? = try {
        val f = File(File(dir, spanId), "segment-$epochMs.m4s")
        if (f.exists()) f.readBytes() else null
    } catch (_: Exception) { null }

    /** Read back a span's init segment, or null. */
    fun readInit(spanId: String): ByteArray? = try {
        val f = File(File(dir, spanId), "init.mp4")
        if (f.exists()) f.readBytes() else null
    } catch (_: Exception) { null }

    /** Rebuild the registry from the directory tree on app restart.
     *  [spanClasses] and [origins] are fallbacks; a span's own meta.properties values win. */
    fun rebuild(spanClasses: Map<String, String> = emptyMap(), origins: Map<String, Long> = emptyMap()) {
        synchronized(lock) {
            // Counters and map are reset first so a rebuild replaces the registry rather than
            // adding to it. If listFiles fails, the store is left empty.
            spans.clear()
            totalBytesInternal = 0L
            discardBytesInternal = 0L
            val dirs = dir.listFiles() ?: return
            for (spanDir in dirs) {
                if (!spanDir.isDirectory) continue
                val segs = mutableListOf<Pair<Long, Int>>()
                for (f in spanDir.listFiles().orEmpty()) {
                    val n = f.name
                    if (n.startsWith("segment-") && n.endsWith(".m4s")) {
                        val ms = n.removePrefix("segment-").removeSuffix(".m4s").toLongOrNull() ?: continue
                        segs.add(ms to f.length().toInt())
                    }
                }
                // A directory with no parseable segment files is not registered, even if it holds
                // init.mp4 or meta.properties, and its files stay on disk.
                if (segs.isEmpty()) continue
                // Segments are sorted by epoch so first and last give the span's range and
                // trimHead keeps the earliest surviving segment first.
                segs.sortBy { it.first }
                val spanId = spanDir.name
                val meta = readMeta(spanDir)
                // meta.properties is the source of truth; fall back to the hints only
                // when a value is absent.
                val cls = meta["span_class"] ?: spanClasses[spanId] ?: "event"
                val origin = meta["origin_ms"]?.toLongOrNull() ?: origins[spanId] ?: segs.first().first
                val installId = meta["install_id"] ?: ""
                val opened = meta["opened"]?.toBoolean() ?: false
                val drained = meta["drained"]?.toBoolean() ?: false
                val drainFailCount = meta["drain_fail_count"]?.toIntOrNull() ?: 0
                val drainCooldownUntilMs = meta["drain_cooldown_until_ms"]?.toLongOrNull() ?: 0L
                val location = meta["location"]
                val total = segs.sumOf { it.second.toLong() }
                val avgDur = if (segs.size > 1)
                    // Segment length is estimated from the spacing of the stored epochs, e.g.
                    // segments at 0, 2000 and 4000 give 2000 ms, so through = 6000. A lone segment
                    // is assumed to last 1000 ms.
                    maxOf(1L, (segs.last().first - segs.first().first) / (segs.size - 1)) else 1000L
                val from = segs.first().first
                val through = segs.last().first + avgDur
                spans[spanId] = RetainedSpan(
                    spanId, cls, origin, from, through,
                    installId, total, opened, location, segs.toMutableList(),
                    drained, drainFailCount, drainCooldownUntilMs,
                )
                totalBytesInternal += total
                if (cls == "discard") discardBytesInternal += total
            }
        }
    }

    private companion object {
        const val META_NAME = "meta.properties"
        const val DRAIN_BACKOFF_BASE_MS = 60_000L        // 1 min
        const val DRAIN_BACKOFF_MAX_MS = 30 * 60_000L    // 30 min cap
    }
}
