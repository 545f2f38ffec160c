/*
 * Exercises SrtLivestreamer's connect, stream and reconnect loop. The first test injects a sender
 * factory whose senders follow a script of connect results and fail every send, along with a
 * recording sleeper and a fixed random value. It then checks the backoff delays and the sequence
 * of states. The second test uses the default sender against a local UDP socket and reads one
 * datagram of TS packets. It then closes the socket and keeps feeding keyframes until a reconnect
 * is counted.
 */
package com.garriria.clipper.livestream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Robolectric: SrtdroidSender logs through android.util.Log.
@RunWith(RobolectricTestRunner::class)
class SrtLivestreamerTest {

    private val keyframe = byteArrayOf(0, 0, 0, 1, 0x65, 0x88.toByte(), 0x84.toByte()) + ByteArray(500) { 5 }

    /** Connects as scripted; every send fails, as on a lost link. */
    private class ScriptedSender(private val connects: Boolean) : SrtSender {
        /**
         * Each connect attempt gets a fresh ScriptedSender, so one scripted result is used per
         * attempt.
         */
        override fun connect(directive: LivestreamDirective) = connects
        override fun send(buf: ByteArray, len: Int) = false
        override fun stats(): SenderStats? = null
        override fun close() {}
    }

    @Test
    fun `failed connects back off exponentially to the cap and start over after a connection`() {
        // Five failed connects, a success, one failure after the drop, then a success: six failed
        // attempts in all.
        val script = ArrayDeque(listOf(false, false, false, false, false, true, false, true))
        val sleeps = CopyOnWriteArrayList<Long>()
        val states = CopyOnWriteArrayList<String>()
        val reconnected = CountDownLatch(1)
        val live = SrtLivestreamer(
            LivestreamDirective(url = "srt://127.0.0.1:9", host = "127.0.0.1", port = 9),
            senderFactory = { ScriptedSender(synchronized(script) { script.removeFirst() }) },
            onStateChange = { s ->
                states.add(s.state)
                if (s.state == LivestreamStatus.STATE_STREAMING && s.reconnects == 1) reconnected.countDown()
            },
            sleeper = { sleeps.add(it) },
            random = { 0.5 }, // no jitter
        )
        // The first connection's pump takes this keyframe, its send fails and the link drops.
        live.onVideoSample(keyframe, 0, keyframe = true)
        live.start()
        assertTrue(reconnected.await(5, TimeUnit.SECONDS))
        live.stop()

        // Delays double from 250 ms and stop at 2,000 ms; after the successful connection the next
        // failure waits 250 ms again. There is one delay per failed attempt and none between the
        // drop and the first retry.
        assertEquals(listOf(250L, 500L, 1000L, 2000L, 2000L, 250L), sleeps)
        // Failed attempts within a phase add no state change; only the changes of phase appear,
        // ending in off after stop.
        assertEquals(
            listOf("connecting", "streaming", "reconnecting", "streaming", "off"),
            states,
        )
        // After stop, the snapshot no longer carries the url.
        assertNull(live.statusSnapshot().url)
    }

    @Test
    fun `streams TS over the UDP stand-in and reconnects when the receiver goes away`() {
        // Port 0 picks a free port; the 5 s timeout makes receive fail instead of hanging.
        val receiver = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 5_000 }
        val port = receiver.localPort
        val live = SrtLivestreamer(LivestreamDirective(url = "srt://127.0.0.1:$port", host = "127.0.0.1", port = port))
        try {
            // The config and a keyframe are given before start, and the first datagram still opens
            // with PAT, PMT and then video.
            live.onVideoConfig(byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1E), byteArrayOf(0, 0, 0, 1, 0x68, 0xCE.toByte()))
            live.onVideoSample(keyframe, 0, keyframe = true)
            live.start()

            val datagram = DatagramPacket(ByteArray(2048), 2048)
            receiver.receive(datagram)
            // The datagram holds whole 188-byte packets, at most seven of them.
            assertEquals(0, datagram.length % 188)
            assertTrue(datagram.length <= 1316)
            val pids = (0 until datagram.length / 188).map { i ->
                val p = i * 188
                assertEquals(0x47, datagram.data[p].toInt())
                ((datagram.data[p + 1].toInt() and 0x1F) shl 8) or (datagram.data[p + 2].toInt() and 0xFF)
            }
            assertEquals(listOf(0x0000, 0x1000, 0x0100), pids.take(3))
            assertEquals(LivestreamStatus.STATE_STREAMING, live.statusSnapshot().state)

            // With nobody listening, sends fail (port unreachable) and the livestreamer reconnects.
            receiver.close()
            // Sends keyframes 33,333 µs apart every 20 ms, for up to 5 s, until the status counts
            // a reconnect.
            val deadline = System.currentTimeMillis() + 5_000
            var frame = 1L
            while (live.statusSnapshot().reconnects == 0 && System.currentTimeMillis() < deadline) {
                live.onVideoSample(keyframe, frame++ * 33_333, keyframe = true)
                Thread.sleep(20)
            }
            assertTrue(live.statusSnapshot().reconnects >= 1)
        } finally {
            // stop and close run even when an assertion fails; the state must then read off.
            live.stop()
            receiver.close()
        }
        assertEquals(LivestreamStatus.STATE_OFF, live.statusSnapshot().state)
    }
}
