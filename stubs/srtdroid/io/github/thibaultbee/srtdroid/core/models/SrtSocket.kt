// Stand-in for io.github.thibaultbee.srtdroid.core.models.SrtSocket of srtdroid-core 1.9.5, whose
// native libsrt cannot load on this host: each send() goes out as one UDP datagram to the
// connected host:port. Test class path only; the app build keeps the real srtdroid.
package io.github.thibaultbee.srtdroid.core.models

import io.github.thibaultbee.srtdroid.core.enums.SockOpt
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException

/**
 * A caller socket over plain UDP. What SRT adds (handshake, retransmission, encryption) is not
 * done: options are kept, and PAYLOADSIZE is enforced as libsrt does in live mode (a larger
 * message is refused). [bstats] reports what was really sent; with no acknowledgements there is
 * no RTT, loss or retransmission to report, and a UDP send leaves nothing queued.
 */
class SrtSocket : Closeable {
    private val options = HashMap<SockOpt, Any>()
    @Volatile private var udp: DatagramSocket? = null
    @Volatile private var closed = false

    private var bytesSinceClear = 0L
    private var clearedAtNs = System.nanoTime()

    fun setSockFlag(opt: SockOpt, value: Any) {
        if (closed) throw SocketException("socket closed")
        options[opt] = value
    }

    fun connect(address: String, port: Int) {
        if (closed) throw SocketException("socket closed")
        if (udp != null) throw SocketException("already connected")
        val socket = DatagramSocket()
        try {
            socket.connect(InetSocketAddress(address, port))
        } catch (e: Exception) {
            socket.close()
            throw e
        }
        udp = socket
        clearedAtNs = System.nanoTime()
    }

    /** Sends [size] bytes from [offset] as one datagram; returns the bytes sent. */
    fun send(msg: ByteArray, offset: Int, size: Int): Int {
        val socket = udp ?: throw SocketException("socket not connected")
        val payloadSize = options[SockOpt.PAYLOADSIZE] as? Int ?: DEFAULT_PAYLOAD_SIZE
        if (size > payloadSize) throw SocketException("message of $size bytes exceeds payload size $payloadSize")
        socket.send(DatagramPacket(msg, offset, size))
        synchronized(this) { bytesSinceClear += size }
        return size
    }

    /** Send statistics since the last clearing call; [clear] starts a new interval. */
    fun bstats(clear: Boolean): Stats {
        val socket = udp ?: throw SocketException("socket not connected")
        synchronized(this) {
            val now = System.nanoTime()
            val elapsedUs = ((now - clearedAtNs) / 1_000L).coerceAtLeast(1L)
            val stats = Stats(
                msRTT = 0.0,
                mbpsSendRate = bytesSinceClear * 8.0 / elapsedUs,
                pktSndLossTotal = 0,
                pktRetransTotal = 0,
                byteSndBuf = 0,
                byteAvailSndBuf = socket.sendBufferSize,
            )
            if (clear) {
                bytesSinceClear = 0L
                clearedAtNs = now
            }
            return stats
        }
    }

    override fun close() {
        closed = true
        udp?.close()
        udp = null
    }

    private companion object {
        const val DEFAULT_PAYLOAD_SIZE = 1316
    }
}
