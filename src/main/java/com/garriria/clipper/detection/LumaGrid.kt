package com.garriria.clipper.detection

import android.graphics.RectF
import androidx.camera.core.ImageProxy

/**
 * Grid <-> upright coordinate helpers for camera frames: grid dimensions, a sampled luma grid read
 * off the Y plane, and mapping of grid-space bounding boxes into rotation-upright coordinates.
 *
 * [gridSizeFor] is dimensions only. [sampleLuma] averages ~[SAMPLES_PER_CELL]² luma subsamples per
 * grid cell straight off the Y plane, which smooths out pixel noise.
 */
internal object LumaGrid {

    private const val SAMPLES_PER_CELL = 3

    /** Grid dims for an aspect-preserving scale so the long side is [longSide] cells. */
    fun gridSizeFor(width: Int, height: Int, longSide: Int): Pair<Int, Int> =
        if (width >= height) {
            // Integer division rounds down. For example, 640×480 with longSide 32 gives 32×24.
            // Very thin frames still get at least one cell.
            longSide to (longSide * height / width).coerceAtLeast(1)
        } else {
            (longSide * width / height).coerceAtLeast(1) to longSide
        }

    /**
     * [cols]×[rows] average-luma row-major IntArray, box-averaged over the sensor-raw
     * [ImageProxy] through its Y plane, using ~[SAMPLES_PER_CELL]² samples per cell.
     */
    fun sampleLuma(image: ImageProxy, cols: Int, rows: Int): IntArray {
        val plane = image.planes[0]
        val buf = plane.buffer
        val rowStride = plane.rowStride
        // The byte index is rowStride × y + pixelStride × x, so padded rows and interleaved planes
        // are handled.
        val pixStride = plane.pixelStride // 1 for YUV_420_888 planes; handle the general case cheaply
        val w = image.width
        val h = image.height
        val out = IntArray(cols * rows)
        val cellW = w.toFloat() / cols
        val cellH = h.toFloat() / rows
        for (r in 0 until rows) {
            val y0 = (r * cellH).toInt()
            // This clamp keeps float rounding from stepping past the frame edge.
            val y1 = ((r + 1) * cellH).toInt().coerceAtMost(h)
            // The step is at least 1 so the loop advances on cells under 3 pixels. For example, a
            // 10-pixel cell gives step 3, which samples 4 rows, hence the "~".
            val dy = ((y1 - y0) / SAMPLES_PER_CELL).coerceAtLeast(1)
            for (c in 0 until cols) {
                val x0 = (c * cellW).toInt()
                val x1 = ((c + 1) * cellW).toInt().coerceAtMost(w)
                val dx = ((x1 - x0) / SAMPLES_PER_CELL).coerceAtLeast(1)
                var sum = 0
                var n = 0
                var y = y0
                while (y < y1) {
                    val row = y * rowStride
                    var x = x0
                    while (x < x1) {
                        // The mask is needed because Kotlin bytes are signed, and luma above 127
                        // would otherwise read as negative.
                        sum += buf.get(row + x * pixStride).toInt() and 0xFF
                        n++
                        x += dx
                    }
                    y += dy
                }
                // n is 0 only when a cell covers no pixels, which happens with more cells than
                // pixels. That cell reads as 0.
                out[r * cols + c] = if (n > 0) sum / n else 0
            }
        }
        return out
    }

    /**
     * Maps an inclusive grid-cell bounding box ([minCol]..[maxCol] x [minRow]..[maxRow]) to the
     * rotation-UPRIGHT rect: the grid cell box is scaled to the sensor frame, then rotated by
     * [rotation] into the upright frame whose width/height are [uprightWidth]x[uprightHeight].
     *
     * [rotation] is expected to be a cardinal rotation — 0/90/180/270; anything else is treated
     * as 0.
     */
    fun cellRectToUpright(
        minCol: Int,
        minRow: Int,
        maxCol: Int,
        maxRow: Int,
        cols: Int,
        rows: Int,
        width: Int,
        height: Int,
        rotation: Int,
    ): RectF {
        val cellW = width.toFloat() / cols
        val cellH = height.toFloat() / rows
        // The max edges are inclusive, so +1 extends the rect to the far edge of the last cell.
        val sensor = RectF(
            minCol * cellW,
            minRow * cellH,
            (maxCol + 1) * cellW,
            (maxRow + 1) * cellH,
        )
        return rotateBox(sensor, width, height, rotation)
    }

    /**
     * Same rotation, integer cell edges in the rotation-UPRIGHT grid.
     *
     * @return `[colOff, rowOff, widthCells, heightCells, uprightCols, uprightRows]`.
     */
    fun cellRectUpright(
        minCol: Int,
        minRow: Int,
        maxCol: Int,
        maxRow: Int,
        cols: Int,
        rows: Int,
        rotation: Int,
    ): IntArray {
        val w = maxCol - minCol + 1
        val h = maxRow - minRow + 1
        // This folds negative and over-360 rotations, so -90 becomes 270.
        return when (((rotation % 360) + 360) % 360) {
            // At 90°, grid row r becomes upright column rows-1-r. For example, with rows = 24,
            // maxRow 23 lands in column 0.
            90 -> intArrayOf(rows - 1 - maxRow, minCol, h, w, rows, cols)
            180 -> intArrayOf(cols - 1 - maxCol, rows - 1 - maxRow, w, h, cols, rows)
            270 -> intArrayOf(minRow, cols - 1 - maxCol, h, w, rows, cols)
            else -> intArrayOf(minCol, minRow, w, h, cols, rows)
        }
    }

    /** Upright-frame width for a sensor frame given [rotation]. */
    fun uprightWidth(width: Int, height: Int, rotation: Int): Int =
        if (isQuarterTurn(rotation)) height else width

    /** Upright-frame height for a sensor frame given [rotation]. */
    fun uprightHeight(width: Int, height: Int, rotation: Int): Int =
        if (isQuarterTurn(rotation)) width else height

    // y grows down, clockwise on screen: 90->(x,y)=(H-y, x)
    // 180->(W-x, H-y) 270->(y, W-x).
    private fun rotateBox(box: RectF, width: Int, height: Int, rotation: Int): RectF {
        val w = width.toFloat()
        val h = height.toFloat()
        return when (((rotation % 360) + 360) % 360) {
            90 -> RectF(h - box.bottom, box.left, h - box.top, box.right)
            180 -> RectF(w - box.right, h - box.bottom, w - box.left, h - box.top)
            270 -> RectF(box.top, w - box.right, box.bottom, w - box.left)
            else -> box
        }
    }

    private fun isQuarterTurn(rotation: Int): Boolean {
        val r = ((rotation % 360) + 360) % 360
        return r == 90 || r == 270
    }
}
