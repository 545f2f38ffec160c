package com.garriria.clipper.livestream

import org.junit.Assert.assertEquals
import org.junit.Test

class LivestreamBitrateGovernorTest {

    private val governor = LivestreamBitrateGovernor(targetBps = 4_000_000)

    /** The answers of [count] samples of [intervalMs] each. */
    private fun samples(count: Int, bufferedBytes: Long, fillPercent: Int, intervalMs: Long = 1_000) =
        (1..count).map { governor.onSample(bufferedBytes, fillPercent, intervalMs) }

    @Test
    fun `steps down after six seconds of unbroken pressure and stops at the floor`() {
        // A backlog over two seconds of data (1,000,000 bytes at 4 Mbps) is pressure; one calm
        // sample starts the count over.
        assertEquals(List(5) { null }, samples(5, bufferedBytes = 1_000_001, fillPercent = 0))
        assertEquals(listOf(null), samples(1, bufferedBytes = 0, fillPercent = 0))
        assertEquals(List(5) { null } + 3_000_000, samples(6, bufferedBytes = 1_000_001, fillPercent = 0))

        // A send buffer over half full is pressure on its own.
        val steps = samples(36, bufferedBytes = 0, fillPercent = 51).filterNotNull()
        assertEquals(listOf(2_250_000, 1_687_500, 1_265_625, 1_200_000), steps)
        assertEquals(1_200_000, governor.bitrateBps)
    }

    @Test
    fun `recovers toward the target after a minute of calm, never above it`() {
        samples(6, bufferedBytes = 0, fillPercent = 90)
        assertEquals(3_000_000, governor.bitrateBps)

        assertEquals(List(59) { null } + 3_375_000, samples(60, bufferedBytes = 0, fillPercent = 0))
        val steps = samples(4, bufferedBytes = 0, fillPercent = 50, intervalMs = 60_000)
        assertEquals(listOf(3_796_875, 4_000_000, null, null), steps)
    }
}
