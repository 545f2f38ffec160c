package com.garriria.clipper.ml

import org.json.JSONObject

/**
 * The decoded scoring envelope. [mlFramesJson] is the raw `frames` array; this type only
 * unwraps the envelope.
 *
 * [modelId] and [diag] are null when the envelope carries them empty or not at all.
 */
data class ScoreResult(val mlFramesJson: String, val modelId: String?, val diag: String?) {
    companion object {
        /** Unwrap the `{"frames":[...],"model":...}` envelope. Null if malformed. */
        fun parse(envelope: String): ScoreResult? = try {
            val obj = JSONObject(envelope)
            // A missing or non-array `frames` makes the whole envelope invalid.
            val frames = obj.optJSONArray("frames") ?: return null
            ScoreResult(
                mlFramesJson = frames.toString(),
                modelId = obj.optString("model").takeIf { it.isNotEmpty() },
                diag = obj.optString("diag").takeIf { it.isNotEmpty() },
            )
        } catch (e: Exception) {
            // Input that is not a JSON object also yields null.
            null
        }
    }
}
