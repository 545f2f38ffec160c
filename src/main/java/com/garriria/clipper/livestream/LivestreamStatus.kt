/*
 * Holds one snapshot of livestream state, connection counters and local-copy details, and toJson
 * turns it into a JSON object with snake_case keys. The companion supplies the state strings and
 * an off() factory.
 */
package com.garriria.clipper.livestream

import org.json.JSONObject

/**
 * The livestream section of the capture status document, serialised by [toJson].
 * An "off" status only carries its state and timestamp.
 */
data class LivestreamStatus(
    val state: String,
    val url: String? = null,
    val sinceMs: Long = 0,
    val reconnects: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    val fpsDivisor: Int = 1,
    val targetBitrateBps: Int = 0,
    val sendBitrateBps: Long = 0,
    val rttMs: Int = 0,
    val pktSendLoss: Long = 0,
    val pktRetrans: Long = 0,
    val droppedVideoMs: Long = 0,
    val localCopyActive: Boolean = false,
    val localCopyRetainedBytes: Long? = null
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
            .put("state", state)
            .put("since_ms", sinceMs)
        // Uses string equality, so only the exact "off" value stops here. Every other state,
        // including stopped_by_operator and unsupported, gets the full field set even when the
        // counters are still at their zero defaults.
        if (state == STATE_OFF) {
            return json
        }
        // A null url leaves the key out rather than writing a JSON null.
        url?.let { json.put("url", it) }
        json.put("reconnects", reconnects)
            .put("width", width)
            .put("height", height)
            .put("fps_divisor", fpsDivisor)
            .put("target_bitrate_bps", targetBitrateBps)
            .put("send_bitrate_bps", sendBitrateBps)
            .put("rtt_ms", rttMs)
            .put("pkt_send_loss", pktSendLoss)
            .put("pkt_retrans", pktRetrans)
            .put("dropped_video_ms", droppedVideoMs)
        // local_copy is always present for non-off states. retained_bytes appears only when a
        // count is known, so a null count gives {"active": false}.
        val localCopy = JSONObject().put("active", localCopyActive)
        localCopyRetainedBytes?.let { localCopy.put("retained_bytes", it) }
        json.put("local_copy", localCopy)
        return json
    }

    companion object {
        /**
         * Key of this section in the status document.
         */
        const val KEY = "livestream"

        const val STATE_OFF = "off"
        const val STATE_STREAMING = "streaming"
        const val STATE_RECONNECTING = "reconnecting"
        const val STATE_CONNECTING = "connecting"

        /** Stream stopped on the operator's request, as opposed to a failure. */
        const val STATE_STOPPED_BY_OPERATOR = "stopped_by_operator"

        const val STATE_UNSUPPORTED = "unsupported"

        /**
         * Every other field keeps its default, so since_ms serialises as 0.
         */
        fun off() = LivestreamStatus(state = STATE_OFF)
    }
}
