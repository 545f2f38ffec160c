package com.garriria.clipper.livestream

import android.util.Log

import io.github.thibaultbee.srtdroid.core.Srt
import io.github.thibaultbee.srtdroid.core.enums.SockOpt
import io.github.thibaultbee.srtdroid.core.enums.Transtype
import io.github.thibaultbee.srtdroid.core.models.SrtSocket

import java.util.concurrent.atomic.AtomicBoolean

/**
 * The SrtSender over io.github.thibaultbee.srtdroid.core (libsrt bindings).
 *
 * Socket failures are caught here, logged, and reported as false (connect/send) or null (stats).
 */
class SrtdroidSender : SrtSender {

    private var socket: SrtSocket? = null

    override fun connect(directive: LivestreamDirective): Boolean {
        // If startup fails, it throws outside the try. The livestreamer's catch turns that into a
        // failed attempt.
        ensureStartedUp()
        return try {
            val s = SrtSocket()
            // The socket is stored before any option is set, so close() in the catch can release
            // it when a setSockFlag or connect fails.
            socket = s
            // These are pre-connect options in libsrt and take no effect if set after connect().
            s.setSockFlag(SockOpt.TRANSTYPE, Transtype.LIVE)
            s.setSockFlag(SockOpt.PAYLOADSIZE, PAYLOAD_BYTES) // N*188 for Live mode
            s.setSockFlag(SockOpt.CONNTIMEO, CONNECT_TIMEOUT_MS)
            s.setSockFlag(SockOpt.LATENCY, directive.latencyMs)
            s.setSockFlag(SockOpt.SNDTIMEO, SEND_TIMEOUT_MS)
            directive.passphrase?.let { s.setSockFlag(SockOpt.PASSPHRASE, it) }
            directive.streamId?.let { s.setSockFlag(SockOpt.STREAMID, it) }
            s.connect(directive.host, directive.port)
            true
        } catch (t: Exception) {
            Log.d(TAG, "connect to ${directive.host}:${directive.port} failed: ${t.message}")
            close() // the socket was built before the failure — release its native fd now
            false
        }
    }

    override fun send(buf: ByteArray, len: Int): Boolean {
        val s = socket ?: return false
        return try {
            val sent = s.send(buf, 0, len)
            // A partial write counts as a failure because the rest of the TS packets would be
            // lost.
            sent == len
        } catch (t: Exception) {
            // A lost connection lands here; the livestreamer treats false as a drop.
            Log.d(TAG, "send failed: ${t.message}")
            false
        }
    }

    override fun stats(): SenderStats? {
        val s = socket ?: return null
        return try {
            val st = s.bstats(true) // clear=true resets the interval counters
            val buffered = st.byteSndBuf // bytes queued/unsent
            val capacity = buffered + st.byteAvailSndBuf
            SenderStats(
                rttMs = st.msRTT.toInt(),
                sendBitrateBps = (st.mbpsSendRate * 1_000_000).toLong(),
                pktSendLossTotal = st.pktSndLossTotal.toLong(),
                pktRetransTotal = st.pktRetransTotal.toLong(),
                sendBufferFillPercent = if (capacity > 0) buffered * 100 / capacity else 0,
            )
        } catch (t: Exception) {
            null // stats unavailable
        }
    }

    override fun close() {
        val s = socket ?: return
        // The field is cleared before closing, so a second close() from another thread returns
        // immediately.
        socket = null
        try {
            s.close()
        } catch (t: Exception) {
            Log.d(TAG, "close failed: ${t.message}")
        }
    }

    private companion object {
        private const val TAG = "SrtdroidSender"
        private const val PAYLOAD_BYTES = 1316 // 7 TS packets
        private const val CONNECT_TIMEOUT_MS = 3000 // per attempt; the livestreamer owns the retry loop
        /** Bounds every blocking send(): without it a stalled connection parks the sender
         *  thread and stop()/restart() can never be observed. A timeout surfaces as
         *  false → drop-and-reconnect, like any connection loss. */
        private const val SEND_TIMEOUT_MS = 1000

        val startedUp = AtomicBoolean(false)

        /** libsrt must be initialized exactly once per process. */
        fun ensureStartedUp() {
            // compareAndSet lets only one caller run startUp() even when several connect() calls
            // race.
            if (startedUp.compareAndSet(false, true)) {
                try {
                    Srt.startUp()
                } catch (t: Throwable) {
                    startedUp.set(false) // a failed init must stay retryable
                    throw t
                }
            }
        }
    }
}
