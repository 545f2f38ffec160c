package com.garriria.clipper.capture

import android.graphics.Bitmap
import java.util.Locale
import kotlin.math.sqrt

/**
 * Detects degraded frames before they reach the encoder: frames whose sampled
 * luma is nearly uniform, and low-contrast frames dominated by a single hue.
 */
object FrameSanityCheck {

    data class Result(val ok: Boolean, val reason: String, val lumaStdDev: Double)

    private const val MIN_LUMA_STDDEV = 8.0

    // A single dominant hue is not by itself a fault: a legitimate dim or
    // single-hue scene can look the same. So the cast only reads as a fault when
    // the luma spread is also below CAST_STDDEV_CEILING, and the dominant channel
    // must exceed the mean of the other two by more than CAST_DOMINANCE.
    private const val CAST_DOMINANCE = 1.6
    private const val CAST_STDDEV_CEILING = 22.0

    fun inspect(bitmap: Bitmap, samplesPerAxis: Int = 48): Result {
        val w = bitmap.width
        val h = bitmap.height
        if (w < 2 || h < 2) return Result(false, "degenerate ${w}x$h", 0.0)
        // The step gives about samplesPerAxis samples per axis, e.g. 1920/48 = 40. Images under 48
        // pixels get step 1, so every pixel is read.
        val sx = (w / samplesPerAxis).coerceAtLeast(1)
        val sy = (h / samplesPerAxis).coerceAtLeast(1)
        var n = 0
        var sumL = 0.0
        var sumL2 = 0.0
        var sumR = 0.0
        var sumG = 0.0
        var sumB = 0.0
        var y = 0
        while (y < h) {
            var x = 0
            while (x < w) {
                val p = bitmap.getPixel(x, y)
                val r = (p shr 16) and 0xFF
                val g = (p shr 8) and 0xFF
                val b = p and 0xFF
                val l = 0.299 * r + 0.587 * g + 0.114 * b
                sumL += l; sumL2 += l * l
                sumR += r; sumG += g; sumB += b
                n++
                x += sx
            }
            y += sy
        }
        if (n == 0) return Result(false, "no samples", 0.0)
        val mean = sumL / n
        // E[L²] minus mean² can dip just below zero from floating-point rounding on flat frames;
        // clamping keeps sqrt from returning NaN.
        val variance = (sumL2 / n - mean * mean).coerceAtLeast(0.0)
        val sd = sqrt(variance)
        if (sd < MIN_LUMA_STDDEV) return Result(false, "near-uniform frame (σ=%.1f)".fmt(sd), sd)
        val r = sumR / n
        val g = sumG / n
        val b = sumB / n
        // Compare the strongest channel mean against the mean of the other two.
        val hi = maxOf(r, g, b)
        val lo = (r + g + b - hi) / 2.0 // the two non-dominant channels' midpoint
        // The lo > 1.0 guard avoids dividing by a near-zero mean when the two weaker channels are
        // almost black. Example: r=160, g=80, b=100 gives hi/lo = 160/90 ≈ 1.78.
        if (lo > 1.0 && hi / lo > CAST_DOMINANCE && sd < CAST_STDDEV_CEILING) {
            return Result(false, "single-hue cast (r=%.0f g=%.0f b=%.0f)".fmt(r, g, b), sd)
        }
        return Result(true, "ok (σ=%.1f)".fmt(sd), sd)
    }

    /**
     * Locale.US keeps '.' as the decimal separator on any device locale.
     */
    private fun String.fmt(vararg args: Any?): String = String.format(Locale.US, this, *args)
}
