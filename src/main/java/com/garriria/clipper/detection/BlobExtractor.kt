package com.garriria.clipper.detection

/**
 * Turns one frame's changed-cell mask into a list of blobs — connected-component stats in grid
 * space computed in a single pass: area, centroid (mean cell position), bounding box, and fill
 * ratio (area ÷ box area — thin arcs run low, compact blobs run high).
 *
 * Returns at most [maxBlobs] blobs, largest area first. Scratch buffers persist across calls and
 * are only reallocated when the grid grows.
 */
internal class BlobExtractor {

    /**
     * Example: 6 cells inside a 3×4 box give fill 6 / 12 = 0.5.
     */
    class Blob(
        val area: Int,
        val cx: Float,
        val cy: Float,
        val minCol: Int,
        val minRow: Int,
        val maxCol: Int,
        val maxRow: Int,
    ) {
        /** Area ÷ bounding-box area: 1.0 solid, tends to 0 for thin arcs. */
        val fill: Float get() = area.toFloat() / ((maxCol - minCol + 1) * (maxRow - minRow + 1))
    }

    private var visited = BooleanArray(0)
    private var floodStack = IntArray(0)

    fun extract(
        changed: BooleanArray,
        cols: Int,
        rows: Int,
        minCells: Int,
        maxBlobs: Int,
    ): List<Blob> {
        val total = cols * rows
        // The buffers only grow. When they are larger than total, only the first total entries are
        // cleared, and only those are read.
        if (visited.size < total) {
            visited = BooleanArray(total)
            // Each cell is marked visited when pushed, so it is pushed at most once, and a stack
            // of total entries never overflows.
            floodStack = IntArray(total)
        } else {
            visited.fill(false, 0, total)
        }

        val blobs = ArrayList<Blob>()
        for (start in 0 until total) {
            if (!changed[start] || visited[start]) continue

            // Flood fill — 8-connectivity so a diagonal crawl stays one component.
            var sp = 0
            floodStack[sp++] = start
            visited[start] = true

            var area = 0
            // Long sums keep the position totals from overflowing on large grids.
            var sumC = 0L
            var sumR = 0L
            // Sentinels lie outside the valid range, so the first popped cell sets all four
            // bounds.
            var minC = cols
            var minR = rows
            var maxC = -1
            var maxR = -1

            while (sp > 0) {
                val idx = floodStack[--sp]
                val r = idx / cols
                val c = idx % cols
                area++
                sumC += c
                sumR += r
                if (c < minC) minC = c
                if (c > maxC) maxC = c
                if (r < minR) minR = r
                if (r > maxR) maxR = r

                for (dr in -1..1) {
                    val nr = r + dr
                    if (nr !in 0 until rows) continue
                    for (dc in -1..1) {
                        val nc = c + dc
                        if (nc !in 0 until cols) continue
                        val ni = nr * cols + nc
                        if (changed[ni] && !visited[ni]) {
                            visited[ni] = true
                            floodStack[sp++] = ni
                        }
                    }
                }
            }

            if (area >= minCells) {
                // Example: cells (0,0), (1,0) and (2,1) give cx = 1.0 and cy ≈ 0.33.
                blobs += Blob(area, sumC.toFloat() / area, sumR.toFloat() / area, minC, minR, maxC, maxR)
            }
        }

        // The sort is stable, so blobs of equal area keep the scan order of their first cell.
        if (blobs.size > 1) blobs.sortByDescending { it.area }
        return if (blobs.size > maxBlobs) blobs.subList(0, maxBlobs) else blobs
    }
}
