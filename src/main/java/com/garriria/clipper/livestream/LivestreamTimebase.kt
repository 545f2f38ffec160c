package com.garriria.clipper.livestream

import com.garriria.clipper.capture.ContinuousAudioEncoder
import com.garriria.clipper.capture.Yuv420VideoEncoder
import kotlin.math.min

/**
 * A session timebase shared by the video and audio sinks so their timestamps
 * land on a common clock.
 *
 * The video origin ([Yuv420VideoEncoder.ptsOriginMs]) is on the
 * `System.currentTimeMillis()` clock of the frames it was fed, the audio origin
 * ([ContinuousAudioEncoder.ptsOriginUs]) on the `System.nanoTime()` clock. Mapping
 * both onto the same clock and shifting both back by the earlier of the two makes
 * the stream start at 0 while the gap between video and audio is preserved.
 */
class LivestreamTimebase {
    @Volatile private var videoOffsetUs = 0L
    @Volatile private var audioOffsetUs = 0L
    @Volatile private var resolved = false

    /** Invoked by [videoPts]/[audioPts] while the timebase is still unresolved. */
    @Volatile var resolver: (() -> Boolean)? = null

    /**
     * Converts the video origin into the nanoTime domain and sets both offsets
     * relative to the earlier origin. Returns false while either origin is still
     * unknown (negative).
     */
    fun resolve(
        videoOriginMs: Long,
        audioOriginUs: Long,
        videoClockNowMs: Long = System.currentTimeMillis(),
        nanoTimeNowUs: Long = System.nanoTime() / 1_000L
    ): Boolean {
        // The first successful resolution is final; later calls never recompute the offsets.
        if (resolved) return true
        if (videoOriginMs < 0 || audioOriginUs < 0) return false
        // This assumes both clocks tick at the same rate. Example: wall clock 5000 ms,
        // nanoTime 20_000_000 µs and video origin 1000 ms give 1_000_000 + 15_000_000 = 16_000_000
        // µs.
        val videoOriginNanoUs = videoOriginMs * 1_000L + (nanoTimeNowUs - videoClockNowMs * 1_000L)
        // The earlier origin gets offset 0. With an audio origin of 16_020_000 µs, video stays at
        // 0 and audio shifts by 20_000 µs.
        val common = min(videoOriginNanoUs, audioOriginUs)
        videoOffsetUs = videoOriginNanoUs - common
        audioOffsetUs = audioOriginUs - common
        // Written after both offsets, so a reader that sees resolved true also sees the offsets.
        resolved = true
        return true
    }

    /**
     * Resolves from the encoders' origins. Without a video encoder nothing is
     * resolved; without an audio encoder the video pts are used unshifted.
     */
    fun resolve(video: Yuv420VideoEncoder?, audio: ContinuousAudioEncoder?): Boolean {
        if (resolved) return true
        if (video == null) return false
        if (audio == null) {
            // Both offsets stay 0.
            resolved = true   // video-only: no offset
            return true
        }
        return resolve(video.ptsOriginMs, audio.ptsOriginUs)
    }

    fun videoPts(ptsUs: Long): Long {
        ensureResolved()
        return videoOffsetUs + ptsUs
    }

    fun audioPts(ptsUs: Long): Long {
        ensureResolved()
        return audioOffsetUs + ptsUs
    }

    val isResolved: Boolean get() = resolved

    private fun ensureResolved() {
        // If the resolver is unset or fails, pts pass through with a zero offset.
        if (!resolved) resolver?.invoke()
    }
}
