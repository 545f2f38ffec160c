package com.garriria.clipper.livestream

import org.json.JSONObject

/**
 * The encoder-format tier the device's broadcast encoder accepts, plus the
 * size it would broadcast at. Cached and reported so B-frames can be ruled in
 * or out for this specific device.
 */
data class BroadcastCapability(
    val tier: Int,
    val encoderName: String,
    val width: Int,
    val height: Int,
    val probedAtMs: Long,
) {
    /** Whether the encoder accepted the full broadcast format (profile lock and CBR). */
    val qualifies: Boolean get() = tier == BroadcastEncoderFormat.TIER_FULL

    /**
     * Null exactly when tier is TIER_FULL. Otherwise it names the encoder and the tier it did
     * accept.
     */
    val reason: String?
        get() =
            if (qualifies) {
                null
            } else {
                "$encoderName refused the broadcast encoder format (accepted " +
                    "${BroadcastEncoderFormat.describe(tier)}), so B-frames are not ruled out and the " +
                    "return feed cannot carry this camera without transcoding"
            }

    /**
     * The reason key appears only for non-qualifying results. qualifies and tier_name are derived
     * from tier, and fromJson does not read them back.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("probed", true)
            .put("qualifies", qualifies)
            .put("tier", tier)
            .put("tier_name", BroadcastEncoderFormat.describe(tier))
            .put("encoder", encoderName)
            .put("width", width)
            .put("height", height)
            .put("probed_at_ms", probedAtMs)
            .put("probe_version", PROBE_VERSION)
            .apply { reason?.let { put("reason", it) } }

    companion object {
        /** The capabilities key this block is reported under. */
        const val KEY = "broadcast_encoder"

        /** Bump when probe semantics change; older cached results are discarded. */
        const val PROBE_VERSION = 1

        /**
         * probed=false makes fromJson reject this marker if it is ever fed back.
         */
        fun unprobed(): JSONObject =
            JSONObject()
                .put("probed", false)
                .put("probe_version", PROBE_VERSION)

        /** Restores a cached probe result; null when the cached probe is stale or malformed. */
        fun fromJson(obj: JSONObject): BroadcastCapability? {
            if (!obj.optBoolean("probed", false)) return null
            // A missing version reads as -1, so entries written without one are discarded too.
            if (obj.optInt("probe_version", -1) != PROBE_VERSION) return null
            val encoderName = obj.optString("encoder", "").takeIf { it.isNotEmpty() } ?: return null
            val width = obj.optInt("width", 0)
            val height = obj.optInt("height", 0)
            // has("tier") is required because optInt would default to 0, which is TIER_FULL and
            // would make a malformed entry qualify.
            if (width <= 0 || height <= 0 || !obj.has("tier")) return null
            return BroadcastCapability(
                tier = obj.optInt("tier"),
                encoderName = encoderName,
                width = width,
                height = height,
                probedAtMs = obj.optLong("probed_at_ms", 0L),
            )
        }
    }
}
