package com.garriria.clipper.livestream

/** The narrow transport seam beneath the livestreamer: the one place the libsrt-bound implementation
 *  meets the mux. All methods are called from the single sender thread except [close], which is
 *  also called from the stopping thread (and must be safe to call while send() blocks). */
interface SrtSender {
    /** Open and connect per [directive]. Returns false on a failed connection attempt. */
    fun connect(directive: LivestreamDirective): Boolean

    /** Write [len] bytes of stream (a multiple of 188) to the connected socket. Blocking within the
     *  connection's flow-control/latency window. Returns false on any send failure. */
    fun send(buf: ByteArray, len: Int): Boolean

    /** Latest transport snapshot, or null when not connected. */
    fun stats(): SenderStats?

    /** Idempotent full teardown; safe on a never-connected instance. */
    fun close()
}
