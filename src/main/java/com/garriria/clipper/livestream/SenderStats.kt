package com.garriria.clipper.livestream

/**
 * A snapshot of transport health.
 * [pktSendLossTotal] is cumulative packets libsrt declared lost (dropped, never retransmitted)
 * since connect. [pktRetransTotal] is packets retransmitted and is diagnostic only.
 * [sendBufferFillPercent] is unsent bytes as a percent of capacity.
 */
data class SenderStats(
    val rttMs: Int = 0,
    val sendBitrateBps: Long = 0,
    val pktSendLossTotal: Long = 0,
    val pktRetransTotal: Long = 0,
    val sendBufferFillPercent: Int = 0,
)
