package com.garriria.clipper.livestream

/**
 * The transport-only livestreamer: encoder output goes in through
 * onVideoConfig/onAudioConfig/onVideoSample/onAudioSample, is muxed to MPEG-TS and sent over SRT;
 * start/stop/restart/statusSnapshot control and report the connection.
 *
 * Threads: the capture thread calls onVideo*(/onAudio*); the dedicated sender thread runs the
 * mux-and-send loop; start/stop/restart come from the UI thread. The stream buffer sits between
 * them so a stalled connection never blocks the encoder.
 */
class SrtLivestreamer(
    directive: LivestreamDirective,
    private val senderFactory: () -> SrtSender = { SrtdroidSender() },
    /** Fired when the sender wants an immediate keyframe. */
    private val requestKeyFrame: () -> Unit = {},
    /** Fired on every state transition with a fresh snapshot. */
    private val onStateChange: (LivestreamStatus) -> Unit = {},
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val sleeper: (Long) -> Unit = { Thread.sleep(it) },
    private val random: () -> Double = { Math.random() },
) {
    @Volatile var directive: LivestreamDirective = directive
        private set

    @Volatile private var state = LivestreamStatus.STATE_OFF
    @Volatile private var stateSinceMs = 0L
    @Volatile private var reconnects = 0
    @Volatile private var lastStats: SenderStats? = null

    /** Local-copy state, reported in status snapshots. */
    @Volatile var localCopyActive = false
    @Volatile var localCopyRetainedBytes: Long? = null

    /** Encode every Nth source frame (1 = full rate). */
    @Volatile var fpsDivisor = 1

    private val buffer = StreamBuffer()
    private val muxer = MpegTsMuxer { buf, len -> emitToSender(buf, len) }

    @Volatile private var running = false
    private var thread: Thread? = null
    @Volatile private var activeSender: SrtSender? = null
    @Volatile private var restartRequested = false

    // encoder-side inputs — called from the capture thread
    fun onVideoConfig(vararg csd: ByteArray) { muxer.setVideoConfig(*csd) }
    fun onAudioConfig(sampleRateHz: Int, channels: Int) { muxer.setAudioConfig(sampleRateHz, channels) }
    fun onVideoSample(data: ByteArray, ptsUs: Long, keyframe: Boolean) {
        buffer.offer(StreamBuffer.Au.Video(data, ptsUs, keyframe))
    }
    fun onAudioSample(data: ByteArray, ptsUs: Long) { buffer.offer(StreamBuffer.Au.Audio(data, ptsUs)) }

    fun start() {
        if (running) return
        running = true
        setState(LivestreamStatus.STATE_CONNECTING)
        thread = Thread(::runLoop, "SrtLivestreamer-sender").apply { isDaemon = true }.also { it.start() }
    }

    /** Synchronous: returns once the sender thread has joined (or the join timed out) and the socket is closed. */
    fun stop() {
        if (!running) return
        running = false
        // The socket is closed before the join so a blocked send() returns. interrupt() wakes a
        // backoff sleep.
        activeSender?.close() // unblocks a sender inside send()
        // Clearing here stops stale frames from a previous session being sent after the next
        // start().
        buffer.clear()
        thread?.interrupt()
        thread?.join(STOP_JOIN_MS)
        thread = null
        setState(LivestreamStatus.STATE_OFF)
    }

    /** Apply a new directive: drop the connection and reconnect with it. */
    fun restart(directive: LivestreamDirective) {
        this.directive = directive
        restartRequested = true
        activeSender?.close()
    }

    /** Snapshot for the Diagnostics card; transport fields are 0 until stats have been read. */
    fun statusSnapshot(): LivestreamStatus {
        val stats = lastStats
        // Each volatile is read once so the snapshot does not mix two directives or two stats
        // samples.
        val d = directive
        return LivestreamStatus(
            state = state,
            url = if (state == LivestreamStatus.STATE_OFF) null else d.url,
            sinceMs = stateSinceMs,
            reconnects = reconnects,
            width = d.width,
            height = d.height,
            fpsDivisor = fpsDivisor,
            targetBitrateBps = d.bitrateBps,
            sendBitrateBps = stats?.sendBitrateBps ?: 0L,
            rttMs = stats?.rttMs ?: 0,
            pktSendLoss = stats?.pktSendLossTotal ?: 0L,
            pktRetrans = stats?.pktRetransTotal ?: 0L,
            droppedVideoMs = buffer.droppedVideoUs / 1000L,
            localCopyActive = localCopyActive,
            localCopyRetainedBytes = localCopyRetainedBytes,
        )
    }

    val bufferedBytes: Long get() = buffer.depthBytes
    val transportStats: SenderStats? get() = lastStats

    private fun runLoop() {
        var backoff = 0L
        var everConnected = false
        while (running) {
            // This is cleared before the sender is built and the directive is read. A restart()
            // that arrives during connect therefore survives into pump(), which exits at once and
            // reconnects with the new directive.
            restartRequested = false
            val sender = senderFactory()
            val connected = try {
                sender.connect(directive)
            } catch (e: Exception) {
                false
            }
            if (!connected) {
                sender.close()
                setState(if (everConnected) LivestreamStatus.STATE_RECONNECTING else LivestreamStatus.STATE_CONNECTING)
                backoff = nextBackoff(backoff)
                if (!sleepFor(backoff)) break
                continue
            }
            // Connected within this loop — arm reconnect accounting. `running` stays the sole
            // exit signal (restart() drops the socket to reconnect WITHOUT ending the loop).
            if (everConnected) reconnects++
            everConnected = true
            // Backoff is reset only after a successful connect, so the first retry after a drop
            // waits about 250 ms again.
            backoff = 0L
            setState(LivestreamStatus.STATE_STREAMING)
            activeSender = sender
            try {
                pump(sender)
            } finally {
                activeSender = null
                sender.close()
            }
            if (running) setState(LivestreamStatus.STATE_RECONNECTING)
        }
    }

    /** Mux-and-send until the connection drops, a restart is requested, or stop() is called. */
    private fun pump(sender: SrtSender) {
        // Every connection starts a fresh TS stream on a keyframe. Asking the encoder for one now
        // avoids waiting out a whole GOP.
        muxer.reset()
        buffer.needKeyframe = true
        requestKeyFrame()
        var lastStatsMs = 0L
        while (running && !restartRequested) {
            // The bounded poll lets the loop notice stop() or restart() even when no frames
            // arrive.
            val au = buffer.poll(POLL_TIMEOUT_MS)
            val now = nowMs()
            // Stats are sampled before the null check, so an idle stream still refreshes them.
            // Because lastStatsMs starts at 0, the first pass always samples.
            if (now - lastStatsMs >= STATS_INTERVAL_MS) {
                lastStatsMs = now
                sender.stats()?.let { lastStats = it }
            }
            if (au == null) continue
            try {
                when (au) {
                    is StreamBuffer.Au.Video -> {
                        if (buffer.needKeyframe) {
                            if (!au.keyframe) continue // the stream must start on a keyframe
                            buffer.needKeyframe = false
                        }
                        muxer.writeVideo(au.data, au.ptsUs, au.keyframe)
                    }
                    is StreamBuffer.Au.Audio -> muxer.writeAudio(au.data, au.ptsUs)
                }
            } catch (e: SendFailed) {
                return // connection drop; the outer loop reconnects
            }
        }
    }

    /** Mux sink: throws SendFailed when there is no active sender or the send fails, which ends pump(). */
    private fun emitToSender(buf: ByteArray, len: Int) {
        // After stop() or a drop, activeSender is null, so any late mux output ends pump() instead
        // of writing to a closed socket.
        val sender = activeSender ?: throw SendFailed()
        if (!sender.send(buf, len)) throw SendFailed()
    }

    /** Jittered exponential backoff — never hot-loops a dead connection. */
    private fun nextBackoff(previousMs: Long): Long {
        // The first attempt waits 250 ms, then 500, 1000 and 2000 (the cap), each scaled by a
        // jitter factor in [0.8, 1.2). For example, 1000 × 1.1 gives 1100. The clamp to [125,
        // 4000] bounds the result even if random() returns a value outside [0, 1).
        val base = if (previousMs <= 0) BACKOFF_INITIAL_MS else (previousMs * 2).coerceAtMost(BACKOFF_MAX_MS)
        val jitter = 1.0 + (random() - 0.5) * 2 * BACKOFF_JITTER
        return (base * jitter).toLong().coerceIn(BACKOFF_INITIAL_MS / 2, BACKOFF_MAX_MS * 2)
    }

    /** @return false if stopped (or interrupted) while waiting — the caller exits. */
    private fun sleepFor(ms: Long): Boolean = try {
        sleeper(ms)
        running
    } catch (e: InterruptedException) {
        // The interrupt flag is restored so the exiting thread still reports it.
        Thread.currentThread().interrupt()
        false
    }

    private fun setState(next: String) {
        // Repeated transitions are ignored, so stateSinceMs keeps the time the state was first
        // entered and listeners get no duplicate callbacks.
        if (state == next) return
        state = next
        stateSinceMs = nowMs()
        onStateChange(statusSnapshot())
    }

    // No stack trace is captured, so throwing on every drop stays cheap. Only pump() catches it.
    private class SendFailed : RuntimeException(null, null, false, false)

    private companion object {
        private const val BACKOFF_INITIAL_MS = 250L
        private const val BACKOFF_MAX_MS = 2000L
        private const val BACKOFF_JITTER = 0.2
        private const val POLL_TIMEOUT_MS = 100L
        private const val STATS_INTERVAL_MS = 1000L
        private const val STOP_JOIN_MS = 2000L
    }
}
