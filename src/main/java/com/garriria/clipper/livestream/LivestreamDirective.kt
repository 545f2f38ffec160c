package com.garriria.clipper.livestream

import org.json.JSONObject
import java.net.URI

/**
 * The `livestream` object of a sync response — the grant to stream live video
 * to an SRT ingest endpoint.
 *
 * The video knobs are optional: when they are left out, the defaults apply.
 */
data class LivestreamDirective(
    /** Full `srt://host:port?...` URI as received. */
    val url: String,
    val host: String,
    val port: Int,
    /** Null when the grant carries no passphrase. */
    val passphrase: String? = null,
    val streamId: String? = null,
    val latencyMs: Int = DEFAULT_LATENCY_MS,
    val width: Int = DEFAULT_WIDTH,
    val height: Int = DEFAULT_HEIGHT,
    val fps: Int = DEFAULT_FPS,
    val bitrateBps: Int = DEFAULT_BITRATE_BPS,
    val gopMs: Int = DEFAULT_GOP_MS,
    val audioEnabled: Boolean = true,
    val localCopy: Boolean = true
) {
    /**
     * True when both directives capture at the same size, frame rate and audio
     * setting. Bitrate and GOP are not compared.
     */
    fun sameCaptureAs(other: LivestreamDirective): Boolean =
        width == other.width && height == other.height && fps == other.fps &&
            audioEnabled == other.audioEnabled

    /** A short hash of the streaming fields, for change detection. */
    fun fingerprint(): String = listOf(
        url, passphrase.orEmpty(), streamId.orEmpty(), latencyMs,
        width, height, fps, bitrateBps, gopMs, audioEnabled, localCopy
    ).joinToString("|").hashCode().toUInt().toString(16)

    companion object {
        const val KEY = "livestream"
        const val PROTOCOL_SRT = "srt"

        const val DEFAULT_LATENCY_MS = 120
        const val DEFAULT_WIDTH = 1920
        const val DEFAULT_HEIGHT = 1080
        const val DEFAULT_FPS = 30
        const val DEFAULT_BITRATE_BPS = 4_000_000
        const val DEFAULT_GOP_MS = 1_000

        /**
         * Pulls a livestream grant out of a sync response. Returns null when the
         * key is absent or explicitly null, or when the grant is not usable.
         */
        fun fromSyncResponse(response: JSONObject): LivestreamDirective? {
            // isNull is true both for a missing key and for an explicit JSON null.
            if (response.isNull(KEY)) return null
            // A value that is not an object, such as a string, also gives no grant.
            val obj = response.optJSONObject(KEY) ?: return null
            return parse(obj)
        }

        /**
         * True when the response carries a livestream grant this build cannot
         * use, such as one in a protocol other than SRT.
         */
        fun unsupportedInSyncResponse(response: JSONObject): Boolean {
            // Absent or null means no grant at all, not an unsupported one; only an object that
            // parse rejects counts.
            if (response.isNull(KEY)) return false
            val obj = response.optJSONObject(KEY) ?: return false
            return parse(obj) == null
        }

        /**
         * @return the directive, or null when [obj] is not a usable plain-SRT grant
         *   — an unsupported protocol, a missing URL, or a URL without a valid
         *   host and port.
         */
        fun parse(obj: JSONObject): LivestreamDirective? {
            // A grant with no protocol field is taken as SRT.
            val protocol = obj.optString("protocol", PROTOCOL_SRT)
            if (!protocol.equals(PROTOCOL_SRT, ignoreCase = true)) return null

            // A missing url comes back as an empty string, which parseSrtUrl rejects.
            val url = obj.optString("url").trim()
            val endpoint = parseSrtUrl(url) ?: return null

            val video = obj.optJSONObject("video")
            val audio = obj.optJSONObject("audio")

            return LivestreamDirective(
                url = url,
                host = endpoint.first,
                port = endpoint.second,
                passphrase = obj.optNonBlankString("passphrase"),
                streamId = obj.optNonBlankString("stream_id"),
                latencyMs = obj.optPositiveInt("latency_ms", DEFAULT_LATENCY_MS),
                width = video.optPositiveInt("width", DEFAULT_WIDTH),
                height = video.optPositiveInt("height", DEFAULT_HEIGHT),
                fps = video.optPositiveInt("fps", DEFAULT_FPS),
                bitrateBps = video.optPositiveInt("bitrate_bps", DEFAULT_BITRATE_BPS),
                gopMs = video.optPositiveInt("gop_ms", DEFAULT_GOP_MS),
                audioEnabled = audio?.optBoolean("enabled", true) ?: true,
                localCopy = obj.optBoolean("local_copy", true)
            )
        }

        /** Host and port out of `srt://host:port`, or null when unusable. */
        private fun parseSrtUrl(url: String): Pair<String, Int>? {
            if (url.isEmpty()) return null
            // The URI constructor throws on malformed input; that is turned into null here.
            val uri = runCatching { URI(url) }.getOrNull() ?: return null
            if (!PROTOCOL_SRT.equals(uri.scheme, ignoreCase = true)) return null
            // URI leaves host null when the authority is not a plain host, so such URLs are
            // rejected.
            val host = uri.host?.takeIf { it.isNotBlank() } ?: return null
            // URI reports -1 when no port is given, so a URL without an explicit port fails the
            // range check.
            val port = uri.port
            if (port !in 1..65535) return null
            return host to port
        }

        private fun JSONObject.optNonBlankString(key: String): String? {
            // Checked first because optString renders a JSON null as the text "null".
            if (isNull(key)) return null
            val value = optString(key)
            return value.takeIf { it.isNotBlank() }
        }

        private fun JSONObject?.optPositiveInt(key: String, default: Int): Int {
            val value = this?.optInt(key, default) ?: default
            // A missing video object, a missing key, or a zero or negative value all fall back to
            // the default.
            return value.takeIf { it > 0 } ?: default
        }
    }
}
