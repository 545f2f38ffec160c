package com.garriria.clipper.livestream

import android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel4
import android.media.MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
import android.media.MediaFormat
import android.media.MediaFormat.KEY_BITRATE_MODE
import android.media.MediaFormat.KEY_LEVEL
import android.media.MediaFormat.KEY_PRIORITY
import android.media.MediaFormat.KEY_PROFILE
import android.os.Build

/**
 * The broadcast encoder's format tuning, by tier.
 */
object BroadcastEncoderFormat {
    /** Tier 0: CBR bitrate mode and realtime priority, plus a Baseline profile and level lock. */
    const val TIER_FULL = 0

    /** Tier 1: CBR bitrate mode and realtime priority, no profile lock; B-frames are not ruled out. */
    const val TIER_NO_PROFILE = 1

    /** Tier 2: encoder defaults. */
    const val TIER_BASE = 2

    /** Constrained Baseline from API 27, plain Baseline before. */
    private val avcBaselineProfile: Int
        get() = if (Build.VERSION.SDK_INT >= 27) 65_536 else 1

    /**
     * Tiers nest. TIER_FULL gets all four settings, TIER_NO_PROFILE gets only CBR and priority,
     * and any higher or unknown value leaves the format untouched.
     */
    fun tuner(tier: Int): (MediaFormat) -> Unit =
        { format ->
            if (tier <= TIER_NO_PROFILE) {
                format.setInteger(KEY_BITRATE_MODE, BITRATE_MODE_CBR)
                // 0 requests realtime priority.
                format.setInteger(KEY_PRIORITY, 0)
            }
            if (tier == TIER_FULL) {
                format.setInteger(KEY_PROFILE, avcBaselineProfile)
                format.setInteger(KEY_LEVEL, AVCLevel4)
            }
        }

    /**
     * Every tier other than 0 and 1, including unknown values, reads as encoder defaults.
     */
    fun describe(tier: Int): String =
        when (tier) {
            TIER_FULL -> "profile+cbr"
            TIER_NO_PROFILE -> "cbr"
            else -> "encoder defaults"
        }
}
